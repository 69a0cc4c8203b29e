package com.caldario.mobilelib.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the screen launchers. Every screen based on BaseActivity checks that it was started
 * through here (INTENT_FLAG_SOURCE) and shows GO_BACK_ID as the text of its back button.
 */
public class BaseJumpManager {

	/**
	 * @param goBackId string resource of the back text of the new screen (-1: no back button)
	 */
	public static Intent buildIntent(int goBackId, Context context, Class<?> clazz) {
		Intent intent = new Intent(context, clazz);
		intent.putExtra("INTENT_FLAG_SOURCE", true);
		intent.putExtra("GO_BACK_ID", goBackId);
		return intent;
	}
}
