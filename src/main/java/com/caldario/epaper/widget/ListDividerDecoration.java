/*
 * Item decoration that draws a thin strip beside each visible RecyclerView child, in a gap that
 * getItemOffsets reserves below every item. The strip comes from the theme's list-divider
 * drawable, and also from a solid-colour Paint when the four-argument constructor is used. onDraw
 * picks one of two private painters by the stored orientation. Both painters walk only the
 * children currently attached to the parent.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 描述：分割线
 */

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Holds the one theme attribute read in the constructor; index 0 of the styled array matches
     * its position here.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * Theme drawable, which can be null when the theme defines no list divider; every draw checks
     * it first.
     */
    private Drawable divider;

    /**
     * Strip thickness in pixels, used both for the reserved gap and for the drawn strip. It stays
     * 2 unless the four-argument constructor replaces it; the drawable's own intrinsic size is
     * never consulted.
     */
    private int dividerHeight = 2;
    /**
     * Set only by the four-argument constructor; while null, only the theme drawable is painted.
     */
    private Paint dividerPaint;


    private int orientation;

    /**
     * Orientation must be LinearLayoutManager.VERTICAL or HORIZONTAL, otherwise
     * IllegalArgumentException. It is the strip's own direction: HORIZONTAL draws it under each
     * item, in the gap that getItemOffsets keeps, as a vertical list's callers want.
     */
    public ListDividerDecoration(Context context, int orientation) {
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        // The TypedArray is recycled right after the single read so it can return to the
        // framework's pool.
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    /**
     * Chains to the two-argument constructor, so the theme drawable is still loaded and both it
     * and this colour are drawn.
     */
    public ListDividerDecoration(Context context, int orientation, int height, int dividerColor) {
        this(context, orientation);
        dividerHeight = height;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Replaces whatever the superclass wrote, reserving dividerHeight below every item, the
        // last one included, and nothing on the other sides.
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // VERTICAL routes to drawHorizontal and HORIZONTAL to drawVertical, so the method name
        // describes the strip's axis rather than the value passed in.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    /**
     * Draws a full-width bar under each child, inset by the parent's left and right padding. For
     * example, a child bottom of 100 with bottomMargin 4 and height 2 gives the band 104 to 106.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;

            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            // The paint is drawn after the drawable, so when both exist the solid colour covers
            // it.
            if (null != dividerPaint) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    /**
     * Draws a full-height bar just right of each child, inset by the parent's top and bottom
     * padding; the band runs from child right plus rightMargin for dividerHeight pixels.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerHeight;

            if (null != divider) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }

            if (null != dividerPaint) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}
