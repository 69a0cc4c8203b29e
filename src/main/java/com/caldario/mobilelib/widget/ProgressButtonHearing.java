/*
 * An ImageView whose frame Runnable reposts itself while running is set. Each frame grows the
 * ring's sweep only while the player is playing, refreshes the play/pause icon and redraws. onDraw
 * strokes an arc clockwise from the top over the sweep. startProgress and stopProgress start and
 * end the frame chain, resetProgress clears the ring, and release also drops the player.
 */
package com.caldario.mobilelib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.mobilelib.AppResources;

/**
 * Play/pause button of the hearing screen with a ring running round it while its audio plays.
 * The icon follows the player's state (updatePlayState, and on every frame while the progress runs).
 */
public class ProgressButtonHearing extends ImageView {

	/**
	 * With STEP 6, a full 360-degree lap takes 60 frames of 50 ms, which is 3 seconds of playback.
	 */
	private static final long FRAME_MS = 50;
	/** Degrees the ring grows per frame. */
	private static final float STEP = 6f;

	private AudioPlayer audioPlayer;
	private boolean running;
	private float sweep;
	/**
	 * The icon last applied. It is compared so setImageResource is not called on every frame, and
	 * it stays 0 until the first icon is set.
	 */
	private int iconRes;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringRect = new RectF();

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (running) {
				if (audioPlayer != null && audioPlayer.isPlaying()) {
					// Wraps at a full circle: 354 + 6 gives 0, which hides the ring, since onDraw
					// needs sweep > 0, until the next step.
					sweep = (sweep + STEP) % 360f;
				}
				updatePlayState();
				invalidate();
				// Reposts only while running. stopProgress clears the flag and removes any pending
				// frame.
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public ProgressButtonHearing(Context context) {
		this(context, null);
	}

	public ProgressButtonHearing(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		ringPaint.setColor(getResources().getColor(AppResources.Color.libs_progress_done));
		// No player is attached yet, so this shows the play icon.
		updatePlayState();
	}

	public void setAudioPlayer(AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	public void startProgress() {
		// The guard keeps a second frame chain from starting, which would double the ring's speed.
		if (!running) {
			running = true;
			post(frame);
		}
	}

	public void stopProgress() {
		running = false;
		removeCallbacks(frame);
		updatePlayState();
		invalidate();
	}

	public void resetProgress() {
		// Leaves the frame chain running, so the ring starts growing again from zero if the player
		// is playing.
		sweep = 0;
		invalidate();
	}

	/**
	 * Pause icon while the player plays, play icon otherwise.
	 */
	public void updatePlayState() {
		boolean playing = audioPlayer != null && audioPlayer.isPlaying();
		int icon = playing ? AppResources.Drawables.libs_hearing_pause : AppResources.Drawables.libs_hearing_play;
		if (icon != iconRes) {
			iconRes = icon;
			setImageResource(icon);
		}
	}

	public void release() {
		// Stops the loop before dropping the player, so no later frame reads it.
		stopProgress();
		audioPlayer = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (sweep > 0) {
			// Insets by half the stroke width so the ring's outer edge stays inside the view.
			float inset = ringPaint.getStrokeWidth() / 2;
			ringRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
			// A start angle of -90 degrees is the top of the circle, and positive sweeps run
			// clockwise.
			canvas.drawArc(ringRect, -90, sweep, false, ringPaint);
		}
	}
}
