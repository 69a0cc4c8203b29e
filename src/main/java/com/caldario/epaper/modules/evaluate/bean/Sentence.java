package com.caldario.epaper.modules.evaluate.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One sentence as shown on the reading screens: its text, audio and words, and once read, its
 * score (0 to 100) and display colour.
 */
public class Sentence implements Serializable {

	private static final long serialVersionUID = 1L;

	private String textId;
	private String text;
	private String sentenceMp3;
	private String translate;
	private List<WordDetail> wordDetails;
	private int score;
	private boolean hasGrade;
	private int textColor;

	public String getTextId() {
		return textId;
	}

	public void setTextId(String textId) {
		this.textId = textId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The sentence audio, a path inside the resource package. */
	public String getSentenceMp3() {
		return sentenceMp3;
	}

	public void setSentenceMp3(String sentenceMp3) {
		this.sentenceMp3 = sentenceMp3;
	}

	public String getTranslate() {
		return translate;
	}

	public void setTranslate(String translate) {
		this.translate = translate;
	}

	public List<WordDetail> getWordDetails() {
		return wordDetails;
	}

	public void setWordDetails(List<WordDetail> wordDetails) {
		this.wordDetails = wordDetails;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/** True once the sentence has been read and scored. */
	public boolean hasGrade() {
		return hasGrade;
	}

	public void setHasGrade(boolean hasGrade) {
		this.hasGrade = hasGrade;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
}
