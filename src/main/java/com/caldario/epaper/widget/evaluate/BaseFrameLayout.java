package com.caldario.epaper.widget.evaluate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.caldario.epaper.modules.evaluate.ui.WordBottomView;

/**
 * Base of the word pages views. It passes the reading states of the current word (sample
 * playing, recording with its time bar, idle) on to the bottom bar bound with bindBottomView.
 */
public class BaseFrameLayout extends FrameLayout {

	protected WordBottomView bottomView;

	/** Id of the user reading. */
	protected long userId;

	public BaseFrameLayout(Context context) {
		super(context);
	}

	public BaseFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void bindBottomView(WordBottomView bottomView, long userId) {
		this.bottomView = bottomView;
		this.userId = userId;
	}

	/** The sample of the word is playing. */
	public void showPlayState() {
		if (bottomView != null) {
			bottomView.showPlaying();
		}
	}

	/** The student's reading is being recorded. */
	public void showRecordState() {
		if (bottomView != null) {
			bottomView.showRecording();
		}
	}

	/** Back to idle: no sample, no recording, empty time bar. */
	public void resetRecordState() {
		if (bottomView != null) {
			bottomView.resetRecord();
		}
	}

	/** Fills the time bar over the recording window of millis ms. */
	public void startRecordProgress(int millis) {
		if (bottomView != null) {
			bottomView.startRecordProgress(millis);
		}
	}

	/** Stops the playing and recording animations where they are. */
	public void stopAnimation() {
		if (bottomView != null) {
			bottomView.stopAnimation();
		}
	}
}
