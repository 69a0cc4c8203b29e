package com.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without use, so an open camera does not drain the
 * battery.
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Activity activity;
	private boolean shutdown;
	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	/**
	 * Restarts the countdown.
	 */
	public void onActivity() {
		handler.removeCallbacks(finishTask);
		if (!shutdown) {
			handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
		}
	}

	public void shutdown() {
		shutdown = true;
		handler.removeCallbacks(finishTask);
	}
}
