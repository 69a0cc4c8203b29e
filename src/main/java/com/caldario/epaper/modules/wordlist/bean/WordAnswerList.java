package com.caldario.epaper.modules.wordlist.bean;

import com.caldario.libs.oralevaluate.bean.EvaluateResult;

import java.io.Serializable;

/**
 * The practice answer for one word of the word book, sent to the server with Gson: the word id,
 * the score (0 to 100) and the URL of the recording. The evaluation result stays in the app
 * (transient, so Gson leaves it out).
 */
public class WordAnswerList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String wordId;
	private int score;
	private String audioUrl;
	private transient EvaluateResult result;

	public String getWordId() {
		return wordId;
	}

	public void setWordId(String wordId) {
		this.wordId = wordId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public EvaluateResult getResult() {
		return result;
	}

	public void setResult(EvaluateResult result) {
		this.result = result;
	}
}
