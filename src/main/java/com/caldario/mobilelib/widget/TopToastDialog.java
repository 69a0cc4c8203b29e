package com.caldario.mobilelib.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.caldario.mobilelib.AppResources;

/**
 * A short hint shown as a small dialog; the owner places it (near the top) and dismisses it.
 */
public class TopToastDialog extends Dialog {

	public TopToastDialog(Context context, String message) {
		super(context, AppResources.StyleRes.libs_cw_dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.Layout.libs_top_toast_dialog);
		((TextView) findViewById(AppResources.Id.top_toast_text)).setText(message);
	}
}
