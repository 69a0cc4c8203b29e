package com.caldario.mobilelib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Bottom bar of the image viewer (doodle, send and camera buttons). Tapping the picture
 * hides and shows it; dismiss takes it away for good when the viewer does not use it.
 */
public class ScanImageBottom extends RelativeLayout {

	public ScanImageBottom(Context context) {
		super(context);
	}

	public ScanImageBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void dismiss() {
		hide();
	}
}
