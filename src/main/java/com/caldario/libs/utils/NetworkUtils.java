/*
 * Tells whether the device has a connected network, and whether it is Wi-Fi, by asking the
 * connectivity service for the active network through the context given to setContext.
 */
package com.caldario.libs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state of the device.
 */
public class NetworkUtils {

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		// Without a context, both checks report offline instead of throwing.
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isOnline() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiOnline() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
