/*
 * Plays no original audio. For each sentence it sets a recording window from the word count,
 * passes the window less two seconds to the view as the highlight time, and goes straight to the
 * inherited recording step.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.text.TextUtils;

import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.widget.evaluate.SentenceSpeechView;
import com.caldario.libs.audio.play.AudioPlayer;

/**
 * 朗读（模式 11）与背诵（模式 21，填空显示）的控制器：不播放原音，每句直接播放开始录音提示音后录音。
 * 录音时长按句子单词数估算：每词 600 毫秒，另加 2 秒。
 */
public class AlternateSpeechPlayController extends SpeechPlayController {

	/** 每个单词预留的朗读时间（毫秒） */
	private static final int MILLIS_PER_WORD = 600;

	public AlternateSpeechPlayController(SentenceSpeechView speechView, int mode) {
		super(speechView, mode);
	}

	@Override
	protected void loadCurrentSentence() {
		// Once the controller is stopped, no further sentence is loaded and no recording starts.
		if (stopped) {
			return;
		}
		currentSentence = sentences.get(currentIndex);
		recordTimeout = estimateTimeout(currentSentence.getText());
		speechView.setHighlightTimeout(recordTimeout - 2000);
		// 提示音结束（"asideTag"）后由 onPlayStopped 开始录音
		AudioPlayer.getInstance().setOnPlayListener(playListener);
		startRecording(currentIndex);
	}

	private static long estimateTimeout(String text) {
		String plain = EvaluateTextUtils.removePunctuation(EvaluateTextUtils.removeBracedSegments(text));
		// For example, three space-separated words after the braced parts and punctuation are
		// removed give 3 × 600 + 2000 = 3800 ms, and a highlight time of 1800 ms. Empty text
		// counts as one word, which gives 2600 ms.
		int words = TextUtils.isEmpty(plain) ? 1 : plain.split(" ").length;
		return words * MILLIS_PER_WORD + 2000;
	}
}
