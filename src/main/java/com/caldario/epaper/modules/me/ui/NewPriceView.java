/*
 * Builds a horizontal price row once, from the constructor. The row holds an optional trial cell,
 * then four cells inflated from item_price_mouth with a 100x100 pixel empty TextView between each
 * pair. The trial, price and service fields start as null and are not assigned in this class, so
 * the trial branch is skipped and the row holds the four cells and three spacers.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.Price;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.Trial;

/**
 * 价格栏类
 */
public class NewPriceView extends LinearLayout {
	private Trial trial = null;
	private Price price = null;
	private Service service;
	private boolean trialShown = false;

	private boolean placeholderShown = false;// 占位
	private int itemCount = 0;// 总共价格栏数量

	public NewPriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rebuildViews();
	}

	public NewPriceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rebuildViews();
	}

	/**
	 * 重建该价格栏视图
	 */
	private void rebuildViews() {
		setOrientation(HORIZONTAL);// 横向布局
		// Clearing first makes the method rebuild from scratch rather than append to earlier
		// children.
		removeAllViews();
		// A trial cell is added only when trial exists, its getTrlalcount is 0, its getTrlalsum is
		// positive and service's sign is not 3.
		if (trial != null && trial.getTrlalcount() == 0 && trial.getTrlalsum() > 0) {
			// 判断免费试用天数是否大于0
			if (service.getSign() != 3) {
				View trialLayout = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_price_mouth,
						null);
				trialShown = true;
				addView(trialLayout);
			}
		}

		// Inflating with a null root drops the XML root's layout params, so LinearLayout gives
		// each cell default wrap_content params.
		View priceLayout = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_price_mouth, null);
		final TextView place1 = new TextView(getContext());
		// LayoutParams sizes are in pixels, so the spacers do not scale with screen density; one
		// params object is shared by all three spacers.
		final LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(100, 100);
		place1.setLayoutParams(l1);
		final TextView place2 = new TextView(getContext());
		place2.setLayoutParams(l1);
		final TextView place3 = new TextView(getContext());
		place3.setLayoutParams(l1);

		trialShown = true;
		addView(priceLayout);
		addView(place1);
		View priceLayout2 = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_price_mouth, null);
		trialShown = true;
		addView(priceLayout2);
		addView(place2);
		View priceLayout3 = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_price_mouth, null);
		trialShown = true;
		addView(priceLayout3);
		addView(place3);
		View priceLayout4 = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_price_mouth, null);
		trialShown = true;
		addView(priceLayout4);
	}

}
