/*
 * Three dp-to-pixel aliases all delegate to ScreenUtils.dpToPx. A timestamped image file name is
 * built from the current local time, and a Fresco view can be pointed at an app resource.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * dp换算、头像图片文件名、Fresco本地图片
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        return ScreenUtils.dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return ScreenUtils.dpToPx(context, dp);
    }

    public static int dipToPx(Context context, int dp) {
        return ScreenUtils.dpToPx(context, dp);
    }

    /**
     * 以当前时间命名的图片文件，如 IMG_20240101_120000.jpg
     */
    public static String getImageFileName() {
        // Resolution is one second, so two calls within the same second return the same name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".jpg";
    }

    public static String createFileName() {
        return getImageFileName();
    }

    /**
     * Fresco显示本地资源图片
     */
    public static void setDraweeImage(SimpleDraweeView view, int resId) {
        view.setImageURI(Uri.parse("res://" + view.getContext().getPackageName() + "/" + resId));
    }
}
