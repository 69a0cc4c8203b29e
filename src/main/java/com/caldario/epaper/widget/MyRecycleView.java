/*
 * Each constructor turns off nested scrolling so flings go to the outer scroll view, and
 * measurement lifts the height limit.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 放在 ScrollView 里的 RecyclerView：不参与嵌套滚动，高度按内容展开。
 */
public class MyRecycleView extends RecyclerView {

	public MyRecycleView(Context context) {
		super(context);
		setNestedScrollingEnabled(false);
	}

	public MyRecycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(false);
	}

	public MyRecycleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setNestedScrollingEnabled(false);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The incoming height spec is ignored; the layout manager decides the height under a huge
		// AT_MOST bound that still fits in a measure spec's size bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthSpec, expandSpec);
	}
}
