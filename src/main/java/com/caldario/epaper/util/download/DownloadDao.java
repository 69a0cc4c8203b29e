/*
 * Keeps every download record as one serialized list under a single key through CWSys. Each query
 * reads and deserializes the whole list, and each change rewrites all of it. Lookups use read,
 * which supplies an empty list when nothing is stored or reading fails. save and remove use
 * readStored, so a failed read aborts the write instead of replacing the stored list. Records are
 * matched by DownLoadInfo.equals. read, readStored, write and the mutators hold the class lock, so
 * one read-modify-write cannot interleave with another.
 */
package com.caldario.epaper.util.download;

import android.text.TextUtils;

import com.caldario.libs.utils.CWSys;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录的本地存储（所有记录序列化保存在一个键下）
 */
public class DownloadDao {

    private static final String KEY_DOWNLOAD_LIST = "SHARE_KEY_DOWNLOAD_INFO_LIST";

    /**
     * For lookups, a failed read becomes an empty list, so queries see no records rather than an
     * error.
     */
    private static synchronized List<DownLoadInfo> read() {
        List<DownLoadInfo> list = readStored();
        return list != null ? list : new ArrayList<DownLoadInfo>();
    }

    /**
     * The stored records, or null when they can't be read: a write then leaves them as they are.
     */
    @SuppressWarnings("unchecked")
    private static synchronized List<DownLoadInfo> readStored() {
        try {
            Object data = CWSys.getSharedSerializable(KEY_DOWNLOAD_LIST);
            // A missing key or any non-List value counts as empty. The list is copied, so edits
            // never change the object CWSys returned.
            if (data instanceof List) {
                return new ArrayList<DownLoadInfo>((List<DownLoadInfo>) data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null rather than an empty list lets save and remove skip writing, so data
            // that couldn't be read is not overwritten.
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return new ArrayList<DownLoadInfo>();
    }

    private static synchronized void write(List<DownLoadInfo> list) {
        try {
            // The cast needs a Serializable list, and every caller here passes an ArrayList. A
            // write error is only printed, so the caller is not told the change was lost.
            CWSys.setSharedSerializable(KEY_DOWNLOAD_LIST, (Serializable) list);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 全部下载记录
     */
    public static List<DownLoadInfo> loadAll() {
        return read();
    }

    /**
     * 已下载完成的记录（离线资源）
     */
    public static List<DownLoadInfo> getAll() {
        List<DownLoadInfo> result = new ArrayList<DownLoadInfo>();
        for (DownLoadInfo info : read()) {
            // 3 is the finished status.
            if (info.getStatus() == 3) {
                result.add(info);
            }
        }
        return result;
    }

    public static List<DownLoadInfo> getAllTasks() {
        return read();
    }

    public static List<DownLoadInfo> getAllDownloads() {
        return read();
    }

    public static List<DownLoadInfo> queryAll() {
        return read();
    }

    /**
     * 未完成的下载（等待、下载中、暂停、解压中）
     */
    public static List<DownLoadInfo> getDownloading() {
        List<DownLoadInfo> result = new ArrayList<DownLoadInfo>();
        for (DownLoadInfo info : read()) {
            int status = info.getStatus();
            // Waiting, running, paused and unzipping are included; 0, 3, 5 and 24 are not.
            if (status == 1 || status == 2 || status == 4 || status == 22) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * 新增或更新一条记录
     */
    public static synchronized void save(DownLoadInfo info) {
        if (info == null) {
            return;
        }
        List<DownLoadInfo> list = readStored();
        if (list == null) {
            return;
        }
        // indexOf uses DownLoadInfo.equals, so a record with the same identity replaces the stored
        // one at its position, keeping list order. Anything new is appended.
        int index = list.indexOf(info);
        if (index != -1) {
            list.set(index, info);
        } else {
            list.add(info);
        }
        write(list);
    }

    public static void saveDownload(DownLoadInfo info) {
        save(info);
    }

    public static void insertDetail(DownLoadInfo info) {
        save(info);
    }

    public static void updateTask(DownLoadInfo info) {
        save(info);
    }

    public static synchronized void remove(DownLoadInfo info) {
        List<DownLoadInfo> list = readStored();
        // Only the first equal record is dropped, and the list is written back only when something
        // was actually removed.
        if (list != null && list.remove(info)) {
            write(list);
        }
    }

    public static synchronized void clearAll() {
        // Overwrites unconditionally, even when the stored data could not be read.
        write(new ArrayList<DownLoadInfo>());
    }

    /**
     * 章节包
     */
    public static DownLoadInfo query(String bookId, String chapterId) {
        for (DownLoadInfo info : read()) {
            // Any type other than 1 counts as a chapter package, and the first match in stored
            // order is returned.
            if (info.getType() != 1 && TextUtils.equals(bookId, info.getBookId())
                    && TextUtils.equals(chapterId, info.getChapterId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * 模块资源包
     */
    public static DownLoadInfo queryByIds(String bookId, String chapterId, String moduleId, String versionId) {
        for (DownLoadInfo info : read()) {
            // All four ids must match, with null matching null, even though DownLoadInfo.equals
            // looks only at versionId for these records.
            if (info.getType() == 1 && TextUtils.equals(bookId, info.getBookId())
                    && TextUtils.equals(chapterId, info.getChapterId())
                    && TextUtils.equals(moduleId, info.getModuleId())
                    && TextUtils.equals(versionId, info.getVersionId())) {
                return info;
            }
        }
        return null;
    }

    public static List<DownLoadInfo> queryByBookId(String bookId, int type) {
        List<DownLoadInfo> result = new ArrayList<DownLoadInfo>();
        for (DownLoadInfo info : read()) {
            // The type must match exactly, so passing 0 does not return records of type 2 or other
            // values.
            if (info.getType() == type && TextUtils.equals(bookId, info.getBookId())) {
                result.add(info);
            }
        }
        return result;
    }

    public static List<DownLoadInfo> queryByPackageId(String packageId, int type) {
        return queryByBookId(packageId, type);
    }

    public static List<DownLoadInfo> getDownloadInfos(String bookId, String chapterId, int type) {
        List<DownLoadInfo> result = new ArrayList<DownLoadInfo>();
        // Narrows the book and type matches down to one chapter id, reading the store once per
        // call.
        for (DownLoadInfo info : queryByBookId(bookId, type)) {
            if (TextUtils.equals(chapterId, info.getChapterId())) {
                result.add(info);
            }
        }
        return result;
    }
}
