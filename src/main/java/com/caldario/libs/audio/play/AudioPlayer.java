package com.caldario.libs.audio.play;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

/**
 * The app's single audio player, on {@link MediaPlayer}. It plays one sound at a time: a new
 * play() silently ends the sound before it. The listener set with setOnPlayListener stays for
 * every later play() until another one is set. Callbacks come on the main thread in the order
 * described in {@link OnPlayListener}.
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";

	/** Interval of the onPlaying progress reports, in ms. */
	private static final int PROGRESS_INTERVAL = 200;

	private static AudioPlayer instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private MediaPlayer player;

	private OnPlayListener listener;

	private Object currentTag;

	/**
	 * Raised by every play() and stop(), so that callbacks of a sound that was replaced or stopped
	 * are dropped.
	 */
	private int session;

	private boolean prepared;

	private boolean paused;

	/** The pending onPlaying report, if any. */
	private Runnable progressTask;

	public static synchronized AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	private AudioPlayer() {
	}

	/**
	 * Returns this player, so that a play() can follow directly.
	 */
	public AudioPlayer setOnPlayListener(OnPlayListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Plays a URL or path; the URL itself is the tag.
	 */
	public void play(String url) {
		play(url, url);
	}

	/**
	 * Plays an http(s) URL, a "file://" URL or a plain file path.
	 */
	public void play(final String url, final Object tag) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				final int id = begin(tag);
				if (TextUtils.isEmpty(url)) {
					fail(id, -1);
					return;
				}
				try {
					String source = url.startsWith("file://") ? url.substring("file://".length()) : url;
					player.setDataSource(source);
				} catch (Exception e) {
					Log.e(TAG, "cannot play " + url + ": " + e);
					fail(id, -1);
					return;
				}
				prepare(id);
			}
		});
	}

	/**
	 * Plays a raw resource of the app, e.g. a prompt tone.
	 */
	public void play(final int rawResId, final Context context, final Object tag) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				final int id = begin(tag);
				AssetFileDescriptor afd = null;
				try {
					afd = context.getResources().openRawResourceFd(rawResId);
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} catch (Exception e) {
					Log.e(TAG, "cannot play raw resource " + rawResId + ": " + e);
					fail(id, -1);
					return;
				} finally {
					if (afd != null) {
						try {
							afd.close();
						} catch (Exception e) {
							// closed already
						}
					}
				}
				prepare(id);
			}
		});
	}

	public void pause() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (player != null && prepared && !paused) {
					try {
						player.pause();
						paused = true;
					} catch (IllegalStateException e) {
						Log.e(TAG, "pause: " + e);
					}
				}
			}
		});
	}

	public void resume() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (player != null && prepared && paused) {
					try {
						player.start();
						paused = false;
						scheduleProgress(session);
					} catch (IllegalStateException e) {
						Log.e(TAG, "resume: " + e);
					}
				}
			}
		});
	}

	public boolean isPlaying() {
		try {
			return player != null && prepared && player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Ends the current sound without any callback.
	 */
	public void stop() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				session++;
				releasePlayer();
			}
		});
	}

	/**
	 * Frees the media player; a later play() makes a new one.
	 */
	public void release() {
		stop();
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	/**
	 * Ends the sound before, makes a fresh player and reports onPlayStart. Returns the session id
	 * of the new sound.
	 */
	private int begin(Object tag) {
		final int id = ++session;
		releasePlayer();
		currentTag = tag;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		final OnPlayListener l = listener;
		if (l != null) {
			l.onPlayStart(tag);
		}
		return id;
	}

	private void prepare(final int id) {
		final MediaPlayer mp = player;
		final Object tag = currentTag;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer p) {
				if (id != session) {
					return;
				}
				prepared = true;
				long duration = -1;
				try {
					duration = p.getDuration();
				} catch (IllegalStateException e) {
					duration = -1;
				}
				OnPlayListener l = listener;
				if (l != null) {
					l.onReadPlayer(duration, tag);
				}
				// The listener may have stopped or replaced this sound.
				if (id != session) {
					return;
				}
				try {
					p.start();
				} catch (IllegalStateException e) {
					fail(id, -1);
					return;
				}
				scheduleProgress(id);
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				if (id != session) {
					return;
				}
				session++;
				releasePlayer();
				OnPlayListener l = listener;
				if (l != null) {
					l.stop(tag);
				}
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer p, int what, int extra) {
				fail(id, what);
				return true;
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer p, int percent) {
				OnPlayListener l = listener;
				if (id == session && l != null) {
					l.onBuffer(tag, percent, 100);
				}
			}
		});
		try {
			mp.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "prepare: " + e);
			fail(id, -1);
		}
	}

	private void scheduleProgress(final int id) {
		if (progressTask != null) {
			handler.removeCallbacks(progressTask);
		}
		progressTask = new Runnable() {
			@Override
			public void run() {
				if (id != session || player == null || paused) {
					return;
				}
				try {
					long duration = player.getDuration();
					long current = player.getCurrentPosition();
					OnPlayListener l = listener;
					if (l != null) {
						l.onPlaying(duration, current);
					}
				} catch (IllegalStateException e) {
					return;
				}
				scheduleProgress(id);
			}
		};
		handler.postDelayed(progressTask, PROGRESS_INTERVAL);
	}

	/**
	 * Reports onError once for the sound of this session; no stop follows.
	 */
	private void fail(final int id, final int what) {
		if (id != session) {
			return;
		}
		final Object tag = currentTag;
		final OnPlayListener l = listener;
		session++;
		releasePlayer();
		// Posted, so that a failure found inside play() reaches the caller after play() returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (l != null) {
					l.onError(what, tag);
				}
			}
		});
	}

	private void releasePlayer() {
		prepared = false;
		paused = false;
		if (player != null) {
			MediaPlayer mp = player;
			player = null;
			try {
				mp.reset();
			} catch (Exception e) {
				// already released
			}
			try {
				mp.release();
			} catch (Exception e) {
				// already released
			}
		}
	}
}
