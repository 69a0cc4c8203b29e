package com.caldario.mobilelib.utils;

import com.caldario.mobilelib.AppResources;
import com.nostra13.universalimageloader.core.c_2;

public class ImageOptions {
    /**
     * 60 by 60.
     */
    public static final com.nostra13.universalimageloader.core.assist.c THUMBNAIL_SIZE = new com.nostra13.universalimageloader.core.assist.c(60, 60);

	/**
	 * defaultOptions starts from this builder, so changes here reach both option sets.
	 */
	public static c_2.a newDefaultBuilder() {
		return new c_2.a().a(true)
				.b(true)
				.c(AppResources.Drawables.lib_default_rect_failed)
				.d(AppResources.Drawables.lib_default_rect_failed);
	}

	public static c_2 defaultOptions() {
		return newDefaultBuilder()
				.c(AppResources.Drawables.lib_default_rect_failed)
				.d(AppResources.Drawables.lib_default_rect_failed)
				.a(true)
				.c(true)
				.a(new com.nostra13.universalimageloader.core.b.b(100)).a();
	}

}
