package com.caldario.libs.oralevaluate.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One word of an evaluation result, or of a text shown for reading. The score of a scored word is
 * 0 to 10; the colour is the display colour the app gives it.
 */
public class Word implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Type of a stretch of silence, whose text is "sil". */
	public static final int TYPE_SILENCE = 4;

	/** Type of a word of the reference text. */
	public static final int TYPE_WORD = 2;

	private String text;
	private float score;
	private int color;
	private int type;
	private List<SubWord> subwords;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<SubWord> getSubwords() {
		return subwords;
	}

	public void setSubwords(List<SubWord> subwords) {
		this.subwords = subwords;
	}
}
