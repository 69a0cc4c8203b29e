/*
 * Dialog that lays out one inflated item per CheckValidServiceBean, each showing the service's
 * name and logo, inside a horizontal scroller. Tapping an item dismisses the dialog and hands the
 * service to the ServiceClickListener. Scroll callbacks from the HorizontalScrollClick toggle two
 * pane views to show whether content lies further left or right. Items are built once in the
 * constructor from the list given there.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.CheckValidServiceBean;
import com.caldario.epaper.util.AppConfig;
import com.caldario.libs.utils.CWResource;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ServiceChooseDialog extends Dialog {
    private LinearLayout container;
    private HorizontalScrollClick scrollView;
    private View firstPane;
    private View secondPane;
    private TextView titleView;
    private LayoutInflater inflater;
    private ServiceClickListener itemClickListener;
    /**
     * Read only while the constructor builds items; later changes to the list are not shown.
     */
    private List<CheckValidServiceBean> services;
    private Context context;

    public ServiceChooseDialog(Context context, List<CheckValidServiceBean> services, ServiceClickListener itemClickListener) {
        // The items already exist by the time the listener is stored, which still works because
        // each click handler reads itemClickListener at tap time.
        this(context, services);
        this.itemClickListener = itemClickListener;
    }

    public ServiceChooseDialog(Context context, List<CheckValidServiceBean> services) {
        // The dialog style is looked up by name through CWResource.
        super(context, CWResource.getStyles("libs_cw_dialog"));
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(AppResources.LayoutRes.scer_dialog);
        inflater = LayoutInflater.from(getContext());
        this.services = services;
        this.context = context;
        container = (LinearLayout) findViewById(AppResources.IdRes.ima_lins);
        scrollView = (HorizontalScrollClick) findViewById(AppResources.IdRes.scr_v);
        // Instance field initialisers run before the constructor body, so scrollListener is
        // already assigned here.
        scrollView.setScrollEvent(scrollListener);
        firstPane = findViewById(AppResources.IdRes.t1);
        secondPane = findViewById(AppResources.IdRes.t2);
        titleView = (TextView) findViewById(AppResources.IdRes.tv_title);
        populateServices();
    }

    /**
     * At the start only the second pane is visible, at the end only the first, and in between
     * both.
     */
    private HorizontalScrollClick.ScrollEventListener scrollListener = new HorizontalScrollClick.ScrollEventListener() {
        @Override
        public void onReachStart() {
            firstPane.setVisibility(View.GONE);
            secondPane.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReachEnd() {
            firstPane.setVisibility(View.VISIBLE);
            secondPane.setVisibility(View.GONE);
        }

        @Override
        public void onMiddle() {

            firstPane.setVisibility(View.VISIBLE);
            secondPane.setVisibility(View.VISIBLE);
        }
    };

    private void populateServices() {
        for (int i = 0; i < services.size(); i++) {
            final CheckValidServiceBean service = services.get(i);
            // Inflating with a null parent drops the item root's layout_* attributes, so addView
            // below gives it the container's default params.
            View itemView = inflater.inflate(AppResources.LayoutRes.cser_item, null);
            ImageView itemIcon = (ImageView) itemView.findViewById(AppResources.IdRes.item_icon);
            TextView name = (TextView) itemView.findViewById(AppResources.IdRes.item_text);
            name.setText(service.name);
            ImageLoader.getInstance().displayImage(service.logo, itemIcon, AppConfig.getImageOptions());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener a tap does nothing and the dialog stays open; with one,
                    // the dialog is dismissed first and then the callback runs.
                    if (itemClickListener != null) {
                        dismiss();
                        itemClickListener.onItemClick(v, service);
                    }
                }
            });
            container.addView(itemView);
        }
        // With exactly two services the container is centred horizontally; this cast requires the
        // container's parent to be a FrameLayout.
        if (services.size() == 2) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            container.setLayoutParams(params);
        }
    }

    public void setHeaderText(String text) {
    }

    public interface ServiceClickListener {
        public void onItemClick(View view, CheckValidServiceBean types);
    }
}
