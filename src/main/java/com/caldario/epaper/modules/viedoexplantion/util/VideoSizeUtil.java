/*
 * Sizes a video view to the full screen width, with the height taken from a width:height ratio,
 * centered in its RelativeLayout parent.
 */
package com.caldario.epaper.modules.viedoexplantion.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/**
 * 视频画面尺寸
 */
public class VideoSizeUtil {

	/**
	 * 屏幕宽度的画面，高度按宽高比计算，例如 16:9
	 */
	public static RelativeLayout.LayoutParams getLayoutParams(Activity activity, int widthRatio, int heightRatio) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// Integer math truncates: a 1080-pixel width at 16:9 gives 1080 * 9 / 16 = 607, and
		// widthRatio must not be zero.
		int height = width * heightRatio / widthRatio;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}
}
