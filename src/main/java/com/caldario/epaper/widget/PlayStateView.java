/*
 * Every onDraw rebuilds the picture from state, progress and max, so the setters only store values
 * and invalidate. The fill color and the inner glyph depend on state, and a progress arc is added
 * for any non-idle state with progress above zero. release is one-way: after it, onDraw runs only
 * the base drawing.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 跟读页底部的播放状态图标：空闲、播放原音、录音、回放录音四种状态，
 * 播放和录音时外圈画出进度。
 */
public class PlayStateView extends View {

	public static final int STATE_IDLE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_RECORDING = 2;
	public static final int STATE_PLAYBACK = 3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final Path path = new Path();

	private int state = STATE_IDLE;
	private int progress;
	private int max = 100;
	private boolean released;

	public PlayStateView(Context context) {
		super(context);
	}

	public PlayStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setState(int state) {
		this.state = state;
		// Switching state clears progress, so an arc from the previous state never carries over.
		progress = 0;
		invalidate();
	}

	public int getState() {
		return state;
	}

	public void setProgress(int progress, int max) {
		this.progress = progress;
		// A max of zero or less falls back to 100, which keeps the division in onDraw away from
		// zero.
		this.max = max <= 0 ? 100 : max;
		invalidate();
	}

	/**
	 * 回到空闲状态，进度清零
	 */
	public void reset() {
		setState(STATE_IDLE);
	}

	/**
	 * 页面销毁时调用，之后不再绘制
	 */
	public void release() {
		// No method clears this flag, and release does not invalidate, so the view draws nothing
		// of its own from its next redraw on.
		released = true;
		state = STATE_IDLE;
		progress = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (released) {
			return;
		}
		float w = getWidth();
		float h = getHeight();
		float cx = w / 2;
		float cy = h / 2;
		float stroke = Math.max(2, Math.min(w, h) / 12);
		// For example, a 96px square gives stroke 8 and radius 40, leaving room for the arc's
		// stroke, which straddles the circle's edge.
		float radius = Math.min(w, h) / 2 - stroke;

		paint.setStyle(Paint.Style.FILL);
		switch (state) {
			case STATE_PLAYING:
				paint.setColor(Color.parseColor("#2b9bf4"));
				break;
			case STATE_RECORDING:
				paint.setColor(Color.parseColor("#f45a4b"));
				break;
			case STATE_PLAYBACK:
				paint.setColor(Color.parseColor("#35b558"));
				break;
			default:
				paint.setColor(Color.parseColor("#bbbbbb"));
				break;
		}
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setColor(Color.WHITE);
		// Recording shows a dot one third of the radius wide; every other state, idle included,
		// shows the play triangle.
		if (state == STATE_RECORDING) {
			canvas.drawCircle(cx, cy, radius / 3, paint);
		} else {
			path.reset();
			path.moveTo(cx - radius / 3, cy - radius / 2);
			path.lineTo(cx + radius / 2, cy);
			path.lineTo(cx - radius / 3, cy + radius / 2);
			path.close();
			canvas.drawPath(path, paint);
		}

		if (state != STATE_IDLE && progress > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke);
			paint.setColor(Color.parseColor("#ffc107"));
			oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
			// Starts at 12 o'clock and sweeps clockwise, with progress above max capped; for
			// example, 30 of 120 gives 90 degrees.
			canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, paint);
		}
	}
}
