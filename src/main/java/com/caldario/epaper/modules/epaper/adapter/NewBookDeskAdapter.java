/*
 * Fills each book desk cell through BaseQuickAdapter's convert: the book name, the cover loaded by
 * ImageLoader, and two badges.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.view.View;
import android.widget.ImageView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.util.AppConfig;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Cells of the book desk grid: each book's cover and name, with the free and exam badges.
 */
public class NewBookDeskAdapter extends BaseQuickAdapter<EpaperInfo, BaseViewHolder> {

    public NewBookDeskAdapter(int layoutResId, List<EpaperInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, EpaperInfo item) {
        helper.setText(AppResources.IdRes.tv_desk_book_name, item.getProductName());
        ImageView cover = helper.getView(AppResources.IdRes.iv_desk_book_cover);
        ImageLoader.getInstance().displayImage(item.getCover(), cover, AppConfig.getImageOptions());
        // Each badge shows only when its value is exactly 1; 0 or any other value hides it, which
        // also clears a badge left on a recycled cell.
        helper.getView(AppResources.IdRes.iv_desk_book_free).setVisibility(item.getIsFree() == 1 ? View.VISIBLE : View.GONE);
        helper.getView(AppResources.IdRes.iv_desk_book_exam).setVisibility(item.getRequired() == 1 ? View.VISIBLE : View.GONE);
    }
}
