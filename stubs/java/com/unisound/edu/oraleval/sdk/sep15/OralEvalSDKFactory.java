package com.unisound.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the unserved Unisound oral evaluation SDK: only the members this app calls. It sets
 * up the offline evaluation and starts evaluation sessions.
 * <p>
 * The stand-in has no speech model. A session scores the recording it is handed (16-bit PCM in a
 * RIFF/WAVE file) against the words of the reference text, from the recording alone: the voiced
 * stretch of the recording (20 ms frames clearly above its noise floor) is shared out among the
 * words in proportion to their expected reading time, and each word gets 0 to 10 from how much of
 * its share is voiced, how loud it is and how well the whole reading length fits the text. An
 * empty or silent recording scores 0.
 */
public final class OralEvalSDKFactory {

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}'\u2019]+");
	private static final Pattern CHUNK = Pattern.compile("[^aeiouyAEIOUY]*[aeiouyAEIOUY]+");

	/** Frames per second (20 ms frames). */
	private static final int FRAMES_PER_SECOND = 50;

	/** Lowest RMS of a voiced frame, whatever the noise floor (about -40 dB of full scale). */
	private static final double MIN_VOICE_RMS = 200;

	private OralEvalSDKFactory() {
	}

	/**
	 * Frees what an earlier offline setup holds. The stand-in holds nothing.
	 */
	public static void cleanupOfflineSDK(Context context) {
	}

	/**
	 * Sets up the offline evaluation with its resources under resourceDir. The stand-in needs no
	 * resources, so any directory will do.
	 */
	public static IOralEvalSDK.OfflineSDKError initOfflineSDK(Context context, String resourceDir) {
		return resourceDir == null ? IOralEvalSDK.OfflineSDKError.NO_RESOURCE_DIR
				: IOralEvalSDK.OfflineSDKError.NOERROR;
	}

	/**
	 * Scores the recording of config against its text. The callback follows on the calling
	 * thread's looper (the main looper when the thread has none), unless the session is cancelled
	 * first. The result JSON is {"score":0..100,"sample":text,"words":[{"text","score":0..10,
	 * "type":2,"subwords":[{"subtext","score"}]}]}, the words in the order of the text.
	 */
	public static IOralEvalSDK start(Context context, StartConfig config, final IOralEvalSDK.ICallback callback) {
		final Session session = new Session();
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		String result = null;
		SDKError error = null;
		try {
			Pcm pcm = readWav(new File(config.audioPath));
			result = score(config.text, pcm).toString();
		} catch (IOException e) {
			error = new SDKError(SDKError.AUDIO_UNREADABLE, e.getMessage());
		} catch (JSONException e) {
			error = new SDKError(SDKError.AUDIO_UNREADABLE, e.getMessage());
		}
		final String json = result;
		final SDKError err = error;
		new Handler(looper).post(new Runnable() {
			@Override
			public void run() {
				if (session.cancelled) {
					return;
				}
				if (err != null) {
					callback.onError(session, err, IOralEvalSDK.OfflineSDKError.NOERROR);
				} else {
					callback.onResult(session, json);
				}
			}
		});
		return session;
	}

	/**
	 * What one session evaluates.
	 */
	public static class StartConfig {
		private final String text;
		private final String audioPath;
		private String uid;

		/**
		 * @param text      the reference text
		 * @param audioPath the recording
		 */
		public StartConfig(String text, String audioPath) {
			this.text = text == null ? "" : text;
			this.audioPath = audioPath;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}
	}

	private static class Session implements IOralEvalSDK {
		volatile boolean cancelled;

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	private static class Pcm {
		short[] samples;
		int sampleRate;
	}

	private static Pcm readWav(File file) throws IOException {
		if (file == null || !file.isFile()) {
			throw new IOException("no recording at " + file);
		}
		byte[] data = readAll(file);
		Pcm pcm = new Pcm();
		pcm.sampleRate = 16000;
		int channels = 1;
		int start = 0;
		int length = data.length;
		if (data.length >= 12 && "RIFF".equals(new String(data, 0, 4, "US-ASCII"))
				&& "WAVE".equals(new String(data, 8, 4, "US-ASCII"))) {
			int pos = 12;
			start = -1;
			while (pos + 8 <= data.length) {
				String id = new String(data, pos, 4, "US-ASCII");
				int size = readInt(data, pos + 4);
				int body = pos + 8;
				if ("fmt ".equals(id) && body + 16 <= data.length) {
					channels = Math.max(1, readShort(data, body + 2));
					pcm.sampleRate = Math.max(1, readInt(data, body + 4));
					if (readShort(data, body + 14) != 16) {
						throw new IOException("only 16-bit PCM is read");
					}
				} else if ("data".equals(id)) {
					start = body;
					length = Math.max(0, Math.min(size, data.length - body));
					break;
				}
				pos = body + Math.max(0, size) + (size & 1);
			}
			if (start < 0) {
				throw new IOException("no audio data in " + file);
			}
		} else if (data.length > 0) {
			throw new IOException("not a WAVE file: " + file);
		}
		int frames = length / (2 * channels);
		pcm.samples = new short[frames];
		for (int i = 0; i < frames; i++) {
			int sum = 0;
			for (int c = 0; c < channels; c++) {
				int off = start + (i * channels + c) * 2;
				sum += (short) ((data[off] & 0xff) | (data[off + 1] << 8));
			}
			pcm.samples[i] = (short) (sum / channels);
		}
		return pcm;
	}

	private static byte[] readAll(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int readInt(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	private static int readShort(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	private static JSONObject score(String text, Pcm pcm) throws JSONException {
		List<String> words = new ArrayList<String>();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			words.add(m.group());
		}

		int frameLen = Math.max(1, pcm.sampleRate / FRAMES_PER_SECOND);
		int frameCount = pcm.samples.length / frameLen;
		double[] rms = new double[frameCount];
		for (int f = 0; f < frameCount; f++) {
			double sum = 0;
			for (int i = f * frameLen; i < (f + 1) * frameLen; i++) {
				sum += (double) pcm.samples[i] * pcm.samples[i];
			}
			rms[f] = Math.sqrt(sum / frameLen);
		}
		double threshold = MIN_VOICE_RMS;
		if (frameCount > 0) {
			double[] sorted = rms.clone();
			Arrays.sort(sorted);
			// Three times the noise floor, but no more than a quarter of the loud frames, so that a
			// reading without pauses still counts as voiced.
			threshold = Math.max(MIN_VOICE_RMS, Math.min(3 * sorted[frameCount / 10], sorted[frameCount * 9 / 10] / 4));
		}
		boolean[] voiced = new boolean[frameCount];
		int first = -1;
		int last = -1;
		for (int f = 0; f < frameCount; f++) {
			voiced[f] = rms[f] > threshold;
			if (voiced[f]) {
				if (first < 0) {
					first = f;
				}
				last = f;
			}
		}

		// Expected reading time of each word: 150 ms plus 60 ms a letter.
		double[] expected = new double[words.size()];
		double expectedTotal = 0;
		for (int i = 0; i < words.size(); i++) {
			expected[i] = 0.15 + 0.06 * words.get(i).length();
			expectedTotal += expected[i];
		}
		double timing = 0;
		if (first >= 0 && expectedTotal > 0) {
			double spoken = (last - first + 1) / (double) FRAMES_PER_SECOND;
			double fit = Math.min(spoken / expectedTotal, expectedTotal / spoken);
			timing = clamp((fit - 0.25) / 0.55);
		}

		JSONArray wordsJson = new JSONArray();
		double total = 0;
		double position = first;
		int span = first < 0 ? 0 : last - first + 1;
		for (int i = 0; i < words.size(); i++) {
			String word = words.get(i);
			double share = expectedTotal > 0 ? span * expected[i] / expectedTotal : 0;
			int from = (int) Math.round(position);
			int to = (int) Math.round(position + share);
			position += share;
			double wordScore = first < 0 ? 0 : segmentScore(rms, voiced, from, to, timing);

			JSONArray subwords = new JSONArray();
			List<String> chunks = chunks(word);
			double subPosition = from;
			for (String chunk : chunks) {
				double subShare = (to - from) * chunk.length() / (double) word.length();
				int subFrom = (int) Math.round(subPosition);
				int subTo = (int) Math.round(subPosition + subShare);
				subPosition += subShare;
				double subScore = first < 0 ? 0 : segmentScore(rms, voiced, subFrom, subTo, timing);
				JSONObject sub = new JSONObject();
				sub.put("subtext", chunk);
				sub.put("score", round(subScore));
				subwords.put(sub);
			}

			JSONObject w = new JSONObject();
			w.put("text", word);
			w.put("score", round(wordScore));
			w.put("type", 2);
			w.put("subwords", subwords);
			wordsJson.put(w);
			total += round(wordScore);
		}

		JSONObject result = new JSONObject();
		result.put("score", words.isEmpty() ? 0 : round(total * 10 / words.size()));
		result.put("sample", text);
		result.put("words", wordsJson);
		return result;
	}

	/**
	 * 0 to 10 for the frames [from, to): half from the voiced share, 0.3 from the loudness of the
	 * voiced frames (45 dB gives nothing, 70 dB and more the full part), 0.2 from the timing fit.
	 */
	private static double segmentScore(double[] rms, boolean[] voiced, int from, int to, double timing) {
		from = Math.max(0, from);
		to = Math.min(rms.length, Math.max(to, from + 1));
		int voicedCount = 0;
		double db = 0;
		for (int f = from; f < to; f++) {
			if (voiced[f]) {
				voicedCount++;
				db += 20 * Math.log10(Math.max(1, rms[f]));
			}
		}
		if (to <= from) {
			return 0;
		}
		double voicedShare = voicedCount / (double) (to - from);
		double loudness = voicedCount == 0 ? 0 : clamp((db / voicedCount - 45) / 25);
		return 10 * (0.5 * voicedShare + 0.3 * loudness + 0.2 * timing);
	}

	/**
	 * Splits a word into letter groups that each end with their vowels; trailing consonants join
	 * the last group. The groups, joined, give the word.
	 */
	private static List<String> chunks(String word) {
		List<String> list = new ArrayList<String>();
		Matcher m = CHUNK.matcher(word);
		int end = 0;
		while (m.find()) {
			if (m.start() != end) {
				break;
			}
			list.add(m.group());
			end = m.end();
		}
		if (end < word.length()) {
			if (list.isEmpty()) {
				list.add(word.substring(end));
			} else {
				int lastIndex = list.size() - 1;
				list.set(lastIndex, list.get(lastIndex) + word.substring(end));
			}
		}
		return list;
	}

	private static double clamp(double v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}

	private static double round(double v) {
		return Math.round(v * 10) / 10.0;
	}
}
