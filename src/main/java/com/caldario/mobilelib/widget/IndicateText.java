package com.caldario.mobilelib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Small count badge (e.g. unread messages); its look comes from the layout.
 */
public class IndicateText extends TextView {

	public IndicateText(Context context) {
		this(context, null);
	}

	public IndicateText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
	}
}
