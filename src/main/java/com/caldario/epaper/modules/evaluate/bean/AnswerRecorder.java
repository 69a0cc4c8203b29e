package com.caldario.epaper.modules.evaluate.bean;

import java.io.Serializable;

/**
 * The best reading of one word in a word-reading sitting: its score (0 to 100), the local
 * recording, the URL of the uploaded recording and the time taken.
 */
public class AnswerRecorder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Word id. */
	private String wId;
	private int score;
	/** Local path of the recording. */
	private String soundUrl;
	/** Time taken for the word, in ms. */
	private long usetime;
	/** URL the upload returned; empty until the upload succeeded. */
	private String aliyunSoundUrl;
	/** URL the recording is expected at once uploaded. */
	private String repeatAudioUrl;
	/** The word as scored. */
	private String gradeWord;

	public String getwId() {
		return wId;
	}

	public void setwId(String wId) {
		this.wId = wId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	public void setSoundUrl(String soundUrl) {
		this.soundUrl = soundUrl;
	}

	public long getUsetime() {
		return usetime;
	}

	public void setUsetime(long usetime) {
		this.usetime = usetime;
	}

	public String getAliyunSoundUrl() {
		return aliyunSoundUrl;
	}

	public void setAliyunSoundUrl(String aliyunSoundUrl) {
		this.aliyunSoundUrl = aliyunSoundUrl;
	}

	public String getRepeatAudioUrl() {
		return repeatAudioUrl;
	}

	public void setRepeatAudioUrl(String repeatAudioUrl) {
		this.repeatAudioUrl = repeatAudioUrl;
	}

	public String getGradeWord() {
		return gradeWord;
	}

	public void setGradeWord(String gradeWord) {
		this.gradeWord = gradeWord;
	}
}
