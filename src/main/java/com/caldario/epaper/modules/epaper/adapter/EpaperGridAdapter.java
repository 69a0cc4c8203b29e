/*
 * Binds each book to a grid cell with its name and its cover, loaded by ImageLoader at the size
 * given at construction. Tapping a cell's delete mark calls AnswerManager.submitByCode with the
 * app id and the book's product and server ids. Only on success is the book taken out of the list,
 * the grid refreshed, a broadcast sent and a success toast shown. On failure the list is left as
 * it is: the handler's base failure handling runs, then an error toast appears.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.mobilelib.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid of the user's books: cover and name, each cover itemWidth x itemHeight pixels. The mark on a cover takes
 * that book off the user's bookcase (DEL_USER_BOOKCASE); once the server agrees it leaves the grid, and the book
 * desk is told to reload (BROADCAST_SETBOOKS_HEAD, as the catalogue's desk toggle does).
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
        // A cover without layout params gets new ones. Either way the width and height are
        // overwritten below, so every cover, recycled or not, takes the fixed size.
        if (params == null) {
            params = new AbsListView.LayoutParams(itemWidth, itemHeight);
        }
        params.width = itemWidth;
        params.height = itemHeight;
        cover.setLayoutParams(params);
        final EpaperInfo book = books.get(position);
        title.setText(book.getProductName());
        ImageLoader.getInstance().displayImage(book.getCover(), cover, AppConfig.getImageOptions());
        // The listener is replaced on each bind and captures this position's book. So a recycled
        // cell removes the book it now shows, not one it showed before.
        convertView.findViewById(AppResources.IdRes.iv_delete_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeBook(book);
            }
        });
        return convertView;
    }

    private void removeBook(final EpaperInfo book) {
        AnswerManager.getInstance().submitByCode(EApplication.appId, book.getProductId(), book.getServerId(),
                new ServerErrorHandler(activity) {
                    @Override
                    public void success(Object data) {
                        // Removes the first element equal to book from the list the caller passed
                        // in, since that same list object is held here. The grid shows the change
                        // only after notifyDataSetChanged.
                        books.remove(book);
                        notifyDataSetChanged();
                        activity.sendBroadcast(new Intent("BROADCAST_SETBOOKS_HEAD"));
                        ToastUtil.INSTANCE.toastCenterSuccess("已从书桌移除");
                    }

                    @Override
                    public void failed(int errorCode, Object data) {
                        // Base failure handling runs before the toast, and the error code is
                        // passed along with the message.
                        super.failed(errorCode, data);
                        ToastUtil.INSTANCE.toastCenterErrorWithErrorCode("移除失败，请稍后重试", errorCode);
                    }

                    @Override
                    public void failed(Object data) {
                        super.failed(data);
                        ToastUtil.INSTANCE.toastCenterError("移除失败，请稍后重试");
                    }
                });
    }
}
