/*
 * Runs one evaluation attempt at a time on the main thread. begin() drops any running attempt and
 * makes a fresh Mp3Recorder whose messages become listener calls; the recorder's stop message then
 * triggers evaluate(), and the SDK's JSON answer is parsed into an EvaluateResult. An attempt
 * counter shared by every step lets cancel() or a new start silence the callbacks of the attempt
 * before.
 */
package com.caldario.libs.oralevaluate.yunzhisheng;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.caldario.libs.audio.recorder.Mp3Recorder;
import com.caldario.libs.oralevaluate.IEvaluateEngine;
import com.caldario.libs.oralevaluate.OnEvaluateListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.SubWord;
import com.caldario.libs.oralevaluate.bean.Word;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Oral evaluation with the Unisound (Yunzhisheng) SDK. The engine records the microphone into the
 * record path with an {@link Mp3Recorder}; when stop() has ended the recording it hands the file
 * and the text to the SDK and reports the scores with onStop(0, result). Every callback comes on
 * the main thread.
 */
public class YZSEngine implements IEvaluateEngine {

	private static final String TAG = "YZSEngine";

	/**
	 * The recording is 16 kHz, 16-bit mono, so the file grows by 32000 bytes per second of audio.
	 */
	private static final int SAMPLE_RATE = 16000;

	/** Error code for a microphone that cannot be opened or read. */
	public static final int ERROR_RECORD = 7;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnEvaluateListener listener;
	private String text;
	private String recordPath;
	private String uid;

	private Mp3Recorder recorder;
	/**
	 * The SDK evaluation in progress, set by evaluate() and cleared by its callbacks or by
	 * cancel().
	 */
	private IOralEvalSDK session;
	/** Raised by every start and cancel, so that messages of an earlier attempt are dropped. */
	private int attempt;
	/**
	 * recording is true from begin() until the recorder reports stop or failure. stopping is true
	 * from stop() until the SDK answers or recording fails, so stop() acts at most once per
	 * attempt.
	 */
	private boolean recording;
	private boolean stopping;

