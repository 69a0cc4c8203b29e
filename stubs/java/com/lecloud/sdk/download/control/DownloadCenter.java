package com.lecloud.sdk.download.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lecloud.sdk.download.info.LeDownloadInfo;
import com.lecloud.sdk.download.observer.LeDownloadObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls.
 * The video cloud cannot be reached here, so every download fails at once (state 4, reported to
 * the observers); the list of downloaded videos stays as it is (empty unless filled before).
 */
public class DownloadCenter {

    private static DownloadCenter instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LeDownloadObserver> observers = new ArrayList<LeDownloadObserver>();
    private final List<LeDownloadInfo> downloads = new ArrayList<LeDownloadInfo>();

    public static synchronized DownloadCenter getInstances(Context context) {
        if (instance == null) {
            instance = new DownloadCenter();
        }
        return instance;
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
        info.setDownloadState(4);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LeDownloadObserver observer : new ArrayList<LeDownloadObserver>(observers)) {
                    observer.onDownloadFailed(info, "video cloud not available");
                }
            }
        });
    }

    public void downloadVideo(String name, String uu, String vu) {
        LeDownloadInfo info = new LeDownloadInfo();
        info.setUu(uu);
        info.setVu(vu);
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
}
