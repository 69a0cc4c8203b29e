/*
 * A self-reposting Runnable advances the phase every 50 ms and redraws while waving. onDraw draws
 * a sine line across the view, and stopping sets the amplitude to zero.
 */
package com.caldario.mobilelib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.caldario.mobilelib.AppResources;

/**
 * Sound wave line shown while audio plays: startWave animates it, stopWave lays it flat.
 */
public class MediaPlayView extends View {

	private static final long FRAME_MS = 50;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean waving;
	private float phase;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			// This check ends the loop when stopWave ran after the frame was posted.
			if (waving) {
				phase += 0.5f;
				invalidate();
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public MediaPlayView(Context context) {
		this(context, null);
	}

	public MediaPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(AppResources.Color.libs_progress_done));
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void startWave() {
		// The guard keeps a second loop from starting, which would double the animation speed.
		if (!waving) {
			waving = true;
			post(frame);
		}
	}

	public void stopWave() {
		waving = false;
		removeCallbacks(frame);
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the frame loop so a detached view stops posting frames.
		stopWave();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float cy = getHeight() / 2f;
		float amplitude = waving ? getHeight() / 3f : 0f;
		float lastX = 0;
		float lastY = cy;
		for (int x = 4; x <= width; x += 4) {
			// The second sine is 0 at both edges and 1 at the centre, so with a width of 400 the
			// swing is largest near x = 200.
			float y = cy + (float) (amplitude * Math.sin(x / 12f + phase) * Math.sin(x * Math.PI / width));
			canvas.drawLine(lastX, lastY, x, y, paint);
			lastX = x;
			lastY = y;
		}
	}
}
