package com.caldario.libs.audio.recorder;

/**
 * Told every state message of an {@link Mp3Recorder}, with the same "what" code that goes to the
 * recorder's Handler (see the MSG_ constants there). Called on the recording thread.
 */
public interface OnRecorderListener {

	void onRecorderListener(int msgType);
}
