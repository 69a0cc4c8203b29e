package com.caldario.mobilelib.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.mobilelib.AppResources;

/**
 * Modal spinner with an optional message below it.
 */
public class CircleProgressDialog extends Dialog {

	private TextView messageView;

	public CircleProgressDialog(Context context) {
		super(context, AppResources.StyleRes.libs_cw_dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.Layout.libs_circle_progress_dialog);
		messageView = (TextView) findViewById(AppResources.Id.circle_progress_message);
	}

	/**
	 * Shows text under the spinner; empty text hides the line.
	 */
	public void setMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
