package com.lecloud.sdk.download.info;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls.
 * One cloud video download, named by the account's uu and the video's vu.
 */
public class LeDownloadInfo {

    private String uu;
    private String vu;
    private String fileSavePath;
    private String fileName;
    private long fileLength;
    private long progress;
    private int downloadState;

    public String getUu() {
        return uu;
    }

    public void setUu(String uu) {
        this.uu = uu;
    }

    public String getVu() {
        return vu;
    }

    public void setVu(String vu) {
        this.vu = vu;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * File size in MB.
     */
    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    /**
     * Downloaded part in percent.
     */
    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * 0 waiting, 1 downloading, 2 stopped, 3 finished, 4 failed.
     */
    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }
}
