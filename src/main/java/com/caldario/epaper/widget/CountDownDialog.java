/*
 * Dialog holding a countdown view. Every dismissal releases that view and reports completion to
 * the listener given at construction. Key handling can be locked so that key presses do nothing.
 */
package com.caldario.epaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.caldario.epaper.AppResources;

public class CountDownDialog extends Dialog {
	public interface CountDownListener {
		public void onCountdownFinished();
	}

	private CountDownListener listener;
	private CountDownView countDownView;
	private boolean keyLocked;

	public CountDownDialog(Context context, CountDownListener listener) {
		super(context, AppResources.StyleRes.read_choose_dialog);
		this.listener = listener;
		setContentView(AppResources.LayoutRes.count_down_layout);
		countDownView = (CountDownView) findViewById(AppResources.IdRes.count_view);
	}

	public void setKeyLocked(boolean locked) {
		keyLocked = locked;
	}

	@Override
	public void dismiss() {
		// The view is released and the listener notified before the window goes. This runs on
		// every dismissal path, including cancel, which ends in dismiss.
		if (countDownView != null) {
			countDownView.release();
		}
		if (listener != null) {
			listener.onCountdownFinished();
		}
		try {
			super.dismiss();
		} catch (IllegalArgumentException ex) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When locked, returning true consumes every key, including back, so the dialog cannot be
		// closed from the keys.
		return keyLocked ? true : super.onKeyDown(keyCode, event);
	}
}
