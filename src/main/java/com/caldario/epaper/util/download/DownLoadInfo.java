/*
 * Serializable record for one download, stored as an element of the list that DownloadDao
 * persists. Identity comes from equals and hashCode, which depend on type. Type 1 records match on
 * versionId; any other type matches on bookId and chapterId. So status, progress and paths never
 * decide which stored record a save replaces. Everything else, including the public fields, is
 * plain storage with getters and setters.
 */
package com.caldario.epaper.util.download;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 下载包信息：章节包（type 0，按书本id+章节id区分）或模块资源包（type 1，按版本id区分）
 * <p>
 * 状态：0 未下载，1 等待，2 下载中，3 已完成，4 暂停，5 失败，22 解压中，24 下载完成待解压
 */
public class DownLoadInfo implements Serializable {

    /**
     * Fixed so that stored lists still deserialize after compatible field changes. Changing it
     * makes earlier data unreadable, and DownloadDao then refuses to overwrite the list.
     */
    private static final long serialVersionUID = 1L;
    private String bookId;
    private String bookName;
    private String chapterId;
    private String chapterName;
    /** "" for a chapter package: the screens compare it with equals */
    private String moduleId = "";
    private String moduleName;
    /**
     * Defaults to "", like moduleId. Since type 1 equality compares only this field, two module
     * records left at the default count as the same record.
     */
    private String versionId = "";
    private String resourceName;
    private String resourceType;
    private String url;
    private String savePath;
    private String iconUrl;
    private String hash;
    private String size;
    private String key;
    private int subjectId;
    /**
     * Only the value 1 is tested here. Every other value follows the chapter rules in equals,
     * hashCode and DownloadDao.query.
     */
    private int type;
    /**
     * DownloadDao.getAll selects 3, and getDownloading selects 1, 2, 4 and 22.
     */
    private int status;
    private int progress;
    private int length;
    private int isFree;
    private int isKaoShi;
    private int isPublish;

    private boolean isCheck;

    private boolean isEqualsWork;

    /**
     * 资源json路径（打开模块时传入）
     */
    public String mJsonResPath;

    /**
     * 作业列表中的位置
     */
    public int groupPosition;

    public int childPosition;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getIsFree() {
        return isFree;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    public int getIsKaoShi() {
        return isKaoShi;
    }

    public void setIsKaoShi(int isKaoShi) {
        this.isKaoShi = isKaoShi;
    }

    public int getIsPublish() {
        return isPublish;
    }

    public void setIsPublish(int isPublish) {
        this.isPublish = isPublish;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public void setIsEqualsWork(boolean isEqualsWork) {
        this.isEqualsWork = isEqualsWork;
    }

    /**
     * 同一个下载任务：模块包比较版本id，章节包比较书本id和章节id
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownLoadInfo)) {
            return false;
        }
        DownLoadInfo other = (DownLoadInfo) o;
        // Records of different types are never equal, even with matching ids.
        if (type != other.type) {
            return false;
        }
        // Module records ignore book, chapter and module ids, so two modules that share a
        // versionId are one record.
        if (type == 1) {
            return TextUtils.equals(versionId, other.versionId);
        }
        // TextUtils.equals treats two nulls as equal, so chapter records that both have null ids
        // match each other.
        return TextUtils.equals(bookId, other.bookId) && TextUtils.equals(chapterId, other.chapterId);
    }

    @Override
    public int hashCode() {
        // The hash uses exactly the fields that equals compares, so equal records always hash
        // alike. A null versionId hashes to 1.
        if (type == 1) {
            return versionId == null ? 1 : versionId.hashCode();
        }
        // Example: bookId "b" with a null chapterId hashes to "b".hashCode() * 31 + 0.
        return (bookId == null ? 0 : bookId.hashCode()) * 31 + (chapterId == null ? 0 : chapterId.hashCode());
    }
}
