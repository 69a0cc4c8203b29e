/*
 * Shows a centred dialog with no title that lists the given services in a list that does not
 * scroll; tapping a row reports its position to the listener and closes the dialog. The
 * constructor must store services and attach the inflated layout before initViews runs. initViews
 * looks its views up in that layout and hands services to the adapter.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.adapter.MultipleServiceAdapter;
import com.caldario.epaper.modules.me.bean.CheckValidServiceBean;
import com.caldario.epaper.util.CommonUtils;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.widget.NoScrollListView;

import java.util.List;

public class MultipleServicesDialog extends Dialog implements OnItemClickListener {
    private NoScrollListView servicesListView;
    private MultipleServiceAdapter servicesAdapter;
    private TextView titleView;
    private ServicesItemListener listener;

    public MultipleServicesDialog(Context context,
                                  List<CheckValidServiceBean> services,
                                  final ServicesItemListener listener) {
        super(context, AppResources.StyleRes.round_corner_dialog);
        this.listener = listener;
        // Window features have to be requested before any content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.services = services;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(AppResources.LayoutRes.multiple_services_dialog,null);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // The width is the screen width minus 50 dp, as converted by ScreenUtils; the height wraps
        // the content.
        addContentView(view, new LayoutParams(CommonUtils.getScreenWidth(context) - ScreenUtils.dipToPx(context,50.0F),
                LayoutParams.WRAP_CONTENT));

        initViews();
    }

    /**
     * Works only after construction, since titleView is found in initViews.
     */
    public void setTitleText(String text){
        titleView.setText(text);
    }

    private void initViews() {
        titleView = (TextView) findViewById(AppResources.IdRes.tv_title);
        servicesListView = (NoScrollListView) findViewById(AppResources.IdRes.nll_services);
        servicesAdapter = new MultipleServiceAdapter(services);
        servicesListView.setOnItemClickListener(this);
        servicesListView.setAdapter(servicesAdapter);
    }

    /**
     * Assigned in the constructor before initViews, which passes it to the adapter.
     */
    private List<CheckValidServiceBean> services;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if(listener != null){
            // Only the row position is passed, not the row id.
            listener.onServicesItemClick(position);
        }

        // The isShowing check skips dismiss when the dialog is already closed.
        if(isShowing()){
            dismiss();
        }
    }

    public static interface ServicesItemListener{
        public void onServicesItemClick(int position);
    }
}
