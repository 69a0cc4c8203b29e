/*
 * Forwards every scroll offset change to one OnScrollListener after the ScrollView has handled it,
 * passing the new and old offsets unchanged. With no listener set it behaves as a plain
 * ScrollView, and setting a listener replaces the previous one.
 */
package com.caldario.epaper.modules.epaper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll changes to an OnScrollListener.
 */
public class ScrollViewExtend extends ScrollView {

    private OnScrollListener onScrollListener;

    public ScrollViewExtend(Context context) {
        super(context);
    }

    public ScrollViewExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExtend(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {
        /**
         * l and t are the new horizontal and vertical scroll origins, oldl and oldt the previous
         * ones.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
