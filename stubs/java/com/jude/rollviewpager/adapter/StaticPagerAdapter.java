package com.jude.rollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the unserved RollViewPager library: only the members this app calls.
 * A pager adapter whose pages are views made by getView(container, position); each page is made
 * when the pager asks for it and removed when the pager lets it go.
 */
public abstract class StaticPagerAdapter extends PagerAdapter {

    /**
     * The view of the page at position, not yet attached to container.
     */
    public abstract View getView(ViewGroup container, int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
