package com.caldario.libs.audio.play;

/**
 * Callbacks of {@link AudioPlayer}, always delivered on the main thread. The tag is the object
 * given to play(); play(String) uses the URL itself as the tag.
 * <p>
 * Order for one play(): onPlayStart, onReadPlayer (once, when the media is prepared, with its
 * duration in ms), onPlaying (repeatedly while playing), then stop on completion. A failure gives
 * onError only, without stop. An explicit {@link AudioPlayer#stop()} gives no callback.
 */
public interface OnPlayListener {

	/** Playback of the tagged media is about to start. */
	void onPlayStart(Object tag);

	/** The media is prepared; duration is its length in ms (0 or less when unknown). */
	void onReadPlayer(long duration, Object tag);

	/** Progress while playing: the media length and the current position, both in ms. */
	void onPlaying(long duration, long current);

	/** Buffering progress of a streamed media: percent buffered and 100. */
	void onBuffer(Object tag, long buffered, long total);

	/** The tagged media has played to its end. */
	void stop(Object tag);

	/** The tagged media could not be played; errorCode is the MediaPlayer "what" or -1. */
	void onError(int errorCode, Object tag);
}
