package com.caldario.libs.oralevaluate;

import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

/**
 * Callbacks of an {@link IEvaluateEngine}, all on the main thread. One attempt gives, in order:
 * onStart, onStartOralEval, onVolume repeatedly while recording, and after the engine's stop()
 * exactly one onStop(0, result). cancel() ends an attempt with no onStop. A failure gives
 * onError(code) instead of onStop; code 7 means the microphone could not be used.
 */
public interface OnEvaluateListener {

	/** The engine was set up; status 0 means ready. */
	void onInit(int status);

	/** An attempt was started. */
	void onStart();

	/** Recording for the evaluation has begun. */
	void onStartOralEval();

	/** Loudness while recording, 0 to about 90 (see Mp3Recorder's "db"). */
	void onVolume(int volume);

	/** The attempt is over; the recording is in the record path and result holds the scores. */
	void onStop(int code, EvaluateResult result);

	/** The attempt failed; see the class comment for the codes. */
	void onError(int code);

	/** The evaluation SDK reported an error of its own. */
	void onError(IOralEvalSDK sdk, SDKError error, IOralEvalSDK.OfflineSDKError offlineError);
}
