package com.caldario.libs.oralevaluate.bean;

import java.io.Serializable;

/**
 * One piece of a scored word (a sound or letter group). The pieces of a word, joined, give the
 * word's written form; the score is 0 to 10.
 */
public class SubWord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subtext;
	private float score;

	public SubWord() {
	}

	public SubWord(String subtext, float score) {
		this.subtext = subtext;
		this.score = score;
	}

	public String getSubtext() {
		return subtext;
	}

	public void setSubtext(String subtext) {
		this.subtext = subtext;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}
}
