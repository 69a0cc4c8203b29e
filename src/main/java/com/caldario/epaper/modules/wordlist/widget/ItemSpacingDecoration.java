package com.caldario.epaper.modules.wordlist.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same space around every item of a RecyclerView: half the spacing on each side, so
 * that two neighbouring items are one spacing apart.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int spacing;

	/**
	 * @param spacing the space between two items, in px
	 */
	public ItemSpacingDecoration(int spacing) {
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int half = spacing / 2;
		outRect.set(half, half, spacing - half, spacing - half);
	}
}
