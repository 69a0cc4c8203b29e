/*
 * Shows a small popup from a top-arrow layout, placed relative to an anchor view. Tapping the
 * popup dismisses it and forwards the click to the given listener. The two public entry points
 * differ only in their offset ratios, and both return null if creating or showing the popup
 * throws.
 */
package com.caldario.epaper.util;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.PopupWindowCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.caldario.epaper.AppResources;

public class PopupUtil {
	public static PopupWindow showArrowPopup(final View anchor, final View.OnClickListener listener){
		PopupWindow popup=null;
		try {
			popup = createArrowPopup(anchor, listener, 0.75, 0.75);
		} catch (Exception e) {
		}
		return popup;
	}
	public static PopupWindow showCompactArrowPopup(final View anchor, final View.OnClickListener listener){
		PopupWindow popup=null;
		try {
			popup = createArrowPopup(anchor, listener, 0.6, 0.5);
		} catch (Exception e) {
		}
		return popup;
	}
	/**
	 * `wrapRate` and `arrowRate` scale the content's measured width and height into left and up
	 * offsets from the anchor.
	 */
	private static PopupWindow createArrowPopup(final View anchor, final View.OnClickListener listener, double wrapRate, double arrowRate){
		final View content = LayoutInflater.from(anchor.getContext()).inflate(AppResources.LayoutRes.popuw_content_top_arrow_layout, null,false);
		// Measured before the window exists so its size can set the popup dimensions and the
		// offsets.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		final PopupWindow popup = new PopupWindow(content, content.getMeasuredWidth(), content.getMeasuredHeight(), false);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the listener runs, so the listener always sees the popup
				// already closed.
				popup.dismiss();
				listener.onClick(v);
			}
		});
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				content.getViewTreeObserver().removeGlobalOnLayoutListener(this);			
			}
		});
		// A non-null background together with outside touchability lets a touch outside the popup
		// close it.
		popup.setBackgroundDrawable(new ColorDrawable());
		popup.setOutsideTouchable(true);
		popup.setTouchable(true);
		popup.setFocusable(false);
		popup.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves every touch to the window's normal handling.
				return false;
			}
		});
		// Example: for content 200 by 80 with rates 0.75 and an anchor 40 high, x is -150 and y is
		// -60 - 40 = -100.
		PopupWindowCompat.showAsDropDown(popup, anchor, -(int)(content.getMeasuredWidth()*wrapRate), -(int)(content.getMeasuredHeight()*arrowRate)-anchor.getMeasuredHeight(),0);
		return popup;
	}
}
