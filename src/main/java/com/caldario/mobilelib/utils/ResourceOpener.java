package com.caldario.mobilelib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Opens a local or remote file. Audio, video and documents go to a viewer app chosen by MIME type;
 * anything else (images, and cache files that have no extension) opens in the app's image browser.
 */
public class ResourceOpener {

    public static void openFile(Activity activity, int goBackId, String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType != null && !mimeType.startsWith("image/")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
            intent.setDataAndType(uri, mimeType);
            // BaseActivity starts only intents that carry INTENT_FLAG_SOURCE
            intent.putExtra("INTENT_FLAG_SOURCE", true);
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                ToastUtil.INSTANCE.toastCenterError("没有可以打开该文件的应用");
                return;
            }
        }
        ArrayList<String> images = new ArrayList<String>();
        images.add(path);
        JumpManager.openImageBrowser(activity, goBackId, images, 0);
    }
}
