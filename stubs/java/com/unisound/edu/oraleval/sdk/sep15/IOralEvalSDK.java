package com.unisound.edu.oraleval.sdk.sep15;

/**
 * Stand-in for the unserved Unisound oral evaluation SDK: only the members this app calls. An
 * evaluation session, made by {@link OralEvalSDKFactory#start}.
 */
public interface IOralEvalSDK {

	/**
	 * Outcome of setting up the offline evaluation.
	 */
	enum OfflineSDKError {
		NOERROR,
		/** No directory was given for the offline resources. */
		NO_RESOURCE_DIR
	}

	/**
	 * Receives the outcome of a session, on the thread that started it.
	 */
	interface ICallback {

		/** The scores, as JSON (see {@link OralEvalSDKFactory#start}). */
		void onResult(IOralEvalSDK sdk, String result);

		void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlineError);
	}

	/** Drops the session: no callback follows. */
	void cancel();
}
