/*
 * Binds EpaperInfo.Server entries into item_choose_service rows that show the server name and
 * either a logo or the rl_all view. A server whose name is exactly 全部书籍 counts as the all-books
 * entry: rl_all is shown and no logo is loaded. Every other entry hides rl_all and loads its logo
 * through Universal Image Loader with AppConfig's display options.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.me.adapter.BaseDataAdapter;
import com.caldario.epaper.util.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * @description 选择辅导资料界面的适配器
 */
public class ServiceAdapter extends BaseDataAdapter {

    public ServiceAdapter(List<EpaperInfo.Server> datas) {
        super(datas);
    }

    @Override
    public int getLayoutRes(int position) {
        return AppResources.LayoutRes.item_choose_service;
    }

    @Override
    public Object createHolder(View convertView, int position) {
        ServiceHolder holder = new ServiceHolder();
        holder.logo = (ImageView) convertView.findViewById(AppResources.IdRes.iv_icon);
        holder.name = (TextView) convertView.findViewById(AppResources.IdRes.tv_service_name);
        holder.allBooks = (TextView) convertView.findViewById(AppResources.IdRes.rl_all);
        return holder;
    }

    @Override
    public void bindHolder(Object data, Object inHolder, int position) {
        ServiceHolder holder = (ServiceHolder) inHolder;
        EpaperInfo.Server itemBean = (EpaperInfo.Server) data;
        holder.name.setText(itemBean.getName());

        try {
            // Both views are set in each branch because rows are recycled. The name must not be
            // null, since equals is called on it and only OutOfMemoryError is caught.
            if (itemBean.getName().equals("全部书籍"))
            {
                holder.allBooks.setVisibility(View.VISIBLE);
                holder.logo.setVisibility(View.GONE);
            } else {
                holder.allBooks.setVisibility(View.GONE);
                holder.logo.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(itemBean.getLogo(), holder.logo, AppConfig.getImageOptions());
            }

        } catch (OutOfMemoryError e) {

        }

    }

    class ServiceHolder {
        public ImageView logo;
        public TextView name;
        public TextView allBooks;
    }

}
