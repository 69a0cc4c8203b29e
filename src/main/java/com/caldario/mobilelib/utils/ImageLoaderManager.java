package com.caldario.mobilelib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.caldario.mobilelib.AppResources;
import com.nostra13.universalimageloader.a.a.b.a;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.c_2;
import com.nostra13.universalimageloader.core.d_2;
import com.nostra13.universalimageloader.core.e_2;

import java.io.File;

public class ImageLoaderManager
{

	/**
	 * 10 * 1024 * 1024 = 10,485,760; the disk value below is 20,971,520.
	 */
	private int maxCacheSize = 10 * 1024 * 1024;
	private final int threadCount = 2;
	private long diskCacheSize = 20 * 1024 * 1024;
	private c_2.a displayOptionsBuilder;
	private c_2 displayOptions;
	private String imageDir = AppDirs.getBaseDir() + File.separator + "images";
	private a fileNameGenerator = new com.nostra13.universalimageloader.a.a.b.c();
	private static ImageLoaderManager instance = null;
	private Context context;

	private ImageLoaderManager()
	{
		displayOptionsBuilder = new c_2.a().a(true)
				.b(true)
				.c(AppResources.Drawables.lib_default_rect_failed)
				.d(AppResources.Drawables.lib_default_rect_failed)
				.a(AppResources.Drawables.lib_default_rect);
		displayOptions = displayOptionsBuilder.a();
	}

	public static ImageLoaderManager getInstance()
	{
		if (instance == null)
		{
			createInstance();
		}
		return instance;
	}

	private static void createInstance()
	{
		if (instance == null)
		{
			instance = new ImageLoaderManager();
		}
	}

	public void init(Context context)
	{
		e_2 config;
		try
		{
			// If buildConfig caught an exception it returns null. The call on it then throws here
			// and is swallowed by the catch below.
			config = buildConfig(context).c();
			d_2.a().a(config);
		}
		catch (Exception e)
		{
			e.getStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private e_2.a buildConfig(Context context)
	{
		this.context = context;
		e_2.a builder = null;
		try
		{
			builder = new e_2.a(context)
					.a(3)
					.a()
					.a(new com.nostra13.universalimageloader.a.a.b.c())
					.a(QueueProcessingType.LIFO)
					.b()
					.a(new com.nostra13.universalimageloader.a.a.a.a.b(
							new File(imageDir), fileNameGenerator,
							diskCacheSize))
					.b(maxCacheSize)
					.a(new com.nostra13.universalimageloader.a.b.a.c())
					.a(100, 100);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return builder;
	}

	public Bitmap displayImage(String url, ImageView imageView, com.nostra13.universalimageloader.core.assist.c targetSize,
			c_2 options, com.nostra13.universalimageloader.core.d.a listener)
	{
		return displayImageInternal(url, imageView, targetSize, options, listener, false);
	}

	/**
	 * 根据URL获取缓存的本地路径
	 * 
	 * @return local cache file path for the url
	 */
	public String getCachePath(String url)
	{
		return resolveCachePath(url);
	}

	private String resolveCachePath(String url)
	{
		try
		{
			// The image directory is created on demand, so callers can build paths before anything
			// has been cached.
			File letaoDir = new File(imageDir);
			if (!letaoDir.exists())
			{
				letaoDir.mkdirs();
			}
			File urlFile = new File(url);
			if (urlFile.exists())
			{
				url = "file://" + url;
			}
		}
		catch (Exception e)
		{
			e.getStackTrace();
		}
		// The path is still returned when the directory step throws.
		return imageDir + File.separator + fileNameGenerator.a(url);
	}
	/**
	 * Always returns null; callers get no Bitmap from this method.
	 */
	public Bitmap displayImageInternal(String url, ImageView imageView,
			com.nostra13.universalimageloader.core.assist.c targetSize, c_2 options,
			com.nostra13.universalimageloader.core.d.a listener,
			boolean loadFromCacheOnly)
	{
		d_2 imageLoader = d_2
				.a();
		try
		{
			imageLoader.a(url, new com.nostra13.universalimageloader.core.c.b(imageView), options, listener, null);

		}
		catch (Exception e)
		{
			e.getStackTrace();
		}
		return null;
	}
}
