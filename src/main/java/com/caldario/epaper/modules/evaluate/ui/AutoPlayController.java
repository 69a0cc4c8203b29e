/*
 * Plays the loaded sentences one after another with no recording. Each time playback stops it
 * moves to the next sentence and reports progress. After the last sentence it reports the count
 * and wraps currentIndex back to 0. A playback error shows a toast and advances after two seconds.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.view.Gravity;
import android.widget.Toast;

import com.caldario.epaper.widget.evaluate.SentenceSpeechView;

/**
 * 自动连续播放句子的控制器，播放结束后不录音
 *
 */
public class AutoPlayController extends SpeechPlayController {

	private boolean autoAdvance = true;
	
	private AutoAdvanceThread advanceTask;
	
	public AutoPlayController(SentenceSpeechView speechView) {
		super.context = speechView.getContext();
		super.speechView = speechView;
	}

	@Override
	protected void onPlayStopped(Object tag) {
		if (autoAdvance) {
			advanceSentence();
		}
	}

	@Override
	protected void advanceSentence() {
		autoAdvance = true;
		currentIndex++;
		if (currentIndex < sentences.size()) {
			loadCurrentSentence();
			if (callback != null) {
				callback.onProgress(currentIndex, sentences.size());
			}
		} else {
			if (callback != null) {
				callback.onProgress(currentIndex, sentences.size());
			}
            // Reset happens only after reporting, so onProgress sees the index equal to the size
            // (5 of 5) as the end.
            currentIndex = 0;
		}
	}

	@Override
	protected void onPlayError(Object tag) {
		if (!"pcm".equals("" + tag)) {
			autoAdvance = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					speechView.clearHighlight();
					Toast toast = Toast.makeText(context, "播放音频失败", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			});
			advanceTask = new AutoAdvanceThread();
			handler.postDelayed(advanceTask, 2000);
		}
	}

	@Override
	public void showCurrent(boolean scrollToTop) {
		super.showCurrent(false);
	}

	class AutoAdvanceThread extends Thread {
		@Override
		public void run() {
			advanceSentence();
		}
	}
}
