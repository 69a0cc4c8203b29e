/*
 * Sizes the view from the available width and the drawable's aspect ratio, ignoring the height
 * constraint.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按宽度等比缩放的图片：宽度取父布局给的宽，高度按图片宽高比算出。
 */
public class ScaleScreenImageView extends ImageView {

	public ScaleScreenImageView(Context context) {
		super(context);
	}

	public ScaleScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleScreenImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Falls back to the normal ImageView measure when there is no drawable, when it has no
		// intrinsic width, or when the width spec size is 0.
		if (d != null && d.getIntrinsicWidth() > 0 && width > 0) {
			// Rounded up; for example, width 1080 with a 600x400 image gives height 720.
			int height = (int) Math.ceil((float) width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
