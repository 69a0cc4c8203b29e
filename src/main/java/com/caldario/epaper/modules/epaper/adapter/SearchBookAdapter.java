/*
 * Renders search results as book rows and colors the first occurrence of the current search
 * keyword in each product name. setKeyword stores the term that getView reads on every bind, so a
 * new keyword appears once the list is redrawn. Rows reuse a SearchBookHolder kept in the view
 * tag. Besides the name, each row shows the service name, a rounded cover loaded by Glide, free
 * and exam badges and the grade text. Row data comes from the dataList held by BaseListAdapter.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.scan.adapter.BaseListAdapter;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.CornerTransform;

import java.util.List;

public class SearchBookAdapter extends BaseListAdapter<EpaperInfo> {

    private Context  context;
    /**
     * Never null, because setKeyword turns null or empty input into an empty string. An empty
     * keyword turns highlighting off.
     */
    private String   keyword = "";
    private Listener listener;

    public SearchBookAdapter(Activity activity, List<EpaperInfo> items,
                             Context context, Listener listener) {
        super(activity, items);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchBookHolder h = null;
        // A new row inflates the layout and caches all of its child views in the tag. A recycled
        // row just reads the tag back.
        if (null == convertView) {
            h = new SearchBookHolder();
            convertView = View.inflate(context, AppResources.LayoutRes.item_search_book, null);
            h.name = (TextView) convertView.findViewById(AppResources.IdRes.tv_book_name);
            h.service = (TextView) convertView.findViewById(AppResources.IdRes.tv_service_name);
            h.cover = (ImageView) convertView.findViewById(AppResources.IdRes.iv_book_icon);
            h.freeBadge = (ImageView) convertView.findViewById(AppResources.IdRes.img_item_free);
            h.examBadge = (ImageView) convertView.findViewById(AppResources.IdRes.iv_exam);
            h.grade = (TextView) convertView.findViewById(AppResources.IdRes.tv_book_grade);
            h.addButton = (Button) convertView.findViewById(AppResources.IdRes.tv_add_book_to_bookcase);
            h.addLayout = (LinearLayout) convertView.findViewById(AppResources.IdRes.ll_add_book_to_bookcase);
            convertView.setTag(h);
        } else {
            h = (SearchBookHolder) convertView.getTag();
        }
        final EpaperInfo epaper = dataList.get(position);
        // Highlighting needs both a keyword and a product name. Otherwise the plain name is set,
        // which also replaces any colored text left from a recycled row.
        if (!TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(epaper.getProductName())) {
            SpannableStringBuilder builder = new SpannableStringBuilder(epaper.getProductName());
            ForegroundColorSpan blackSpan = null;
            // Only the first match is colored, and the search is case-sensitive. Example: name
            // "English Book 3" with keyword "Book" gives start 8 and end 12. A name without the
            // keyword gives start -1, so no span is added.
            int bookNameStart = epaper.getProductName().indexOf(keyword);
            int bookNameEnd = bookNameStart + keyword.length();
            if (bookNameStart >= 0) {
                blackSpan = new ForegroundColorSpan(Color.parseColor("#19B200"));
                builder.setSpan(blackSpan, bookNameStart, bookNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            h.name.setText(builder);
        } else {
            h.name.setText(epaper.getProductName());
        }

        // The service text falls back to 无, but the line is then hidden anyway. It shows only for
        // a non-empty name with salesType 0. GONE, unlike the INVISIBLE used in BookListAdapter,
        // removes the line's space from the row.
        String serviceName = epaper.getServerName();
        h.service.setText(context.getString(AppResources.StringRes.subordinate_service,
                TextUtils.isEmpty(epaper.getServerName()) ? "无" : epaper.getServerName()));

        if (TextUtils.isEmpty(serviceName)) {
            h.service.setVisibility(View.GONE);
        } else {
            if (epaper.getSalesType() == 0) {
                h.service.setVisibility(View.VISIBLE);
            } else {
                h.service.setVisibility(View.GONE);
            }

        }

        // Exceptions from the Glide request are caught, so one bad cover does not stop the row
        // from binding. OutOfMemoryError is not caught here.
        try {
            Glide.with(context)
                    .load(epaper.getCover())
                    .transform(new BitmapTransformation[]{new com.bumptech.glide.load.resource.bitmap.CenterCrop(context),
                            new CornerTransform(context, 6)})
                    .into(h.cover);
        } catch (Exception e) {

        }

        // Each badge is set in both directions, because a recycled row may still show the previous
        // book's badge.
        if (epaper.getIsFree() == 1) {
            h.freeBadge.setVisibility(View.VISIBLE);
        } else {
            h.freeBadge.setVisibility(View.GONE);
        }

        if (epaper.getRequired() == 1) {
            h.examBadge.setVisibility(View.VISIBLE);
        } else {
            h.examBadge.setVisibility(View.GONE);
        }

        // This is the same lookup as in the book list: an unknown grade code or an empty grade
        // name prints 无.
        String gradeName = AppConfig.gradeNames.get(epaper.getGrade());
        h.grade.setText(context.getString(AppResources.StringRes.book_grade, TextUtils.isEmpty(gradeName) ? "无" : gradeName));

        return convertView;
    }

    /**
     * The cached child views of one row, stored as that row's tag.
     */
    private static class SearchBookHolder {
        TextView  name;
        public TextView  service;
        public ImageView cover;
        public ImageView freeBadge;
        public ImageView examBadge;
        public TextView  grade;
        public Button    addButton;
        public LinearLayout addLayout;
    }

    /**
     * Normalizes null to an empty string, so getView can call indexOf without a null check. It
     * does not refresh the list.
     */
    public void setKeyword(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            this.keyword = "";
        } else {
            this.keyword = keyword;
        }
    }

    public interface Listener {
    }

}
