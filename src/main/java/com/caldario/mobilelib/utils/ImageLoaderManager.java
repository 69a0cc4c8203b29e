/*
 * Wraps the Universal Image Loader singleton. The constructor prepares default display options,
 * init configures the loader with an LRU disk cache under imageDir and a weak-reference memory
 * cache, and the display methods pass requests on to ImageLoader. getCachePath computes the
 * disk-cache file a URL maps to, using the same MD5 name generator the disk cache uses. init has
 * to run before any display call, because the library rejects display calls until it is
 * configured; that failure is caught and reported to the listener.
 */
package com.caldario.mobilelib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.caldario.mobilelib.AppResources;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class ImageLoaderManager
{

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes for the memory cache; the disk cache below is 20,971,520
	 * bytes.
	 */
	private int maxCacheSize = 10 * 1024 * 1024;
	private final int threadCount = 2;
	private long diskCacheSize = 20 * 1024 * 1024;
	private DisplayImageOptions.Builder displayOptionsBuilder;
	private DisplayImageOptions displayOptions;
	/**
	 * Evaluated once, when the single instance is constructed.
	 */
	private String imageDir = AppDirs.getBaseDir() + File.separator + "images";
	/**
	 * The disk cache and resolveCachePath share this generator, so getCachePath names the same
	 * file the cache writes.
	 */
	private FileNameGenerator fileNameGenerator = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator();
	private static ImageLoaderManager instance = null;
	private Context context;

	private ImageLoaderManager()
	{
		displayOptionsBuilder = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnFail(AppResources.Drawables.lib_default_rect_failed)
				.showImageForEmptyUri(AppResources.Drawables.lib_default_rect_failed)
				.showImageOnLoading(AppResources.Drawables.lib_default_rect);
		displayOptions = displayOptionsBuilder.build();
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
		// ImageLoader.getInstance() is process-wide, so this configures every user of the loader,
		// not just this manager.
		ImageLoaderConfiguration config;
		try
		{
			// If buildConfig caught an exception it returns null. The call on it then throws here
			// and is caught and logged by the catch below.
			config = buildConfig(context).build();
			ImageLoader.getInstance().init(config);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private ImageLoaderConfiguration.Builder buildConfig(Context context)
	{
		this.context = context;
		ImageLoaderConfiguration.Builder builder = null;
		try
		{
			// LIFO makes the most recent requests load first. memoryCacheExtraOptions sets 100 by
			// 100 as the maximum size for bitmaps kept in memory, and the LruDiskCache evicts the
			// least recently used files beyond diskCacheSize.
			builder = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(3)
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.writeDebugLogs()
					.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(
							new File(imageDir), fileNameGenerator,
							diskCacheSize))
					.memoryCacheSize(maxCacheSize)
					.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
					.memoryCacheExtraOptions(100, 100);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return builder;
	}

	/**
	 * Always loads, not cache-only. The return value is always null, so the bitmap only arrives
	 * through the listener and the view.
	 */
	public Bitmap displayImage(String url, ImageView imageView, com.nostra13.universalimageloader.core.assist.ImageSize targetSize,
			DisplayImageOptions options, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener)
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
			e.printStackTrace();
		}
		return imageDir + File.separator + fileNameGenerator.generate(url);
	}
	public Bitmap displayImageInternal(String url, ImageView imageView,
			com.nostra13.universalimageloader.core.assist.ImageSize targetSize, DisplayImageOptions options,
			com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener,
			boolean loadFromCacheOnly)
	{
		ImageLoader imageLoader = ImageLoader
				.getInstance();
		try
		{
			// In cache-only mode, it returns without loading when neither a memory bitmap nor a
			// disk file exists for the URL; otherwise it goes on to display.
			if (loadFromCacheOnly
					&& com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache()).isEmpty()
					&& com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(url, imageLoader.getDiskCache()) == null)
			{
				return null;
			}
			// Display is asynchronous, which is why the method itself returns null.
			imageLoader.displayImage(url, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView), options, targetSize, listener, null);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Exceptions, such as a call made before init, reach the listener as an UNKNOWN
			// failure for this URL and view.
			if (listener != null)
			{
				listener.onLoadingFailed(url, imageView, new com.nostra13.universalimageloader.core.assist.FailReason(
						com.nostra13.universalimageloader.core.assist.FailReason.FailType.UNKNOWN, e));
			}
		}
		return null;
	}
}
