package com.caldario.epaper.modules.wordlist.bean;

/**
 * A word-book audio to fetch and play: the word, the URL of the audio, and whether it is the
 * word's own (native) audio or the student's recording.
 */
public class WordDownloadInfo {

	private String word;
	private String audioUrl;
	private boolean nativeAudio;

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

	public boolean isNativeAudio() {
		return nativeAudio;
	}

	public void setNativeAudio(boolean nativeAudio) {
		this.nativeAudio = nativeAudio;
	}
}
