package com.unisound.edu.oraleval.sdk.sep15;

/**
 * Stand-in for the unserved Unisound oral evaluation SDK: only the members this app calls. An
 * error of an evaluation session.
 */
public class SDKError {

	/** The recording could not be read. */
	public static final int AUDIO_UNREADABLE = 1;

	private final int code;
	private final String message;

	public SDKError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "SDKError " + code + ": " + message;
	}
}
