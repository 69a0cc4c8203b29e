package com.caldario.epaper.event.download;

import com.caldario.epaper.util.download.DownLoadInfo;

/**
 * 下载状态变化事件（EventBus）
 */
public class DownloadEvent {

    private DownLoadInfo downLoadInfo;

    private Object data;

    public DownloadEvent(DownLoadInfo downLoadInfo, Object data) {
        this.downLoadInfo = downLoadInfo;
        this.data = data;
    }

    public DownLoadInfo getDownLoadInfo() {
        return downLoadInfo;
    }

    public DownLoadInfo getDownloadInfo() {
        return downLoadInfo;
    }

    public DownLoadInfo getInfo() {
        return downLoadInfo;
    }
}
