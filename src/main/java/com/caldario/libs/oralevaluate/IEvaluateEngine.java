package com.caldario.libs.oralevaluate;

/**
 * An oral evaluation engine: records the student reading a reference text into a file and scores
 * the reading. Set the text and record path (and the user id when known), then start(); stop()
 * ends the recording and leads to one onStop with the result, cancel() drops the attempt.
 */
public interface IEvaluateEngine {

	void setEvaluateListener(OnEvaluateListener listener);

	/** The reference text the student reads. */
	void setText(String text);

	/** The file the recording is written to. */
	void setRecordPath(String path);

	void setUid(String uid);

	/** Starts an attempt. */
	void start();

	/** Starts an attempt that waits for stop() (no end by silence). */
	void startWithD();

	/** Ends the recording; the result follows with onStop. Does nothing when idle. */
	void stop();

	/** Drops the running attempt; no onStop follows. */
	void cancel();
}
