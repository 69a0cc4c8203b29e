/*
 * Supplies shared Universal Image Loader display settings: a 60 by 60 thumbnail target size, a
 * base builder that caches in memory and on disk and shows the failure drawable for failed or
 * empty URIs, and complete default options built on top of it.
 */
package com.caldario.mobilelib.utils;

import com.caldario.mobilelib.AppResources;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptions {
    public static final com.nostra13.universalimageloader.core.assist.ImageSize THUMBNAIL_SIZE = new com.nostra13.universalimageloader.core.assist.ImageSize(60, 60);

	public static DisplayImageOptions.Builder newDefaultBuilder() {
		return new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnFail(AppResources.Drawables.lib_default_rect_failed)
				.showImageForEmptyUri(AppResources.Drawables.lib_default_rect_failed);
	}

	/**
	 * Builds a new options object on each call. It repeats settings the base builder already holds
	 * and adds EXIF-based orientation and a 100 ms fade-in.
	 */
	public static DisplayImageOptions defaultOptions() {
		return newDefaultBuilder()
				.showImageOnFail(AppResources.Drawables.lib_default_rect_failed)
				.showImageForEmptyUri(AppResources.Drawables.lib_default_rect_failed)
				.cacheInMemory(true)
				.considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100)).build();
	}

}
