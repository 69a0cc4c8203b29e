/*
 * A Glide bitmap transformation that redraws the source bitmap with rounded corners, using a
 * radius fixed in pixels at construction.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide圆角变换，半径以dp计
 */
public class CornerTransform extends BitmapTransformation {

    private float radius;

    public CornerTransform(Context context, int radiusDp) {
        super(context);
        // Converted once from dp, so with a density of 2 a radius of 8 dp draws as 16 px.
        this.radius = ScreenUtils.dpToPx(context, radiusDp);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The result keeps the source's width and height. A pooled bitmap is reused when one is
        // available, otherwise a new ARGB_8888 bitmap is created.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The shader fills the rounded rectangle with the source pixels, and anti-aliasing smooths
        // the curved edges.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Glide keys cached results on this id, so transforms with different radii are cached
        // separately.
        return getClass().getName() + radius;
    }
}
