package com.caldario.libs.jni;

import android.util.Log;

/**
 * Loader of the app's native media library.
 */
public class CWMedia {

	private static final String TAG = "CWMedia";

	/**
	 * Loads lib&lt;name&gt;.so. When the library is not in the package the app goes on without it
	 * and only logs the failure.
	 */
	public static boolean loadLibrary(String name) {
		try {
			System.loadLibrary(name);
			return true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "native library not loaded: " + name);
			return false;
		} catch (SecurityException e) {
			Log.e(TAG, "native library not loaded: " + name);
			return false;
		}
	}
}
