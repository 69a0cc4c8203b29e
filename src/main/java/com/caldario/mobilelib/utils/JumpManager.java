package com.caldario.mobilelib.utils;

import android.app.Activity;
import android.content.Intent;

import com.caldario.mobilelib.ui.BrowserActivity;
import com.caldario.mobilelib.ui.ScanImageActivity;

import java.util.ArrayList;

/**
 * Opens the library's own screens: the web page screen and the image browser.
 */
public class JumpManager extends BaseJumpManager {

	/**
	 * Shows url (http(s):// or file://) in BrowserActivity; a null title takes the page's title.
	 */
	public static void jumpToWeb(Activity activity, int goBackId, String url, String title) {
		Intent intent = buildIntent(goBackId, activity, BrowserActivity.class);
		intent.putExtra(BrowserActivity.INTENT_STRING_URL, url);
		intent.putExtra(BrowserActivity.INTENT_STRING_TITLE, title);
		activity.startActivity(intent);
	}

	/**
	 * Shows the images (URLs or local paths) full screen in ScanImageActivity, starting at index.
	 */
	public static void openImageBrowser(Activity activity, int goBackId, ArrayList<String> imageUrls, int index) {
		Intent intent = buildIntent(goBackId, activity, ScanImageActivity.class);
		intent.putStringArrayListExtra("IMAGE_URLS", imageUrls);
		intent.putExtra("CURRENT_INDEX", index);
		activity.startActivity(intent);
	}
}
