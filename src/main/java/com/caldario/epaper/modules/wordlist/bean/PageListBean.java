package com.caldario.epaper.modules.wordlist.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One word of the word book (练习册), read with Gson from the word-book reply: the word, its
 * learning resource and the student's last reading of it. selected is the word's check state on
 * the word-book screen.
 */
public class PageListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String wordId;
	private String content;
	private ResourceBean resource;
	private RecordsBean records;
	private boolean selected;

	public String getWordId() {
		return wordId;
	}

	public String getContent() {
		return content;
	}

	public ResourceBean getResource() {
		return resource;
	}

	public RecordsBean getRecords() {
		return records;
	}

	public void setRecords(RecordsBean records) {
		this.records = records;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Audio, meaning, example sentences, phonetic symbol and picture of the word.
	 */
	public static class ResourceBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private String audioUrl;
		private String pretatuins;
		private List<SentencesBean> sentences;
		private String symbol;
		private String picture_url;

		public String getAudioUrl() {
			return audioUrl;
		}

		public String getPretatuins() {
			return pretatuins;
		}

		public List<SentencesBean> getSentences() {
			return sentences;
		}

		public String getSymbol() {
			return symbol;
		}

		public void setSymbol(String symbol) {
			this.symbol = symbol;
		}

		public String getPicture_url() {
			return picture_url;
		}
	}

	public static class SentencesBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private String text;

		public String getText() {
			return text;
		}
	}

	/**
	 * The student's last reading: score 0 to 100 and the URL of the recording.
	 */
	public static class RecordsBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private int score;
		private String audioUrl;

		public RecordsBean() {
		}

		public RecordsBean(int score, String audioUrl) {
			this.score = score;
			this.audioUrl = audioUrl;
		}

		public int getScore() {
			return score;
		}

		public String getAudioUrl() {
			return audioUrl;
		}
	}
}
