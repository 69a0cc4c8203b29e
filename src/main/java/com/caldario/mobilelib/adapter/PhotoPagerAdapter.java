/*
 * Pages through a list of image paths in zoomable photo views, one page per path. Each page is a
 * RelativeLayout with the photo view at child index 0, showing a placeholder drawable, and a
 * progress bar at index 1. The image load is posted one second later and hides the bar when it
 * completes or fails. Loaded bitmaps are kept in a map keyed by position, which destroyItem prunes
 * and recycleBitmaps empties after recycling each entry. The hosting activity must be a
 * ScanImageActivity, because each photo view's attacher is handed to it.
 */
package com.caldario.mobilelib.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.caldario.libs.utils.DeviceUtils;
import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.ui.ScanImageActivity;
import com.caldario.mobilelib.utils.ImageLoaderManager;
import com.caldario.mobilelib.utils.ImageOptions;
import com.caldario.mobilelib.utils.UrlUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class PhotoPagerAdapter  extends PagerAdapter
{
    /**
     * Position set from outside through setPrimaryPosition; -1 until then.
     */
    private int primaryPosition = -1;
    private int lastPosition = -1;
    /**
     * Bitmaps delivered by completed loads, keyed by page position; destroyItem removes a page's
     * entry before recycling that page's bitmap.
     */
    private Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    /**
     * Edge of the square target size for URL loads: the screen height capped at 1100 pixels, so a
     * 1920-pixel-high screen gives 1100 and an 800-pixel one gives 800.
     */
    private int maxImageSize = 1100;

    private List<String> imagePaths = null;

    private Activity activity;

    private DisplayImageOptions displayOptions = null;

    public PhotoPagerAdapter() {
        displayOptions = ImageOptions.newDefaultBuilder().build();
        maxImageSize = DeviceUtils.getScreenHeight();
        if (maxImageSize >= 1100) {
            maxImageSize = 1100;
        }
    }

    /**
     * paths must be non-null, since getCount and loadImage read it directly; this constructor also
     * supplies the activity that page building needs.
     */
    public PhotoPagerAdapter(Activity activity, List<String> paths)
    {
        this();
        this.imagePaths = paths;
        this.activity = activity;
        maxImageSize = DeviceUtils.getScreenHeight();
        if (maxImageSize >= 1100) {
            maxImageSize = 1100;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
       return createPage(container, position);
    }

    /**
     * Builds the placeholder page and returns it at once. The image is loaded by a runnable posted
     * 1000 ms later on a Handler bound to the calling thread's looper, which for a pager adapter
     * is the UI thread.
     */
    private View createPage(final ViewGroup container, final int position) {
        Log.i("curTime", System.currentTimeMillis() + "instantiateItem"
                + position);
        RelativeLayout layout = new RelativeLayout(activity);
        final PhotoView photoView = new PhotoView(activity);
        photoView.setImageDrawable(activity.getResources().getDrawable(
                AppResources.color.scan_image_color));
        attachAttacher(photoView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Child order matters: recycleLayoutBitmap reads the photo view as child 0.
        layout.addView(photoView, 0, lp);
        final ProgressBar progressBar = (ProgressBar) activity
                .getLayoutInflater().inflate(
                        AppResources.layout.layout_widget_progress_bar, null);
        progressBar.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams progressBarLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, 1, progressBarLp);
        container.addView(layout, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (position != primaryPosition) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImage(photoView, progressBar, position);
                }
            }, 1000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImage(photoView, progressBar, position);
                }
            }, 1000);
        }
        return layout;
    }


    /**
     * Picks the loader by path: a string that UrlUtils or URLUtil accepts as a URL goes through
     * ImageLoaderManager with a maxImageSize square target, and anything else goes to ImageLoader
     * through an ImageViewAware wrapper with no explicit size. In both cases the progress bar is
     * hidden when loading completes or fails, but not when it is cancelled, and a delivered bitmap
     * is cached under the page position.
     */
    public void loadImage(final PhotoView photoView,
                          final ProgressBar progressBar, final int position)
    {
        final String imagePath = imagePaths.get(position);
        if (UrlUtils.isUrl(imagePath) || URLUtil.isHttpUrl(imagePath)) {
            ImageLoaderManager.getInstance().displayImage(imagePath,
                    photoView,
                    new ImageSize(
                            maxImageSize, maxImageSize),
                    displayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view,
                                                    FailReason failReason) {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view,
                                                      Bitmap bitmap) {
                            progressBar.setVisibility(View.GONE);
                            int size = bitmap.getRowBytes() * bitmap.getHeight();
                            bitmapCache.put(position, bitmap);
                            Log.i("curTime", System.currentTimeMillis()
                                    + "loadImage" + position);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        }else {
            ImageLoader.getInstance().displayImage(imagePath, new ImageViewAware(
                    photoView), displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view,
                                            FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view,
                                              Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                    if (bitmap != null)
                    {
                        int size = bitmap.getRowBytes() * bitmap.getHeight();

                        bitmapCache.put(position, bitmap);
                        Log.i("curTime", System.currentTimeMillis()
                                + "loadImage" + position);
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }

    }

    /**
     * Recycles every cached bitmap not already recycled and empties the map, holding the map's
     * lock while doing so.
     */
    public void recycleBitmaps()
    {
        synchronized (bitmapCache)
        {
            Iterator<Integer> iterator = bitmapCache.keySet().iterator();
            while(iterator.hasNext()){
                Integer key = iterator.next();
                Bitmap bitmap = bitmapCache.get(key);
                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Because this position's cache entry is removed first, recycleLayoutBitmap recycles the
     * page's bitmap unless the same Bitmap object is still cached under another position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        bitmapCache.remove(position);
        recycleLayoutBitmap((RelativeLayout)object);
        container.removeView((View)object);
    }

    /**
     * Recycles the bitmap shown by the page's photo view unless that exact object is a value in
     * bitmapCache; a drawable that is not a BitmapDrawable, such as the color placeholder, is left
     * alone.
     */
    private void recycleLayoutBitmap(RelativeLayout layout)
    {
        PhotoView photoView = (PhotoView) layout.getChildAt(0);
        if(photoView != null)
        {
            Drawable drawable = photoView.getDrawable();
            if(drawable != null && drawable instanceof BitmapDrawable)
            {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                Iterator<Integer> iterator = bitmapCache.keySet().iterator();
                while (iterator.hasNext())
                {
                    Integer key = iterator.next();
                    Bitmap value = bitmapCache.get(key);
                    if(value == bitmap)
                    {
                        // cached bitmaps are recycled by recycleBitmaps()
                        bitmap = null;
                        break;
                    }
                }
                if(bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                }

            }
        }
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    public int getPrimaryPosition() {
        return primaryPosition;
    }

    public void setPrimaryPosition(int primaryPosition) {
        this.primaryPosition = primaryPosition;
    }

    /**
     * Hands the photo view's attacher to the activity; the cast throws ClassCastException if the
     * activity is not a ScanImageActivity.
     */
    private void attachAttacher(PhotoView photoView)
    {
        uk.co.senab.photoview.IPhotoView attacher = photoView.getIPhotoViewImplementation();
        ((ScanImageActivity)activity).attachPhotoListeners(attacher);
    }


}
