package com.lecloud.sdk.download.observer;

import com.lecloud.sdk.download.info.LeDownloadInfo;

import java.util.List;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls.
 * Progress of the downloads of a DownloadCenter.
 */
public interface LeDownloadObserver {

    void onDownloadInit(LeDownloadInfo info, String msg);

    void onGetVideoInfoRate(LeDownloadInfo info, List<String> rates);

    void onDownloadWait(LeDownloadInfo info);

    void onDownloadStart(LeDownloadInfo info);

    void onDownloadProgress(LeDownloadInfo info);

    void onDownloadSuccess(LeDownloadInfo info);

    void onDownloadStop(LeDownloadInfo info);

    void onDownloadFailed(LeDownloadInfo info, String msg);

    void onDownloadCancel(LeDownloadInfo info);
}
