/*
 * Shows rows of EpaperInfo books with a cover, name, grade, an optional service name and free and
 * exam badges. The backing list may start as null and grows through addItems. getView looks up
 * every child view through ViewFinder on each bind. It loads the cover with Glide using a center
 * crop and rounded corners, and maps the grade code to a display name through
 * AppConfig.gradeNames. The showService flag, fixed at construction, decides whether service names
 * can appear at all.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.CornerTransform;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

    private Context       context;
    private List<EpaperInfo> items;
    /**
     * Read only by addItems, where every branch of its switch appends the new items in their given
     * order.
     */
    private int           mode;

    /**
     * When false, the service line is invisible on every row. When true, it shows only for rows
     * that have a service name and salesType 0.
     */
    private boolean       showService = false;

    public BookListAdapter(Context context, int mode, List<EpaperInfo> items, boolean showService) {
        super();
        this.context = context;
        this.mode = mode;
        this.items = items;
        this.showService = showService;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before any data arrives.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views carry no holder, so the child lookups below run again on every bind.
        if (convertView == null) {
            convertView = View.inflate(context, AppResources.LayoutRes.adapter_add_book, null);
        }
        ImageView book = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.item_book_icon);
        TextView bookName = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_book_name);
        TextView bookGrade = (TextView) ViewFinder.find(convertView, AppResources.IdRes.item_book_grade);
        TextView bookService = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_service_name);
        ImageView ivFree = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.img_item_free);
        ImageView ivExam = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.kao_shi);
        ImageView ivArrow = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.iv_arrow);

        // This cannot be null, because getCount returns 0 whenever items is null.
        EpaperInfo epaperInfo = (EpaperInfo) getItem(position);
        bookName.setText(epaperInfo.getProductName());

        // Exceptions and OutOfMemoryError from the cover request are caught, so a failed load does
        // not escape getView and the rest of the row is still filled.
        try {
            Glide.with(context)
                    .load(epaperInfo.getCover())
                    .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                            new CornerTransform(context, 6)})
                    .into(book);
        } catch (Exception e) {

        } catch (OutOfMemoryError error) {

        }

        // grade
        String gradeName = AppConfig.gradeNames.get(epaperInfo.getGrade());
        // A grade code missing from gradeNames, or mapped to an empty name, shows the placeholder
        // 无 inside the book_grade text.
        bookGrade.setText(context.getString(AppResources.StringRes.book_grade,
                TextUtils.isEmpty(gradeName) ? "无" : gradeName));
        // This visibility is only provisional, because the service block below always sets the
        // final state.
        if (showService) {
            bookService.setVisibility(View.VISIBLE);
        } else {
            bookService.setVisibility(View.INVISIBLE);
        }


        // service
        if (showService) {
            String serviceName = epaperInfo.getServerName();
            bookService.setText(context.getString(
                    AppResources.StringRes.subordinate_service, TextUtils.isEmpty(serviceName) ? "无" : serviceName));
            // Example: with serverName "X", salesType 0 shows the line and salesType 1 hides it.
            // An empty name hides the line even though the 无 text was set. INVISIBLE keeps the
            // line's space, so the row layout does not shift.
            if (TextUtils.isEmpty(serviceName)) {
                bookService.setVisibility(View.INVISIBLE);
            } else {
                if (epaperInfo.getSalesType() == 0) {
                    bookService.setVisibility(View.VISIBLE);
                } else {
                    bookService.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            bookService.setVisibility(View.INVISIBLE);
        }

        // free
        ivFree.setVisibility(epaperInfo.getIsFree() == 1 ? View.VISIBLE : View.GONE);
        // exam
        ivExam.setVisibility(epaperInfo.getRequired() == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Appends to the existing list, creating it first if the constructor received null, then
     * refreshes the list. A null argument changes nothing and triggers no refresh.
     */
    public void addItems(List<EpaperInfo> items) {
        if (this.items == null) {
            this.items = new ArrayList<EpaperInfo>();
        }
        if (items != null) {
            switch (mode) {
                case 0:
                    this.items.addAll(items);
                    break;
                case 1:
                    for (EpaperInfo item : items) {
                        this.items.add(item);
                    }
                    break;
                default:
                    for (EpaperInfo item : items) {
                        this.items.add(item);
                    }
                    break;
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Empties the list in place without calling notifyDataSetChanged, so the caller decides when
     * the view redraws.
     */
    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }
}