	public YZSEngine(Context context) {
		// Keeps the application context when there is one, so an Activity passed in is not held by
		// the engine.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	public void setEvaluateListener(final OnEvaluateListener listener) {
		this.listener = listener;
		// onInit(0) is posted, and skipped if the listener was replaced or cleared before the post
		// runs.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (YZSEngine.this.listener == listener && listener != null) {
					listener.onInit(0);
				}
			}
		});
	}

	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void setRecordPath(String path) {
		this.recordPath = path;
	}

	@Override
	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public void start() {
		begin();
	}

	/**
	 * The same as start(): the recording always lasts until stop().
	 */
	@Override
	public void startWithD() {
		begin();
	}

	@Override
	public void stop() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// After the recorder's stop message, recording is false, so a stop() during the
				// SDK evaluation does nothing.
				if (recording && !stopping) {
					stopping = true;
					recorder.stop();
				}
			}
		});
	}

	@Override
	public void cancel() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Raising attempt first makes the handlers of the dropped recorder and SDK session
				// ignore whatever they still deliver.
				attempt++;
				if (recorder != null) {
					recorder.stop();
					recorder = null;
				}
				if (session != null) {
					session.cancel();
					session = null;
				}
				recording = false;
				stopping = false;
			}
		});
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	private void begin() {
		// Path and text are read now, on the caller's thread, so setText or setRecordPath after
		// start() affect only the next attempt.
		final String path = recordPath;
		final String reference = text;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A running attempt is dropped first.
				cancel();
				// cancel() ran inline because this is the main thread, so attempt is already
				// raised and id belongs to the new attempt alone.
				final int id = attempt;
				recording = true;
				stopping = false;
				recorder = new Mp3Recorder(path, SAMPLE_RATE, new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						if (id != attempt) {
							return;
						}
						onRecorderMessage(msg, path, reference);
					}
				});
				if (listener != null) {
					listener.onStart();
				}
				recorder.start();
			}
		});
	}

	private void onRecorderMessage(Message msg, String path, String reference) {
		switch (msg.what) {
		case Mp3Recorder.MSG_REC_STARTED:
			if (listener != null) {
				listener.onStartOralEval();
			}
			break;
		case Mp3Recorder.MSG_DB:
			if (listener != null && msg.getData() != null) {
				// The double loudness is truncated, e.g. 63.7 becomes 63.
				listener.onVolume((int) msg.getData().getDouble("db"));
			}
			break;
		case Mp3Recorder.MSG_REC_STOPPED:
			// stopping stays true here until the SDK callback arrives.
			recording = false;
			recorder = null;
			evaluate(path, reference);
			break;
		case Mp3Recorder.MSG_ERROR_REC_START:
		// Both recording failures, including a microphone that fails to open, are reported as
		// ERROR_RECORD.
		case Mp3Recorder.MSG_ERROR_AUDIO_RECORD:
			Log.e(TAG, "recording failed: " + msg.what);
			recording = false;
			stopping = false;
			recorder = null;
			if (listener != null) {
				listener.onError(ERROR_RECORD);
			}
			break;
		default:
			break;
		}
	}

	private void evaluate(String path, final String reference) {
		// The id ties the SDK callbacks to this attempt; a cancel() or new start before the answer
		// makes them return without touching state.
		final int id = attempt;
		OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(reference, path);
		config.setUid(uid);
		session = OralEvalSDKFactory.start(context, config, new IOralEvalSDK.ICallback() {
			@Override
			public void onResult(IOralEvalSDK sdk, String result) {
				if (id != attempt) {
					return;
				}
				session = null;
				stopping = false;
				EvaluateResult er;
				try {
					// A result that is not a JSON object, or whose word entries are not objects,
					// is reported as onError(-1) instead of onStop.
					er = parse(result, reference);
				} catch (JSONException e) {
					Log.e(TAG, "bad result: " + e);
					if (listener != null) {
						listener.onError(-1);
					}
					return;
				}
				if (listener != null) {
					listener.onStop(0, er);
				}
			}

			@Override
			public void onError(IOralEvalSDK sdk, SDKError error, IOralEvalSDK.OfflineSDKError offlineError) {
				if (id != attempt) {
					return;
				}
				session = null;
				stopping = false;
				Log.e(TAG, "evaluation failed: " + error);
				if (listener != null) {
					listener.onError(sdk, error, offlineError);
					listener.onError(error.getCode());
				}
			}
		});
	}

	/**
	 * Missing fields get defaults: no score gives 0, no sample gives the reference text, a word
	 * without a type becomes TYPE_WORD, and no words array gives an empty list. For example,
	 * {"score":80} gives score 80, the reference as sample, and no words.
	 */
	private static EvaluateResult parse(String json, String reference) throws JSONException {
		JSONObject o = new JSONObject(json);
		EvaluateResult result = new EvaluateResult();
		result.setScore((float) o.optDouble("score", 0));
		result.setSample(o.optString("sample", reference));
		List<Word> words = new ArrayList<Word>();
		JSONArray array = o.optJSONArray("words");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject w = array.getJSONObject(i);
			Word word = new Word();
			word.setText(w.optString("text"));
			word.setScore((float) w.optDouble("score", 0));
			word.setType(w.optInt("type", Word.TYPE_WORD));
			List<SubWord> subwords = new ArrayList<SubWord>();
			JSONArray subs = w.optJSONArray("subwords");
			for (int j = 0; subs != null && j < subs.length(); j++) {
				JSONObject s = subs.getJSONObject(j);
				subwords.add(new SubWord(s.optString("subtext"), (float) s.optDouble("score", 0)));
			}
			word.setSubwords(subwords);
			words.add(word);
		}
		result.setWords(words);
		return result;
	}
}
