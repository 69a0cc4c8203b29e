/*
 * Fetches and plays word-book audio through one shared instance. A non-http(s) URL is played
 * directly. A remote URL that is already cached as a non-empty file is played from the cache.
 * Otherwise it is downloaded on a new thread into the "wordaudio" cache folder, under the MD5 of
 * the URL, and the result is posted back to the main thread before playback through the shared
 * AudioPlayer, with the info as tag. When there is no download, the callbacks run on the caller's
 * thread.
 */
package com.caldario.epaper.modules.wordlist.download;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.wordlist.bean.WordDownloadInfo;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 单词本音频：先把网络音频下载到缓存目录（已下载的直接用），再用 AudioPlayer 播放。
 * 回调顺序：onDownloadStart、onDownloadComplete，然后是播放回调（tag 为 info）；
 * 下载失败时回调 onDownloadFailed 后再回调 onError。
 */
public class WordDownloadManager {

	private static WordDownloadManager instance;

	/**
	 * Bound to the main looper so that results from the download thread reach the callback and the
	 * player on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized WordDownloadManager getInstance() {
		if (instance == null) {
			instance = new WordDownloadManager();
		}
		return instance;
	}

	private WordDownloadManager() {
	}

	/**
	 * 下载（如未缓存）并播放
	 */
	public void download(final WordDownloadInfo info, final DownloadCallback callback) {
		final String url = info.getAudioUrl();
		// onDownloadStart fires first on every path, including an empty URL and a cache hit.
		callback.onDownloadStart(info);
		if (TextUtils.isEmpty(url)) {
			failed(info, callback, new IOException("no audio url"));
			return;
		}
		// The check is case-sensitive, and any other string is handed to the player as a path.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// 本地文件直接播放
			callback.onDownloadComplete(info);
			AudioPlayer.getInstance().setOnPlayListener(callback).play(url, info);
			return;
		}
		final File target = getCacheFile(url);
		// A non-empty file counts as complete. fetch only creates it by renaming a fully written
		// temporary file.
		if (target.isFile() && target.length() > 0) {
			callback.onDownloadComplete(info);
			AudioPlayer.getInstance().setOnPlayListener(callback).play(target.getAbsolutePath(), info);
			return;
		}
		// Each call that misses the cache starts its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fetch(url, target);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onDownloadComplete(info);
							AudioPlayer.getInstance().setOnPlayListener(callback).play(target.getAbsolutePath(), info);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							failed(info, callback, e);
						}
					});
				}
			}
		}, "WordDownload").start();
	}

	/**
	 * 播放单词本音频，未缓存时先下载
	 */
	public void play(WordDownloadInfo info, DownloadCallback callback) {
		download(info, callback);
	}

	private void failed(WordDownloadInfo info, DownloadCallback callback, Throwable error) {
		callback.onDownloadFailed(info, error);
		// A failed download is reported to the play listener as error code -1.
		callback.onError(-1, info);
	}

	private File getCacheFile(String url) {
		File dir = new File(EApplication.getInstance().getCacheDir(), "wordaudio");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The same URL always maps to the same file name, which is what makes cache hits possible.
		return new File(dir, StringUtils.md5(url) + ".mp3");
	}

	private static void fetch(String url, File target) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Waits up to 15 s to connect and 30 s between reads; beyond that an IOException ends the
		// download.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		File temp = new File(target.getPath() + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			int code = connection.getResponseCode();
			// Any status outside 200–299 fails. For example, 404 throws "HTTP 404 for <url>".
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The stream is closed before the rename so that the file is fully written. Setting it
			// to null stops finally from closing it a second time.
			out.close();
			out = null;
			if (!temp.renameTo(target)) {
				throw new IOException("cannot store " + target);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			// This removes a partial file after a failure. After a successful rename the temporary
			// file no longer exists.
			temp.delete();
			connection.disconnect();
		}
	}
}
