package com.caldario.mobilelib.callback;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops repeated clicks: a click within the interval after the last accepted
 * one (500 ms unless given) is ignored, so a double tap does not start things twice.
 */
public abstract class RepeatClickListener implements View.OnClickListener {

	private static final long DEFAULT_INTERVAL = 500;

	private final long interval;
	private long lastClickTime;

	public RepeatClickListener() {
		this(DEFAULT_INTERVAL);
	}

	/**
	 * @param interval milliseconds during which further clicks are ignored
	 */
	public RepeatClickListener(long interval) {
		this.interval = interval;
	}

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime < interval) {
			return;
		}
		lastClickTime = now;
		avertRepeatOnClick(v);
	}

	public abstract void avertRepeatOnClick(View v);
}
