package com.caldario.epaper.modules.evaluate.bean;

import com.caldario.libs.oralevaluate.bean.Word;

/**
 * One word of a word-reading resource, read with Gson from the resource's JSON file. As a
 * {@link Word} it also carries the display text, score and colour the reading screens give it.
 * Two details are equal when their word ids are.
 */
public class WordDetail extends Word {

	private static final long serialVersionUID = 1L;

	/** Word id (the version id of the word). */
	private String wId;
	/** The word or phrase. */
	private String words;
	/** Audio of the word, a path inside the resource package. */
	private String wordFile;
	/** Meaning. */
	private String pretations;
	/** Phonetic symbol. */
	private String symbol;
	/** Example sentences. */
	private String sentences;
	/** Audio of the example sentences. */
	private String sentFile;
	private String syllable;
	/** Picture, a path inside the resource package. */
	private String wordPic;
	private String wordType;

	public String getwId() {
		return wId;
	}

	public void setwId(String wId) {
		this.wId = wId;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public String getWordFile() {
		return wordFile;
	}

	public void setWordFile(String wordFile) {
		this.wordFile = wordFile;
	}

	public String getPretations() {
		return pretations;
	}

	public void setPretations(String pretations) {
		this.pretations = pretations;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getSentences() {
		return sentences;
	}

	public void setSentences(String sentences) {
		this.sentences = sentences;
	}

	public String getSentFile() {
		return sentFile;
	}

	public void setSentFile(String sentFile) {
		this.sentFile = sentFile;
	}

	public String getSyllable() {
		return syllable;
	}

	public void setSyllable(String syllable) {
		this.syllable = syllable;
	}

	public String getWordPic() {
		return wordPic;
	}

	public void setWordPic(String wordPic) {
		this.wordPic = wordPic;
	}

	public String getWordType() {
		return wordType;
	}

	public void setWordType(String wordType) {
		this.wordType = wordType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof WordDetail)) {
			return false;
		}
		WordDetail other = (WordDetail) o;
		return wId == null ? other.wId == null : wId.equals(other.wId);
	}

	@Override
	public int hashCode() {
		return wId == null ? 0 : wId.hashCode();
	}
}
