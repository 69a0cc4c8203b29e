package com.caldario.epaper.modules.epaper.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.adapter.ServiceAdapter;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;

import java.util.List;

/**
 * 选择辅导资料: the user's services in a list dropping from the top of the book list. A tap goes to
 * the listener with the row's position in the given list.
 */
public class ServiceChooseDialog extends Dialog {

    private ServiceAdapter adapter;

    public ServiceChooseDialog(Context context, List<EpaperInfo.Server> servers,
                               AdapterView.OnItemClickListener itemClickListener) {
        super(context, AppResources.StyleRes.BookcaseDialogStyle2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog_service_choose);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        ListView listView = (ListView) findViewById(AppResources.IdRes.lv_service_choose);
        adapter = new ServiceAdapter(servers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The list may have changed since the dialog was built (the services are reloaded in place).
     */
    @Override
    public void show() {
        adapter.notifyDataSetChanged();
        super.show();
    }
}
