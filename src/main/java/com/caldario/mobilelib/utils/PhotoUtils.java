package com.caldario.mobilelib.utils;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Camera, gallery and crop screens of the system, started from a fragment; results come back to
 * the fragment's onActivityResult under requestCode.
 */
public class PhotoUtils {

	public static void openCamera(Fragment fragment, File file, int requestCode) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("INTENT_FLAG_SOURCE", true);
		fragment.startActivityForResult(intent, requestCode);
	}

	public static void openAlbum(Fragment fragment, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.putExtra("INTENT_FLAG_SOURCE", true);
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Crops the image at uri into outputUri at outputX x outputY pixels; square keeps a 1:1 frame.
	 */
	public static void cropImage(Fragment fragment, Uri uri, Uri outputUri, int requestCode, boolean square,
			int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		if (square) {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("INTENT_FLAG_SOURCE", true);
		fragment.startActivityForResult(intent, requestCode);
	}
}
