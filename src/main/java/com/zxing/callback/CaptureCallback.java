package com.zxing.callback;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.zxing.view.ViewfinderView;

/**
 * The screen that hosts the scanner: it owns the viewfinder and the handler of the decode loop,
 * and receives the decoded results.
 */
public interface CaptureCallback {

	ViewfinderView getViewfinderView();

	Handler getHandler();

	void drawViewfinder();

	/**
	 * @param result  decoded content
	 * @param barcode greyscale image of the decoded area, may be null
	 */
	void handleDecode(Result result, Bitmap barcode);
}
