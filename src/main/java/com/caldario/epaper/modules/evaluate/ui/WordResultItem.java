/*
 * Immutable row of the word result list. It holds the word, meaning, score, local recording path,
 * assessed word and phonetic symbol exactly as passed in.
 */
package com.caldario.epaper.modules.evaluate.ui;

/**
 * 单词跟读结果列表的一行：单词、释义、得分、录音本地路径、评测单词与音标。
 */
public class WordResultItem {

	private final String words;
	private final String pretations;
	private final int score;
	private final String soundUrl;
	private final String gradeWord;
	private final String symbol;

	/**
	 * Arguments are stored without checks, so null text or path values reach whatever reads them.
	 */
	public WordResultItem(String words, String pretations, int score, String soundUrl, String gradeWord,
			String symbol) {
		this.words = words;
		this.pretations = pretations;
		this.score = score;
		this.soundUrl = soundUrl;
		this.gradeWord = gradeWord;
		this.symbol = symbol;
	}

	public String getWords() {
		return words;
	}

	public String getPretations() {
		return pretations;
	}

	public int getScore() {
		return score;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	public String getGradeWord() {
		return gradeWord;
	}

	public String getSymbol() {
		return symbol;
	}
}
