package com.caldario.libs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * App-wide settings store on one SharedPreferences file. Serializable values are kept as a Base64
 * string of their Java serialization; setting one to null removes the key.
 */
public class CWSys {

	private static final String PREFS_NAME = "cw_sys_shared";

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx == null ? null : ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getSharedBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static void setSharedBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static int getSharedInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static void setSharedInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static long getSharedLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static void setSharedLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public static String getSharedString(String key) {
		return getSharedString(key, null);
	}

	public static String getSharedString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static void setSharedString(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/**
	 * @return the stored object, or null when nothing is stored under the key
	 */
	public static Object getSharedSerializable(String key) throws IOException, ClassNotFoundException {
		String text = prefs().getString(key, null);
		if (text == null || text.length() == 0) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the object's Java serialization; null removes the key. A value that is not
	 * Serializable throws NotSerializableException.
	 */
	public static void setSharedSerializable(String key, Object value) throws IOException {
		if (value == null) {
			prefs().edit().remove(key).commit();
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(value);
		out.close();
		prefs().edit().putString(key, Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)).commit();
	}
}
