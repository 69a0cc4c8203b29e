/*
 * Recognises web addresses by their scheme prefix alone.
 */
package com.caldario.mobilelib.utils;

import android.text.TextUtils;

import java.util.Locale;

public class UrlUtils {

	/**
	 * true for an http:// or https:// address.
	 */
	public static boolean isUrl(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		String lower = text.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
}
