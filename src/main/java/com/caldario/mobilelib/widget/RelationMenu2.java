/*
 * A horizontal LinearLayout whose children are TextViews rebuilt by setMenuArr. Each item's click
 * listener keeps its own index. select restyles every child and records the index in selected,
 * which taps compare against. The listener is called only when a tap changes the selection, never
 * for the select(0) that setMenuArr does.
 */
package com.caldario.mobilelib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.mobilelib.AppResources;

/**
 * Row of switchable titles (segmented menu) for the title bar. The first item starts selected;
 * tapping another selects it and tells the listener.
 */
public class RelationMenu2 extends LinearLayout {

	public interface MenuListener {
		void onSelectChanged(int position);
	}

	private MenuListener listener;
	/**
	 * Index of the highlighted item; setMenuArr resets it to 0.
	 */
	private int selected;

	public RelationMenu2(Context context) {
		this(context, null);
	}

	public RelationMenu2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setMenuArr(String[] titles) {
		// Old items go first, so a null or empty array leaves an empty menu.
		removeAllViews();
		selected = 0;
		if (titles == null) {
			return;
		}
		// 12dp in pixels. The vertical padding is a third of it, for example 36px and 12px at
		// density 3.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < titles.length; i++) {
			// A final copy so each listener keeps its own index rather than the loop variable.
			final int position = i;
			TextView item = new TextView(getContext());
			item.setText(titles[i]);
			item.setGravity(Gravity.CENTER);
			item.setPadding(padding, padding / 3, padding, padding / 3);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the item that is already selected does nothing and does not notify
					// the listener.
					if (position != selected) {
						select(position);
						if (listener != null) {
							listener.onSelectChanged(position);
						}
					}
				}
			});
			addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// Highlights the first item without calling the listener. With an empty array the loop in
		// select finds no children.
		select(0);
	}

	private void select(int position) {
		selected = position;
		for (int i = 0; i < getChildCount(); i++) {
			// The cast holds as long as the children come only from setMenuArr.
			TextView item = (TextView) getChildAt(i);
			boolean on = i == position;
			item.setSelected(on);
			item.setBackgroundResource(on ? AppResources.Drawables.libs_menu_item_selected : AppResources.Drawables.libs_menu_item_normal);
			item.setTextColor(getResources().getColor(on ? AppResources.Color.libs_menu_text_selected : AppResources.Color.libs_menu_text_normal));
		}
	}

	public void setOnSelectChangedListener(MenuListener listener) {
		this.listener = listener;
	}
}
