/*
 * Collects file helpers used for downloads and sharing. It maps a download URL to a flat file name
 * under the package cache directory, copies assets, deletes files and directory trees, downscales
 * images into JPEG files, and writes the application icon out as PNG for sharing. The many path
 * and share getters are aliases over buildSavePath and saveShareIcon. copyAsset and saveShareIcon
 * report failure through their return value (false or "") after printing the stack trace, while
 * compressImage throws IOException.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 分享图片、资源包保存路径和文件拷贝
 */
public class ShareImageUtil {

    /**
     * 下载包保存目录
     */
    private static String getPackageSaveDir() {
        // Only the path is built here; buildSavePath does not create this directory.
        return EpaperPathUtils.getPackageCachePath() + File.separator + "packages";
    }

    /**
     * url路径（去掉协议、主机和参数）中的 / 换成 _ 作为文件名，不同目录下的同名文件不会冲突
     */
    private static String urlFileName(String url) {
        // A null or empty URL gives "", so buildSavePath then returns the directory path followed
        // by a bare separator.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String name = url;
        // The query string is cut first, so a '/' or "://" inside a parameter cannot change the
        // name.
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        int scheme = name.indexOf("://");
        if (scheme != -1) {
            int pathStart = name.indexOf('/', scheme + 3);
            name = pathStart == -1 ? "" : name.substring(pathStart + 1);
        }
        // Text without "://" is kept whole, so a relative "a/b.zip" maps to "a_b.zip".
        return name.replace('/', '_');
    }

    /**
     * 资源包的本地保存路径
     */
    public static String buildSavePath(String url) {
        return getPackageSaveDir() + File.separator + urlFileName(url);
    }

    public static String getFileName(String url) {
        return buildSavePath(url);
    }

    public static String getSavePath(String url) {
        return buildSavePath(url);
    }

    public static String getSavePathForUrl(String url) {
        return buildSavePath(url);
    }

    public static String toSavePath(String url) {
        return buildSavePath(url);
    }

    public static String getLocalPath(String url) {
        return buildSavePath(url);
    }

    /**
     * 已下载章节的标识
     */
    public static String buildKey(String bookId, String chapterId) {
        // Example: book "12" and chapter "3" give "12_3".
        return bookId + "_" + chapterId;
    }

    /**
     * 拷贝assets中的文件，成功返回true
     */
    public static boolean copyAsset(Context context, String assetName, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            // Parents are created before FileOutputStream opens the target, because opening fails
            // when the directory is missing. The mkdirs result is not checked, so a failure shows
            // up as the IOException below.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // true is returned only after every byte is written and flushed. The finally block
            // still closes both streams, the input first.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static boolean fetchAsset(Context context, String assetName, File target) {
        return copyAsset(context, assetName, target);
    }

    /**
     * Close errors are printed and swallowed, so cleanup never replaces the caller's own result or
     * exception.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除目录及其中所有文件
     */
    public static void deleteDir(File dir) {
        // A null or non-existent directory is a no-op.
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles returns null for a plain file or on an I/O error. Only dir.delete() runs then,
        // which also removes a plain file.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied first because File.delete only removes empty
                    // directories.
                    deleteDir(file);
                } else {
                    file.delete();
                }
            }
        }
        // Delete results are ignored, so a file that can't be removed leaves its parents in place
        // without any error.
        dir.delete();
    }

    public static void deleteFile(File file) {
        // Directories go through the recursive delete, and a null or missing file is ignored.
        if (file != null && file.isDirectory()) {
            deleteDir(file);
        } else if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 压缩图片：长边不超过1280，按quality保存为JPEG，返回保存路径
     */
    public static String compressImage(String srcPath, String targetPath, int quality) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the bounds, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // The sample size doubles until the long side fits. For a 4000 px side, 4000/2 = 2000 is
        // still too big and 4000/4 = 1000 fits, so the sample is 4. Because it steps in powers of
        // two, the result can end up well under 1280.
        while (longSide / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        // An unreadable or non-image source stops here with IOException, before any target file or
        // folder is touched.
        if (bitmap == null) {
            throw new IOException("decode failed: " + srcPath);
        }
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            // quality goes straight to Bitmap.compress, which expects 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            closeQuietly(out);
            // The bitmap is recycled in finally, so its pixels are freed even if compress throws.
            bitmap.recycle();
        }
        return targetPath;
    }

    /**
     * 分享用的图片：把应用图标保存成文件，返回路径（失败返回""）
     */
    private static String saveShareIcon(Context context, String name) {
        // The file acts as a cache by name: once it exists, later calls return it without
        // redrawing the icon.
        File file = new File(EpaperPathUtils.getImageDir(), name);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager());
        // Icons that aren't BitmapDrawable, such as adaptive or vector icons, give "" here.
        if (!(drawable instanceof BitmapDrawable)) {
            return "";
        }
        OutputStream out = null;
        try {
            // Unlike copyAsset, this method does not create the parent directory. If it is
            // missing, the open throws and the method returns "".
            out = new FileOutputStream(file);
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Each share getter writes the same app icon under its own file name, so the files differ only
     * in name.
     */
    public static String getShareImagePath(Context context) {
        return saveShareIcon(context, "share_result.png");
    }

    public static String getLocalImagePath(Context context) {
        return getShareImagePath(context);
    }

    public static String getLauncherShareImagePath(Context context) {
        return saveShareIcon(context, "share_launcher.png");
    }

    public static String getRankShareImagePath(Context context) {
        return saveShareIcon(context, "share_rank.png");
    }

    public static String getWordShareImagePath(Context context) {
        return saveShareIcon(context, "share_word.png");
    }

    public static String getOnlineAnswerShareImagePath(Context context) {
        return saveShareIcon(context, "share_online_answer.png");
    }

    public static String getLswShareImagePath(Context context) {
        return saveShareIcon(context, "share_lsw.png");
    }
}
