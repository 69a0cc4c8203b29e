package com.caldario.epaper.modules.evaluate.bean;

import java.io.Serializable;

/**
 * The reading of one sentence: the scored sentence, the local recording, its uploaded URL once
 * known, the recording window and the running time of the whole sitting (kept on the last answer).
 */
public class SentenceAnswerBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Sentence sentence;
	/** Local path of the recording. */
	private String soundUrl;
	/** URL of the uploaded recording; empty until the upload succeeded. */
	private String urlLiYun;
	/** Recording window in ms. */
	private int audioDuration;
	private int readTimes = 1;
	/** Time spent on the whole sitting, in ms. */
	private long countTime;

	public SentenceAnswerBean(Sentence sentence, String soundUrl, int audioDuration) {
		this.sentence = sentence;
		this.soundUrl = soundUrl;
		this.audioDuration = audioDuration;
	}

	public Sentence getSentence() {
		return sentence;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	public String getUrlLiYun() {
		return urlLiYun;
	}

	public void setUrlLiYun(String urlLiYun) {
		this.urlLiYun = urlLiYun;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public int getReadTimes() {
		return readTimes;
	}

	public void setReadTimes(int readTimes) {
		this.readTimes = readTimes;
	}

	public long getCountTime() {
		return countTime;
	}

	public void setCountTime(long countTime) {
		this.countTime = countTime;
	}
}
