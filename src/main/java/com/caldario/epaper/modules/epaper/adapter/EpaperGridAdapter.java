package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.util.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid of the user's books: cover and name, each cover itemWidth x itemHeight pixels.
 */
public class EpaperGridAdapter extends BaseAdapter {

    private Activity activity;
    private List<EpaperInfo> books;
    private int itemWidth;
    private int itemHeight;

    public EpaperGridAdapter(Activity activity, List<EpaperInfo> books, int itemWidth, int itemHeight) {
        this.activity = activity;
        this.books = books;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, AppResources.LayoutRes.item_epaper_grid, null);
        }
        ImageView cover = (ImageView) convertView.findViewById(AppResources.IdRes.book_cov);
        TextView title = (TextView) convertView.findViewById(AppResources.IdRes.book_title);
        ViewGroup.LayoutParams params = cover.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(itemWidth, itemHeight);
        }
        params.width = itemWidth;
        params.height = itemHeight;
        cover.setLayoutParams(params);
        EpaperInfo book = books.get(position);
        title.setText(book.getProductName());
        ImageLoader.getInstance().displayImage(book.getCover(), cover, AppConfig.getImageOptions());
        return convertView;
    }
}
