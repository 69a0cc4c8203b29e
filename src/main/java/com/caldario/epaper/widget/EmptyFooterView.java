/*
 * A LinearLayout that fills itself with the no-more-items layout when it is constructed.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.caldario.epaper.AppResources;

public class EmptyFooterView extends LinearLayout{

	public EmptyFooterView(Context context) {
		super(context);
		initView(context);
	}
	
	protected void initView(Context c){
		// Passing this as the root attaches the inflated layout as a child of this view.
		LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.item_no_more_bottom, this);
		
	}

	
}
