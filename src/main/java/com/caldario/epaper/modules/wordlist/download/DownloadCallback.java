package com.caldario.epaper.modules.wordlist.download;

import com.caldario.epaper.modules.wordlist.bean.WordDownloadInfo;
import com.caldario.libs.audio.play.OnPlayListener;

/**
 * Callbacks of {@link WordDownloadManager}: the fetching of the audio, then its playing (the
 * {@link OnPlayListener} part, with the info as tag). All on the main thread.
 */
public interface DownloadCallback extends OnPlayListener {

	void onDownloadStart(WordDownloadInfo info);

	void onDownloadComplete(WordDownloadInfo info);

	/** The audio could not be fetched; onError follows. */
	void onDownloadFailed(WordDownloadInfo info, Throwable error);
}
