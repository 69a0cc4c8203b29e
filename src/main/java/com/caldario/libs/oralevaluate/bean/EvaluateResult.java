package com.caldario.libs.oralevaluate.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of one oral evaluation: the overall score (0 to 100), the scored words in the order of
 * the reference text, and that text (the sample).
 */
public class EvaluateResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private float score;
	private List<Word> words = new ArrayList<Word>();
	private String sample;

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	/**
	 * Never null: an empty list when no word was scored.
	 */
	public List<Word> getWords() {
		return words;
	}

	public void setWords(List<Word> words) {
		this.words = words == null ? new ArrayList<Word>() : words;
	}

	public String getSample() {
		return sample;
	}

	public void setSample(String sample) {
		this.sample = sample;
	}
}
