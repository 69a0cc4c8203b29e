package com.caldario.mobilelib.callback;

/**
 * Replaces the default finish() of the title bar's back button.
 */
public interface GoBackListener {
	void goBack();
}
