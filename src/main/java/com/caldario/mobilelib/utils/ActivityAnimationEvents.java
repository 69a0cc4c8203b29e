package com.caldario.mobilelib.utils;

/**
 * Events of an activity's open/close animations.
 */
public class ActivityAnimationEvents {

	public interface AnimationListener {
		void activityAnimationFinish();

		void activityAnimationComplete();
	}
}
