/*
 * The constructor builds the decode hints once: the requested formats, or seven defaults, an
 * optional character set and a callback passing candidate points to the viewfinder. run prepares a
 * Looper, creates the DecodeHandler on this thread, opens the latch and loops until the handler
 * quits it. getHandler blocks callers until that handler exists.
 */
package com.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.zxing.callback.CaptureCallback;
import com.zxing.camera.CameraManager;
import com.zxing.view.ViewfinderView;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, with its own Looper so frames queue up on it.
 */
final class DecodeThread extends Thread {

	/**
	 * Bundle key for the greyscale bitmap, written by DecodeHandler and read by
	 * CaptureActivityHandler.
	 */
	static final String BARCODE_BITMAP = "barcode_bitmap";

	private final CameraManager cameraManager;
	private final CaptureCallback callback;
	private final Map<DecodeHintType, Object> hints;
	/**
	 * Opened once, in run, after the handler is assigned.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	DecodeThread(CameraManager cameraManager, final CaptureCallback callback, Vector<BarcodeFormat> decodeFormats,
				 String characterSet) {
		this.cameraManager = cameraManager;
		this.callback = callback;
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null or empty list gets the default set, so the reader always has formats to try.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
			decodeFormats.add(BarcodeFormat.DATA_MATRIX);
			decodeFormats.add(BarcodeFormat.EAN_13);
			decodeFormats.add(BarcodeFormat.EAN_8);
			decodeFormats.add(BarcodeFormat.UPC_A);
			decodeFormats.add(BarcodeFormat.CODE_128);
			decodeFormats.add(BarcodeFormat.CODE_39);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// The reader calls this on the decode thread while it searches; a missing viewfinder is
		// skipped.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
			@Override
			public void foundPossibleResultPoint(ResultPoint point) {
				ViewfinderView view = callback.getViewfinderView();
				if (view != null) {
					view.addPossibleResultPoint(point);
				}
			}
		});
		setName("DecodeThread");
	}

	Handler getHandler() {
		try {
			// Blocks until run has created the handler. If the wait is interrupted, the handler
			// returned may still be null.
			handlerInitLatch.await();
		} catch (InterruptedException e) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// Created after Looper.prepare so the DecodeHandler binds to this thread's looper.
		handler = new DecodeHandler(cameraManager, callback, hints);
		// Counting down after the assignment lets waiting callers see the handler.
		handlerInitLatch.countDown();
		// Runs until DecodeHandler gets the quit message.
		Looper.loop();
	}
}
