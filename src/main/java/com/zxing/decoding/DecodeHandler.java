/*
 * A Handler on the decode thread's looper. A decode message carries a landscape NV21 frame, which
 * is turned upright, cut to the framing rectangle through CameraManager and read with
 * MultiFormatReader. The outcome goes to the callback's handler as decode_succeeded, with the
 * result and a greyscale bitmap of the cut area, or as decode_failed. A quit message ends the
 * looper.
 */
package com.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caldario.epaper.AppResources;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.callback.CaptureCallback;
import com.zxing.camera.CameraManager;

import java.util.Map;

/**
 * Decodes one preview frame on the decode thread and reports decode_succeeded (with the result
 * and a greyscale image of the framed area) or decode_failed to the scan loop.
 */
final class DecodeHandler extends Handler {

	private final CameraManager cameraManager;
	private final CaptureCallback callback;
	private final MultiFormatReader multiFormatReader;

	DecodeHandler(CameraManager cameraManager, CaptureCallback callback, Map<DecodeHintType, Object> hints) {
		// Binds to the looper of the creating thread, so it must be built on a thread that has
		// called Looper.prepare, as DecodeThread.run does.
		super(Looper.myLooper());
		this.cameraManager = cameraManager;
		this.callback = callback;
		multiFormatReader = new MultiFormatReader();
		// Hints are set once; decodeWithState then reuses them for each frame.
		multiFormatReader.setHints(hints);
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == AppResources.IdRes.decode) {
			// arg1 and arg2 are the frame width and height that CameraManager puts in the message.
			decode((byte[]) message.obj, message.arg1, message.arg2);
		} else if (message.what == AppResources.IdRes.quit) {
			Looper looper = Looper.myLooper();
			if (looper != null) {
				// Ending the loop lets DecodeThread.run return, which is what quitSynchronously's
				// join waits for.
				looper.quit();
			}
		}
	}

	/**
	 * @param data   NV21 frame in the sensor's landscape orientation
	 * @param width  frame width
	 * @param height frame height
	 */
	private void decode(byte[] data, int width, int height) {
		Handler handler = callback.getHandler();
		Result rawResult = null;
		PlanarYUVLuminanceSource source = null;
		// When decoding is off or the frame is empty, rawResult stays null and decode_failed is
		// still sent, so the loop asks for another frame.
		if (cameraManager.isDecodeEnabled() && data != null && width > 0 && height > 0) {
			// The screen is portrait: turn the luminance plane upright before cropping.
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixel (x, y) goes to row x, column height-1-y of an image height wide, a
					// quarter turn clockwise. With width 4 and height 3, pixel (0,0) lands at
					// index 2, the right end of the first row.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			int uprightWidth = height;
			int uprightHeight = width;
			// buildLuminanceSource falls back to the whole frame when the framing rectangle does
			// not fit it.
			source = cameraManager.buildLuminanceSource(rotated, uprightWidth, uprightHeight);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// not found in this frame
			} finally {
				// Resets after both success and failure so no state carries over to the next
				// frame.
				multiFormatReader.reset();
			}
		}
		// Without a handler on the scanning screen the result is dropped and no further frame is
		// requested.
		if (handler == null) {
			return;
		}
		if (rawResult != null) {
			Message message = Message.obtain(handler, AppResources.IdRes.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable(DecodeThread.BARCODE_BITMAP, toBitmap(source));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(handler, AppResources.IdRes.decode_failed).sendToTarget();
		}
	}

	private static Bitmap toBitmap(PlanarYUVLuminanceSource source) {
		int width = source.getWidth();
		int height = source.getHeight();
		// The cropped luminance, row by row, width*height bytes.
		byte[] luminances = source.getMatrix();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int grey = luminances[i] & 0xff;
			// Multiplying by 0x010101 copies the byte into red, green and blue, so grey 0x80
			// becomes opaque 0xFF808080.
			pixels[i] = 0xFF000000 | (grey * 0x00010101);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
