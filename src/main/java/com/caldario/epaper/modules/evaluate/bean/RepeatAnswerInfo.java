package com.caldario.epaper.modules.evaluate.bean;

import java.io.Serializable;

/**
 * The answer to one word of a word-reading work as sent to the server: the word, the URL of the
 * recording, how often it is to be read and the recording window in ms.
 */
public class RepeatAnswerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String word;
	private String audioUrl;
	private int readTimes;
	private long audioDuration;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public int getReadTimes() {
		return readTimes;
	}

	public void setReadTimes(int readTimes) {
		this.readTimes = readTimes;
	}

	public long getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(long audioDuration) {
		this.audioDuration = audioDuration;
	}
}
