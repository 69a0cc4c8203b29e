/*
 * Reports on every scroll change and every layout pass, so the listener gets a state once the
 * content is laid out, before any user scroll. report compares the offset with the largest
 * possible scroll, the child's width minus the view's own width. onReachStart wins when both ends
 * apply, as when the content fits and the maximum is 0.
 */
package com.caldario.epaper.modules.epaper.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its ScrollEventListener whether it rests at the start, at the
 * end or in between, so the host can show the arrows of the side that can still scroll.
 */
public class HorizontalScrollClick extends HorizontalScrollView {

    private ScrollEventListener scrollEvent;

    public HorizontalScrollClick(Context context) {
        super(context);
    }

    public HorizontalScrollClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollClick(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollEvent(ScrollEventListener scrollEvent) {
        this.scrollEvent = scrollEvent;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        report(l);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        report(getScrollX());
    }

    private void report(int scrollX) {
        if (scrollEvent == null) {
            return;
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // A child 1200 wide in a view 400 wide gives max 800: scrollX 0 is start, 800 end and 300
        // middle; with no child max is 0.
        int max = child == null ? 0 : Math.max(0, child.getWidth() - getWidth());
        if (scrollX <= 0) {
            scrollEvent.onReachStart();
        } else if (scrollX >= max) {
            scrollEvent.onReachEnd();
        } else {
            scrollEvent.onMiddle();
        }
    }

    public interface ScrollEventListener {
        void onReachStart();

        void onReachEnd();

        void onMiddle();
    }
}
