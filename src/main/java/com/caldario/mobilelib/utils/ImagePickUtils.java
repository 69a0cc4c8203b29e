package com.caldario.mobilelib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picking images through the system camera, gallery and crop screens. Results come back to the
 * activity's onActivityResult under requestCode.
 */
public class ImagePickUtils {

    /**
     * Takes a photo with the system camera into file.
     */
    public static void startCamera(Activity activity, File file, int requestCode) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // BaseActivity starts only intents that carry INTENT_FLAG_SOURCE
        intent.putExtra("INTENT_FLAG_SOURCE", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Picks one image from the gallery; the result's data is its Uri.
     */
    public static void startAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // BaseActivity starts only intents that carry INTENT_FLAG_SOURCE
        intent.putExtra("INTENT_FLAG_SOURCE", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Crops the image at uri into outputUri at outputX x outputY pixels; square keeps a 1:1 frame.
     */
    public static void startPhotoZoom(Activity activity, Uri uri, Uri outputUri, int requestCode,
                                      boolean square, int outputX, int outputY) {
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
        // BaseActivity starts only intents that carry INTENT_FLAG_SOURCE
        intent.putExtra("INTENT_FLAG_SOURCE", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
