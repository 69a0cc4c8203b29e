/*
 * Process-wide singleton that uploads a local file with an HTTP PUT through TaskExecutor. The
 * target URL is built from the server host, the current user id and the file name. Progress,
 * success and failure are posted to the main looper and delivered to a snapshot of the registered
 * listeners. Every listener hears every upload, told apart by the caller's tag. On success the URL
 * that was written to is handed back as the file's address. The alias methods all lead to
 * addListener, removeListener, getUploadUrl or upload.
 */
package com.caldario.epaper.util;

import android.os.Handler;
import android.os.Looper;

import com.caldario.epaper.application.EApplication;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.utils.ApiConfig;
import com.caldario.mobilelib.utils.TaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音、图片等文件上传到文件存储（HTTP PUT 到文件的下载地址），结果通知所有监听者
 */
public class UploadManager {

    /**
     * 文件不存在
     */
    public static final int ERROR_FILE_NOT_FOUND = -104;

    /**
     * 上传失败（网络或服务器错误）
     */
    public static final int ERROR_UPLOAD = -101;

    /**
     * Callbacks run on the main thread. Each registered listener receives every upload's events,
     * so it has to filter by tag.
     */
    public interface UploadListener {
        void onProgress(Object tag, long current, long total);

        void onSuccess(Object tag, String url);

        void onFailure(Object tag, int errorCode);
    }

    private static UploadManager instance;

    /**
     * Guarded by its own lock. Notifications iterate over a copy, so a listener may add or remove
     * listeners inside a callback.
     */
    private final List<UploadListener> listeners = new ArrayList<UploadListener>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UploadManager() {
    }

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    public void addListener(UploadListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each listener gets one call per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void addUploadListener(UploadListener listener) {
        addListener(listener);
    }

    public void registerListener(UploadListener listener) {
        addListener(listener);
    }

    public void removeListener(UploadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void removeUploadListener(UploadListener listener) {
        removeListener(listener);
    }

    /**
     * 文件上传后的地址：存储地址/work/用户id/文件名
     */
    public String getUploadUrl(String path) {
        // With no application instance or no logged-in user, the id falls back to 0.
        UserInfoBase user = EApplication.getInstance() == null ? null : EApplication.getInstance().getUserInfo();
        long userId = user == null ? 0 : user.getUserId();
        // Only the file name is kept, so two local files with the same name for one user map to
        // the same URL. Example: user 42 and "/sdcard/rec/a.mp3" give HOST +
        // "/v1/files/work/42/a.mp3".
        return ApiConfig.HOST + "/v1/files/work/" + userId + "/" + new File(path).getName();
    }

    public String getPhotoUrl(String path) {
        return getUploadUrl(path);
    }

    /**
     * 上传本地文件，tag 原样交给监听者
     */
    public void upload(final String path, final Object tag) {
        // The URL is fixed on the calling thread, so it uses the user logged in at call time, not
        // when the task runs.
        final String url = getUploadUrl(path);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                doUpload(path, url, tag);
            }
        }, 5);
    }

    public void uploadFile(String path, Object tag) {
        upload(path, tag);
    }

    public void uploadPhoto(String path, Object tag) {
        upload(path, tag);
    }

    /**
     * The resume variants start a fresh upload from byte 0, since no partial state is kept
     * anywhere.
     */
    public void resumeUpload(String path, Object tag) {
        upload(path, tag);
    }

    public void resumePhoto(String path, Object tag) {
        upload(path, tag);
    }

    private void doUpload(String path, String url, Object tag) {
        File file = new File(path);
        // A missing path or a directory fails with ERROR_FILE_NOT_FOUND before any connection is
        // opened.
        if (!file.isFile()) {
            notifyFailure(tag, ERROR_FILE_NOT_FOUND);
            return;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            long total = file.length();
            // Fixed-length streaming sends Content-Length up front instead of buffering the whole
            // body, so the bytes written must match file.length().
            connection.setFixedLengthStreamingMode((int) total);
            in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            long written = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                written += len;
                // A progress event is posted for each read chunk of up to 8 KB. For example, a 100
                // KB file (102400 bytes) posts 13.
                notifyProgress(tag, written, total);
            }
            // The body stream is closed before getResponseCode, which then reads the server's
            // reply.
            out.close();
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                notifySuccess(tag, url);
            } else {
                CWLog.e("UploadManager", "upload " + path + " failed: HTTP " + code);
                // A non-2xx status is passed on as the error code itself, for example 403, so it
                // never collides with the negative constants.
                notifyFailure(tag, code);
            }
        } catch (IOException e) {
            CWLog.e("UploadManager", "upload " + path + " failed: " + e);
            // Any I/O failure, including the 15 s connect and 30 s read timeouts, maps to
            // ERROR_UPLOAD.
            notifyFailure(tag, ERROR_UPLOAD);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<UploadListener> copyListeners() {
        synchronized (listeners) {
            // The copy is taken under the lock so that callbacks run without holding it.
            return new ArrayList<UploadListener>(listeners);
        }
    }

    private void notifyProgress(final Object tag, final long current, final long total) {
        // Each event is its own post to the main looper, so listeners see events in the order the
        // worker posted them, with progress before the final result.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UploadListener listener : copyListeners()) {
                    listener.onProgress(tag, current, total);
                }
            }
        });
    }

    private void notifySuccess(final Object tag, final String url) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UploadListener listener : copyListeners()) {
                    listener.onSuccess(tag, url);
                }
            }
        });
    }

    private void notifyFailure(final Object tag, final int errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UploadListener listener : copyListeners()) {
                    listener.onFailure(tag, errorCode);
                }
            }
        });
    }
}
