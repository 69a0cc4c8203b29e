/*
 * Answers whether a video, keyed by its vu string, has a finished local copy. It scans the
 * download center's record list on every call and caches nothing.
 */
package com.caldario.epaper.util.download;

import android.content.Context;
import android.text.TextUtils;

import com.lecloud.sdk.download.control.DownloadCenter;
import com.lecloud.sdk.download.info.LeDownloadInfo;

import java.io.File;
import java.util.List;

/**
 * 讲解视频是否已下载到本地
 */
public class VideoDownloadChecker {

    /**
     * 视频下载中心里有这个视频（vu）的已完成下载且文件还在时返回true
     */
    public static boolean checkDownloaded(String videoUnique, Context context) {
        if (TextUtils.isEmpty(videoUnique)) {
            return false;
        }
        List<LeDownloadInfo> infos = DownloadCenter.getInstances(context).getDownloadInfoList();
        if (infos == null) {
            return false;
        }
        for (LeDownloadInfo info : infos) {
            // A record counts only with an exact vu match, state code 3, and a save path that is
            // set and still exists on disk. A deleted file therefore reads as not downloaded.
            if (videoUnique.equals(info.getVu()) && info.getDownloadState() == 3
                    && !TextUtils.isEmpty(info.getFileSavePath()) && new File(info.getFileSavePath()).exists()) {
                return true;
            }
        }
        return false;
    }
}
