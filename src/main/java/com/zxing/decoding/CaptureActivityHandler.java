package com.zxing.decoding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.caldario.epaper.AppResources;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zxing.callback.CaptureCallback;
import com.zxing.camera.CameraManager;

import java.util.Vector;

/**
 * Runs the scan loop on the main thread: asks the camera for a frame, lets the decode thread try
 * it, and either hands the result to the screen or asks for the next frame.
 */
public final class CaptureActivityHandler extends Handler {

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureCallback callback;
	private final CameraManager cameraManager;
	private final DecodeThread decodeThread;
	private State state;

	/**
	 * @param decodeFormats formats to look for, null for the default set
	 * @param characterSet  character set of the codes, null to guess
	 */
	public CaptureActivityHandler(Activity activity, Vector<BarcodeFormat> decodeFormats,
								  String characterSet, CaptureCallback callback) {
		this.callback = callback;
		this.cameraManager = CameraManager.getInstance(activity.getApplication());
		decodeThread = new DecodeThread(cameraManager, callback, decodeFormats, characterSet);
		decodeThread.start();
		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		int what = message.what;
		if (what == AppResources.IdRes.auto_focus) {
			// Focusing again when the previous one ends keeps the camera in focus while scanning.
			if (state == State.PREVIEW) {
				cameraManager.requestAutoFocus(this, AppResources.IdRes.auto_focus);
			}
		} else if (what == AppResources.IdRes.restart_preview) {
			restartPreviewAndDecode();
		} else if (what == AppResources.IdRes.decode_succeeded) {
			state = State.SUCCESS;
			Bitmap barcode = message.getData() == null ? null
					: (Bitmap) message.getData().getParcelable(DecodeThread.BARCODE_BITMAP);
			callback.handleDecode((Result) message.obj, barcode);
		} else if (what == AppResources.IdRes.decode_failed) {
			// Nothing found in this frame: try the next one.
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), AppResources.IdRes.decode);
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), AppResources.IdRes.quit);
		quit.sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(AppResources.IdRes.decode_succeeded);
		removeMessages(AppResources.IdRes.decode_failed);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), AppResources.IdRes.decode);
			cameraManager.requestAutoFocus(this, AppResources.IdRes.auto_focus);
			callback.drawViewfinder();
		}
	}
}
