package com.caldario.libs.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone with {@link AudioRecord} (16-bit mono PCM) into the given file, on a
 * thread of its own. The file is a RIFF/WAVE file whatever its name says: the native MP3 encoder
 * of the original build is not part of this program, and the players on Android recognise the
 * format by its content.
 * <p>
 * The Handler given to the constructor receives, in this order: {@link #MSG_REC_STARTED} when
 * recording has begun, {@link #MSG_DB} repeatedly with the loudness in a Bundle under "db" (a
 * double, 20*log10 of the RMS of the 16-bit samples, 0 for silence, about 90 at full scale), and
 * {@link #MSG_REC_STOPPED} once the file is complete after {@link #stop()}. A microphone that
 * cannot be opened gives {@link #MSG_ERROR_REC_START}, a failure while recording
 * {@link #MSG_ERROR_AUDIO_RECORD}; the file is then incomplete and no stop message follows.
 */
public class Mp3Recorder {

	private static final String TAG = "Mp3Recorder";

	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	public static final int MSG_ERROR_REC_START = 4;
	public static final int MSG_ERROR_AUDIO_RECORD = 5;
	public static final int MSG_DB = 9;

	/** Length of audio between two MSG_DB messages, in ms. */
	private static final int DB_INTERVAL_MS = 100;

	/** Longest wait for the last samples after stop(), in ms. */
	private static final int STOP_GRACE_MS = 500;

	private final String filePath;
	private final int sampleRate;
	private final Handler handler;
	private OnRecorderListener recorderListener;

	private volatile boolean recording;
	private volatile long startAt;
	private volatile long stopAt = -1;

	public Mp3Recorder(String filePath, int sampleRate, Handler handler) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
		this.handler = handler;
	}

	public void setOnRecorderListener(OnRecorderListener listener) {
		this.recorderListener = listener;
	}

	public boolean isRecording() {
		return recording;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Starts recording; does nothing while already recording.
	 */
	public synchronized void start() {
		if (recording) {
			return;
		}
		recording = true;
		startAt = SystemClock.uptimeMillis();
		stopAt = -1;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, "Mp3Recorder");
		thread.start();
	}

	/**
	 * Ends recording; the samples up to this moment are written and then MSG_REC_STOPPED is sent.
	 */
	public synchronized void stop() {
		if (recording && stopAt < 0) {
			stopAt = SystemClock.uptimeMillis();
		}
	}

	private void record() {
		AudioRecord audioRecord = null;
		RandomAccessFile out = null;
		long dataBytes = 0;
		try {
			int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			int bufferBytes = Math.max(minBuffer, sampleRate * 2 / 10);
			try {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new IllegalStateException("AudioRecord not initialized");
				}
				File file = new File(filePath);
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				out = new RandomAccessFile(file, "rw");
				out.setLength(0);
				out.write(new byte[44]);
				audioRecord.startRecording();
			} catch (Exception e) {
				Log.e(TAG, "cannot start recording: " + e);
				recording = false;
				send(MSG_ERROR_REC_START, -1);
				return;
			}
			send(MSG_REC_STARTED, -1);

			long startTime = startAt;
			short[] buffer = new short[sampleRate / 10];
			byte[] bytes = new byte[buffer.length * 2];
			long samples = 0;
			long dbSamples = 0;
			double dbSum = 0;
			int dbStep = sampleRate * DB_INTERVAL_MS / 1000;
			long stopRealDeadline = -1;
			while (true) {
				long end = stopAt;
				long now = SystemClock.uptimeMillis();
				long target = ((end >= 0 ? end : now) - startTime) * sampleRate / 1000;
				if (end >= 0) {
					if (stopRealDeadline < 0) {
						stopRealDeadline = System.currentTimeMillis() + STOP_GRACE_MS;
					}
					if (samples >= target || System.currentTimeMillis() > stopRealDeadline) {
						break;
					}
				}
				// Reads keep pace with the clock, so the file holds as much audio as time went by.
				if (samples >= target) {
					Thread.sleep(10);
					continue;
				}
				int want = (int) Math.min(buffer.length, target - samples);
				int n = audioRecord.read(buffer, 0, want);
				if (n < 0) {
					throw new IOException("read error " + n);
				}
				if (n == 0) {
					Thread.sleep(5);
					continue;
				}
				for (int i = 0; i < n; i++) {
					bytes[i * 2] = (byte) (buffer[i] & 0xff);
					bytes[i * 2 + 1] = (byte) ((buffer[i] >> 8) & 0xff);
					dbSum += (double) buffer[i] * buffer[i];
				}
				out.write(bytes, 0, n * 2);
				dataBytes += n * 2;
				samples += n;
				dbSamples += n;
				if (dbSamples >= dbStep) {
					send(MSG_DB, toDb(dbSum / dbSamples));
					dbSamples = 0;
					dbSum = 0;
				}
			}
			writeWavHeader(out, dataBytes, sampleRate);
			out.close();
			out = null;
			recording = false;
			send(MSG_REC_STOPPED, -1);
		} catch (Exception e) {
			Log.e(TAG, "recording failed: " + e);
			recording = false;
			send(MSG_ERROR_AUDIO_RECORD, -1);
		} finally {
			if (out != null) {
				try {
					writeWavHeader(out, dataBytes, sampleRate);
					out.close();
				} catch (IOException e) {
					// nothing more to save
				}
			}
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (Exception e) {
					// not started
				}
				audioRecord.release();
			}
		}
	}

	/**
	 * Loudness of a mean square of 16-bit samples: 20*log10(rms), at least 0.
	 */
	static double toDb(double meanSquare) {
		double rms = Math.sqrt(meanSquare);
		if (rms < 1) {
			return 0;
		}
		return 20 * Math.log10(rms);
	}

	private void send(int what, double db) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			if (what == MSG_DB) {
				Bundle b = new Bundle();
				b.putDouble("db", db);
				msg.setData(b);
			}
			handler.sendMessage(msg);
		}
		OnRecorderListener l = recorderListener;
		if (l != null) {
			l.onRecorderListener(what);
		}
	}

	/**
	 * Writes the 44-byte RIFF/WAVE header of 16-bit mono PCM at the start of the file.
	 */
	static void writeWavHeader(RandomAccessFile out, long dataBytes, int sampleRate) throws IOException {
		byte[] h = new byte[44];
		putAscii(h, 0, "RIFF");
		putInt(h, 4, (int) (36 + dataBytes));
		putAscii(h, 8, "WAVE");
		putAscii(h, 12, "fmt ");
		putInt(h, 16, 16);
		putShort(h, 20, 1);
		putShort(h, 22, 1);
		putInt(h, 24, sampleRate);
		putInt(h, 28, sampleRate * 2);
		putShort(h, 32, 2);
		putShort(h, 34, 16);
		putAscii(h, 36, "data");
		putInt(h, 40, (int) dataBytes);
		out.seek(0);
		out.write(h);
	}

	private static void putAscii(byte[] b, int off, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
