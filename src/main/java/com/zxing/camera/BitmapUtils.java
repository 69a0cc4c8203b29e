package com.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmap helpers for camera pictures.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Decodes a JPEG picture and turns it by the given angle, e.g. 90 for a landscape camera frame
	 * shown in portrait.
	 *
	 * @return the upright bitmap, or null when the data cannot be decoded
	 */
	public static Bitmap decodeRotated(byte[] jpeg, int degrees) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
