package com.lecloud.sdk.download.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lecloud.sdk.download.info.LeDownloadInfo;
import com.lecloud.sdk.download.observer.LeDownloadObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls.
 * Videos come from the video cloud, whose address is the system property {@code lecloud.cloud} (the phone stand-in
 * points it at the backend stand-in): a video is {@code CLOUD/video/VU.mp4}. A download runs on its own thread and
 * reports to the observers on the main thread: init, start, progress (percent), then success (the file is kept in
 * the app's files, {@code lecloud/UU@VU.mp4}, and listed by getDownloadInfoList, also after a restart) or failed.
 * Without a cloud every download fails at once. A stopped download starts over when resumed. States: 0 waiting,
 * 1 downloading, 2 stopped, 3 finished, 4 failed. File lengths are in bytes.
 */
public class DownloadCenter {

    private static DownloadCenter instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LeDownloadObserver> observers = new ArrayList<LeDownloadObserver>();
    private final List<LeDownloadInfo> downloads = new ArrayList<LeDownloadInfo>();
    private final Set<LeDownloadInfo> stopped = Collections.synchronizedSet(new HashSet<LeDownloadInfo>());
    private final File folder;

    public static synchronized DownloadCenter getInstances(Context context) {
        if (instance == null) {
            instance = new DownloadCenter(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadCenter(Context context) {
        folder = new File(context.getFilesDir(), "lecloud");
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                int at = name.indexOf('@');
                if (at > 0 && name.endsWith(".mp4")) {
                    LeDownloadInfo info = new LeDownloadInfo();
                    info.setUu(name.substring(0, at));
                    info.setVu(name.substring(at + 1, name.length() - 4));
                    info.setFileName(info.getVu() + ".mp4");
                    info.setFileSavePath(f.getAbsolutePath());
                    info.setFileLength(f.length());
                    info.setProgress(100);
                    info.setDownloadState(3);
                    downloads.add(info);
                }
            }
        }
    }

    public void registerDownloadObserver(LeDownloadObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterDownloadObserver(LeDownloadObserver observer) {
        observers.remove(observer);
    }

    /**
     * The downloads kept; the list itself, so cancelDownload removes from it.
     */
    public List<LeDownloadInfo> getDownloadInfoList() {
        return downloads;
    }

    public void allowShowMsg(boolean allow) {
        // no messages of its own
    }

    public void downloadVideo(final LeDownloadInfo info) {
        String cloud = System.getProperty("lecloud.cloud");
        if (cloud == null || info.getVu() == null || info.getVu().isEmpty()) {
            info.setDownloadState(4);
            tell(info, "failed", "video cloud not available");
            return;
        }
        final String url = cloud + "/video/" + info.getVu() + ".mp4";
        final File file = new File(folder, info.getUu() + "@" + info.getVu() + ".mp4");
        info.setFileName(info.getVu() + ".mp4");
        info.setDownloadState(0);
        tell(info, "init", file.getAbsolutePath());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(info, url, file);
            }
        }, "lecloud-download");
        thread.setDaemon(true);
        thread.start();
    }

    public void downloadVideo(String name, String uu, String vu) {
        LeDownloadInfo info = new LeDownloadInfo();
        info.setUu(uu);
        info.setVu(vu);
        downloadVideo(info);
    }

    public void stopDownload(LeDownloadInfo info) {
        stopped.add(info);
        info.setDownloadState(2);
    }

    public void resumeDownload(LeDownloadInfo info) {
        stopped.remove(info);
        downloadVideo(info);
    }

    /**
     * @param deleteFile also delete the downloaded file
     */
    public void cancelDownload(LeDownloadInfo info, boolean deleteFile) {
        downloads.remove(info);
        if (deleteFile && info.getFileSavePath() != null) {
            new File(info.getFileSavePath()).delete();
        }
    }

    private void download(LeDownloadInfo info, String url, File file) {
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            info.setFileLength(Math.max(0, length));
            info.setDownloadState(1);
            tell(info, "start", null);
            folder.mkdirs();
            long done = 0;
            long told = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (stopped.contains(info)) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A progress event goes out only when the whole percent changes. For example,
                    // with length 8192000 and 4096000 bytes written, percent is 50. When the
                    // server gives no length (-1), percent stays at 0.
                    long percent = length > 0 ? done * 100 / length : 0;
                    if (percent != told) {
                        told = percent;
                        info.setProgress(percent);
                        tell(info, "progress", null);
                    }
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot keep " + file);
            }
            info.setFileSavePath(file.getAbsolutePath());
            info.setProgress(100);
            info.setDownloadState(3);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!downloads.contains(info)) {
                        downloads.add(info);
                    }
                }
            });
            tell(info, "success", null);
        } catch (IOException e) {
            part.delete();
            info.setDownloadState(4);
            tell(info, "failed", String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Tells the observers on the main thread. */
    private void tell(final LeDownloadInfo info, final String what, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LeDownloadObserver o : new ArrayList<LeDownloadObserver>(observers)) {
                    if ("init".equals(what)) {
                        o.onDownloadInit(info, text);
                    } else if ("start".equals(what)) {
                        o.onDownloadStart(info);
                    } else if ("progress".equals(what)) {
                        o.onDownloadProgress(info);
                    } else if ("success".equals(what)) {
                        o.onDownloadSuccess(info);
                    } else {
                        o.onDownloadFailed(info, text);
                    }
                }
            }
        });
    }
}
