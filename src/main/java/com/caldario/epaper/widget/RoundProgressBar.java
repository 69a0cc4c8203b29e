/*
 * Draws a full background ring with a progress arc over it on each redraw. The setters store
 * values under the object lock and request a redraw with postInvalidate, which can be called off
 * the UI thread.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色底环上按 progress / max 画出进度弧。
 */
public class RoundProgressBar extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private int progress;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public synchronized void setMax(int max) {
		this.max = max <= 0 ? 100 : max;
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		// Clamped against the max in effect at the time of the call, so call setMax first when
		// both change.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Uses integer math: a 100px square gives stroke 10 and radius 40. The arc starts at 12
		// o'clock, so progress 25 of 100 sweeps 90 degrees.
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10);
		float radius = Math.min(getWidth(), getHeight()) / 2 - stroke;
		float cx = getWidth() / 2;
		float cy = getHeight() / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.parseColor("#dddddd"));
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(Color.parseColor("#35b558"));
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
	}
}
