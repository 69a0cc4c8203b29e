package com.caldario.mobilelib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Runs an app command from a screen: {@link #CMD_CAMERA} takes a photo, {@link #CMD_ALBUM} picks
 * an image from the gallery. The result comes back to the activity's onActivityResult with the
 * command as request code. The camera's result names no file: the photo is at {@link #getCameraPath()}.
 */
public class AppCmdNewUtil {

	public static final int CMD_CAMERA = 1;
	public static final int CMD_ALBUM = 2;

	/** The file that the last {@link #CMD_CAMERA} asked the camera to write its photo to. */
	private static String cameraPath;

	public static String getCameraPath() {
		return cameraPath;
	}

	public static void jump(Activity activity, int cmd) {
		jumpWithBackText(activity, -1, cmd);
	}

	/**
	 * @param goBackId back text for a screen of this app (-1: none)
	 */
	public static void jumpWithBackText(Activity activity, int goBackId, int cmd) {
		Intent intent;
		if (cmd == CMD_CAMERA) {
			File dir = new File(AppDirs.getBaseDir(), "images");
			dir.mkdirs();
			File photo = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
			cameraPath = photo.getAbsolutePath();
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		} else if (cmd == CMD_ALBUM) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		} else {
			return;
		}
		intent.putExtra("INTENT_FLAG_SOURCE", true);
		intent.putExtra("GO_BACK_ID", goBackId);
		activity.startActivityForResult(intent, cmd);
	}
}
