/*
 * Lists downloaded books from the list the caller passes in, with no copy made. Each row keeps its
 * views in a holder stored in the view's tag. It shows the product name and a line built from the
 * chapter count and the size in megabytes. The cover is loaded through the shared Universal Image
 * Loader instance with AppConfig's options.
 */
package com.caldario.epaper.modules.me.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.util.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

/**
 * Rows of downloaded books (OfflineBookActivity): cover, name, and the number of downloaded
 * chapters with their total size (EpaperInfo.size and length as filled there).
 */
public class EpaperInfoAdapter extends BaseAdapter {

    private Context context;
    private List<EpaperInfo> epaperInfos;

    public EpaperInfoAdapter(Context context, List<EpaperInfo> epaperInfos) {
        this.context = context;
        this.epaperInfos = epaperInfos;
    }

    @Override
    public int getCount() {
        // A null list shows no rows. getItem and getView read the list without a null check.
        return epaperInfos == null ? 0 : epaperInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return epaperInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent. The holder is stored in the tag so reused rows skip the
            // view lookups.
            convertView = View.inflate(context, AppResources.LayoutRes.item_offline_book, null);
            holder = new ViewHolder();
            holder.coverView = (ImageView) convertView.findViewById(AppResources.IdRes.iv_offline_book_cover);
            holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes.tv_offline_book_name);
            holder.infoView = (TextView) convertView.findViewById(AppResources.IdRes.tv_offline_book_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        EpaperInfo info = epaperInfos.get(position);
        holder.nameView.setText(info.getProductName());
        // Length is divided by 1024 × 1024 and shown with two decimals. For example, 5242880 gives
        // 5.00MB. The default locale picks the decimal separator, so some locales show 5,00MB.
        String size = String.format(Locale.getDefault(), "%.2fMB", info.getLength() / (1024f * 1024f));
        // The offline_book_info string receives two values: the chapter count from getSize and the
        // formatted size text.
        holder.infoView.setText(context.getString(AppResources.StringRes.offline_book_info, info.getSize(), size));
        // The cover loads asynchronously into this row's ImageView, using the image options shared
        // from AppConfig.
        ImageLoader.getInstance().displayImage(info.getCover(), holder.coverView, AppConfig.getImageOptions());
        return convertView;
    }

    static class ViewHolder {
        ImageView coverView;
        TextView nameView;
        TextView infoView;
    }
}
