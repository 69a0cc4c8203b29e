/*
 * Starts the message and homework screens and formats message times for display. Most screens are
 * opened through the inherited buildIntent with a go-back id and a request code, so they report
 * back to the calling Activity's onActivityResult under that code.
 */
package com.caldario.epaper.modules.msg.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.caldario.epaper.modules.me.ui.EarlierHomeWorkActivity;
import com.caldario.epaper.modules.me.ui.HasDoneHomeWorkActivity;
import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.modules.msg.ui.MyMessageActivity;
import com.caldario.epaper.modules.msg.ui.WorkMessageActivity;
import com.caldario.mobilelib.utils.BaseJumpManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageNavigator extends BaseJumpManager {
	public static void openMyMessageForResult(Activity goContext,
			int goBackId, int requestCode) {
		Intent intent = buildIntent(goBackId, goContext,
				MyMessageActivity.class);
		goContext.startActivityForResult(intent, requestCode);
	}

	public static void openHasDoneWorkForResult(Activity goContext,
			int goBackId, int requestCode) {
		Intent intent = buildIntent(goBackId, goContext,
				HasDoneHomeWorkActivity.class);
		goContext.startActivityForResult(intent, requestCode);
	}

	public static void openEarlierWorkForResult(Activity goContext,
			int goBackId, int requestCode) {
		Intent intent = buildIntent(goBackId, goContext,
				EarlierHomeWorkActivity.class);
		goContext.startActivityForResult(intent, requestCode);
	}

	public static void openMyMessage(Context goContext, int goBackId) {
		// Builds its Intent by hand rather than through buildIntent, setting the
		// INTENT_FLAG_SOURCE and GO_BACK_ID extras directly.
		Intent intent = new Intent(goContext, MyMessageActivity.class);
		intent.putExtra("INTENT_FLAG_SOURCE", true);
		intent.putExtra("GO_BACK_ID", goBackId);
		// NEW_TASK lets a plain Context, not only an Activity, start the screen. CLEAR_TOP
		// finishes any activities above an existing MyMessageActivity in the task instead of
		// stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		goContext.startActivity(intent);

	}

	public static void openWorkMessageWithInfo(Activity goContext,
			int goBackId, MessageInfo info, int requestCode) {
		Intent intent = buildIntent(goBackId, goContext,
				WorkMessageActivity.class);
		// putExtra only accepts MessageInfo here because it is Serializable or Parcelable; the
		// receiving screen reads it back under INTENT_FLAG_OBJ.
		intent.putExtra("INTENT_FLAG_OBJ", info);
		goContext.startActivityForResult(intent, requestCode);
	}

	/**
	 * Milliseconds as "yyyy-MM-dd HH:mm"; 0 or less (no date) gives "".
	 */
	public static String formatTime(long millis) {
		if (millis <= 0) {
			return "";
		}
		// A new formatter on each call means no SimpleDateFormat instance is shared between
		// threads. Locale.CHINA fixes the digits, and the device's default time zone decides the
		// hour shown.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}
}
