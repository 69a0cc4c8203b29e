/*
 * Shows CheckValidServiceBean entries, each as a service name and a logo in the
 * item_multiple_services layout. Names are set directly, while logos go through the Universal
 * Image Loader singleton with the shared display options from AppConfig.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.adapter.BaseDataAdapter;
import com.caldario.epaper.modules.me.bean.CheckValidServiceBean;
import com.caldario.epaper.util.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MultipleServiceAdapter extends BaseDataAdapter {

    public MultipleServiceAdapter(List<CheckValidServiceBean> datas) {
        super(datas);
    }

    @Override
    public int getLayoutRes(int position) {
        return AppResources.LayoutRes.item_multiple_services;
    }

    @Override
    public Object createHolder(View convertView, int position) {
        MultipleServiceHolder holder = new MultipleServiceHolder();
        holder.logo = (ImageView) convertView.findViewById(AppResources.IdRes.iv_service_logo);
        holder.name = (TextView) convertView.findViewById(AppResources.IdRes.tv_service_name);
        return holder;
    }

    @Override
    public void bindHolder(Object data, Object inHolder, int position) {
        CheckValidServiceBean itemBean = (CheckValidServiceBean) data;
        MultipleServiceHolder holder = (MultipleServiceHolder) inHolder;
        holder.name.setText(itemBean.name);

        // An OutOfMemoryError while starting the logo load is caught, so the row still keeps the
        // name set just above. Only the name is certain to be updated in that case.
        try {
            ImageLoader.getInstance().displayImage(itemBean.logo, holder.logo, AppConfig.getImageOptions());
        } catch (OutOfMemoryError e) {

        }

    }

    private class MultipleServiceHolder {
        public ImageView logo;
        public TextView name;
    }
}
