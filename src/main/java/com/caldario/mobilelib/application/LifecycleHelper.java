/*
 * Counts the app's started activities through the application's lifecycle callbacks and tells the
 * listener "foreground" when the count goes from zero to one and "background" when it falls back
 * to zero. One shared instance comes from getInstance, and nothing is counted until init registers
 * it with the Application.
 */
package com.caldario.mobilelib.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities to tell when the app comes to the foreground (its first activity
 * starts) and goes to the background (its last started activity stops).
 */
public class LifecycleHelper implements Application.ActivityLifecycleCallbacks {

	public interface EventListener {
		void onAppForeground();

		void onAppBackground();
	}

	private static LifecycleHelper instance;

	private EventListener eventListener;
	/**
	 * Activities started and not yet stopped: A starts (1), B starts (2), A stops (1), and nothing
	 * is reported until B stops too (0).
	 */
	private int startedCount;
	private boolean registered;

	public static synchronized LifecycleHelper getInstance() {
		if (instance == null) {
			instance = new LifecycleHelper();
		}
		return instance;
	}

	private LifecycleHelper() {
	}

	public void init(Application application) {
		// Without this flag, a second init would register the callbacks twice, so each start would
		// count twice.
		if (!registered) {
			application.registerActivityLifecycleCallbacks(this);
			registered = true;
		}
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		if (startedCount == 1 && eventListener != null) {
			eventListener.onAppForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (startedCount > 0) {
			startedCount--;
		}
		if (startedCount == 0 && eventListener != null) {
			eventListener.onAppBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
