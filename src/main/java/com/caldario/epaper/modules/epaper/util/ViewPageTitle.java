/*
 * Tab strip for a ViewPager: one equal-width title per string, with the selected title highlighted
 * and a cursor image swapped on selection. Selections are forwarded to a PageSelectListener and
 * remembered in currentPage. Call order matters: setTitles and setmViewPager, plus
 * setTittleGravity if needed, must come before buildTitleViews, which reads all of them. Every
 * constructor casts its context to Activity to measure the screen.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

import java.util.ArrayList;
import java.util.List;

public class ViewPageTitle extends LinearLayout {
    private List<String> titles;
    private List<View> titleViews;
    public String TAG = "ViewPageTitle";
    private LinearLayout titleContainer;
    private int screenWidth;
    private int itemWidth;
    private ImageView cursorView;
    private Context context;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    private int currentPage;
    private int paddingLeft, paddingRight, paddingTop, paddingBottom;

    /**
     * -1 keeps the gravity from the item layout.
     */
    private int tittleGravity = -1;

    private int savedIndex = -1;

    public ViewPageTitle(Context context) {
        super(context);
        init(context);
    }

    public ViewPageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewPageTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private PageSelectListener pageChangeListener;

    public void setViewPageChanag(PageSelectListener pageChang) {
        this.pageChangeListener = pageChang;
    }

    public int getPageCheck() {
        return currentPage;
    }

    private void init(Context context) {
        this.context = context;
        // Throws ClassCastException when the context is not an Activity, for example when inflated
        // with another context.
        screenWidth = getScreenWidth((Activity) context);
        titleViews = new ArrayList<>();
        inflater = LayoutInflater.from(this.context);
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
        if (titles != null) {
            // Integer division: 1080 px across 3 titles gives 360 each, and across 7 gives 154
            // with 2 px left unused. An empty list throws ArithmeticException.
            itemWidth = screenWidth / titles.size();
        }
    }

    public void setmViewPager(ViewPager vp) {
        viewPager = vp;
    }

    public void buildTitleViews() {
        log("----loadView------" + itemWidth + "");
        // Attaches the layout to this view, so a second call adds another copy, another page
        // listener and more entries in titleViews.
        View titleView = inflater.inflate(AppResources.LayoutRes.view_page_titles, this);
        titleContainer = (LinearLayout) titleView.findViewById(AppResources.IdRes.title_main);
        // viewPager must already be set, or this throws NullPointerException.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // currentPage is set before the listener runs, so getPageCheck inside the callback
                // returns the new index.
                currentPage = i;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(i);
                }
                Log.d("pagelog", "---------滑动onPageSelected----------------");
                for (int j = 0; j < titleViews.size(); j++) {
                    if (i == j) {
                        ((TextView) (titleViews.get(j))).setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
                    } else {
                        ((TextView) (titleViews.get(j))).setTextColor(context.getResources().getColor(AppResources.ColorRes.bookcase_dialog_bg));
                    }
                }
                // Page 1 shows right_scr and every other page shows left_scr, so with more than
                // two pages, pages 0 and 2 look the same.
                if (i == 1) {
                    cursorView.setImageResource(AppResources.DrawableRes.right_scr);
                } else {
                    cursorView.setImageResource(AppResources.DrawableRes.left_scr);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        for (int i = 0; i < titles.size(); i++) {
            final View titleItem = inflater.inflate(AppResources.LayoutRes.view_page_item_title, null);
            TextView titleTv = (TextView) titleItem.findViewById(AppResources.IdRes.item_title);
            // The cast requires the title's parent in the item layout to be a RelativeLayout.
            if (tittleGravity != -1) {
                ((RelativeLayout) titleTv.getParent()).setGravity(tittleGravity);
            }
            // The padding fields stay 0 unless assigned, and this call replaces any padding set by
            // the item layout.
            titleTv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            titleTv.setText(titles.get(i));
            final int position = i;
            titleItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Only the first title starts highlighted, whatever page the pager is on; the
            // highlight changes on the next onPageSelected.
            if (i == 0) {
                titleTv.setTextColor(context.getResources().getColor(AppResources.ColorRes.color_light_green));
            }

            titleViews.add(titleTv);
            // Each item gets the width computed in setTitles and the container's full height.
            titleContainer.addView(titleItem, new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Assigned only at the end of buildTitleViews; until then cursorView is null.
        cursorView = (ImageView) titleView.findViewById(AppResources.IdRes.video_cursor_view);
    }


    public void setTittleGravity(int gravity) {
        tittleGravity = gravity;
    }

    /**
     * Width in pixels of the window manager's default display.
     */
    public int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }


    public interface PageSelectListener {
        public void onPageSelected(int index);
    }
}
