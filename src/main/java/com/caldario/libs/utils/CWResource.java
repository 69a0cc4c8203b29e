package com.caldario.libs.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks resources up by name in the application package, for library code that has no R class.
 * An unknown name gives 0 (and getDrawable gives null).
 */
public class CWResource {

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	private static int getIdentifier(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(String name) {
		return getIdentifier(name, "id");
	}

	public static int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	public static int getStyles(String name) {
		return getIdentifier(name, "style");
	}

	public static int getColorId(String name) {
		return getIdentifier(name, "color");
	}

	public static int getIntegerId(String name) {
		return getIdentifier(name, "integer");
	}

	public static int getDrawableId(String name) {
		return getIdentifier(name, "drawable");
	}

	public static Drawable getDrawable(String name) {
		int id = getDrawableId(name);
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}
