/*
 * Shows a blocking dialog that tells the user their token has expired and offers a single OK
 * button that logs them out. onCreate loads the shared dialog layout, replaces its content area
 * with a message view and then wires the button. Both steps look up views in that layout, so they
 * must run after setContentView. Touching outside the dialog and pressing back are both blocked,
 * so the OK button is the only way out.
 */
package com.caldario.epaper.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.LogoutHelper;
import com.caldario.libs.utils.CWResource;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.mobilelib.utils.TaskExecutor;

public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.libs_cw_dialog);
		setFinishOnTouchOutside(false);
		showExpireMessage();
		setupOkButton();
	}

	/**
	 * Each RGB channel of the OK text colour uses this value, giving rgb(93, 93, 93).
	 */
	private final int grayLevel = 0x5d;

	public void showExpireMessage() {
		ViewGroup.LayoutParams face = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams contentLayout = new LinearLayout.LayoutParams(
				face.width, face.height);
		contentLayout.gravity = Gravity.CENTER;
		TextView contentView = new TextView(this);
		contentView.setGravity(Gravity.CENTER);
		int fontSize = getResources()
				.getInteger(
						CWResource
								.getIntegerId("libs_cw_dialog_content_font_size"));
		contentView.setTextSize(fontSize);
		contentView.setTextColor(getResources().getColor(
				CWResource.getColorId("libs_dialog_content_color")));
		int padding = DeviceUtils.dip2px(8);
		contentView.setPadding(padding, 0, padding, padding);
		// The surrounding newlines add a blank line above and below the message.
		contentView.setText("\n" + getString(AppResources.StringRes.token_expire) + "\n");
		ViewGroup dialogContainer = (ViewGroup) findViewById(CWResource
				.getId("cw_dialog_container"));
		// Clears whatever the layout put in the container so that only the expiry text remains.
		dialogContainer.removeAllViews();
		dialogContainer.addView(contentView, contentLayout);
	}

	public void setupOkButton() {
		Button bt = (Button) findViewById(CWResource.getId("cw_dialog_button_ok"));
		bt.setBackgroundResource(AppResources.DrawableRes.dialog_floor_selector);
		int padding = 20;
		// setPadding takes raw pixels here, unlike the dp-converted padding of the message view.
		bt.setPadding(10, padding, 10, padding);
		bt.setText(android.R.string.ok);
		bt.setTextColor(Color.rgb(grayLevel, grayLevel, grayLevel));
		bt.setTextSize(16);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Logout is posted with a delay value of 10 instead of running inline, so the
				// finish request is issued before LogoutHelper runs.
				TaskExecutor.getInstance().postDelayed(new Runnable() {
					@Override
					public void run() {
						LogoutHelper.logout(DialogActivity.this);
					}
				}, 10);
			}
		});
		bt.setVisibility(View.VISIBLE);
		ViewGroup bcvp = (ViewGroup) findViewById(CWResource
				.getId("cw_dialog_button_container"));
		bcvp.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the dialog on screen; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// not Finish
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
