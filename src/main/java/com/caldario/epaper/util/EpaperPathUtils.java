/*
 * Builds the local file paths the app reads and writes. Unzipped book, chapter, module and H5
 * packages live under the unzip root. Per-answer folders and working directories live under the
 * app base directory. Many public methods are aliases that return the same path as another. Paths
 * under the unzip root are only assembled, while dir() creates answer and working directories as a
 * side effect of asking for them. A last group builds record keys and reads or writes simple
 * values, keeping strings in their own preferences file and booleans in CWSys.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ZipPackageInfo;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.utils.AppDirs;

import java.io.File;

/**
 * 离线包、作答、缓存等本地路径
 * <p>
 * 书本/章节包解压到 {@link #getRootDir()}：
 * 章节 ROOT/书本id/章节id/（main.json、catalogue.json、resource/），
 * 模块 ROOT/书本id/章节id/模块id/版本id/（resource.json、media/、resource/）。
 * json中记录的文件路径都相对于 ROOT。H5离线包解压为 ROOT/仓库名/。
 */
public class EpaperPathUtils {

    /**
     * Creates the folder and any missing parents on first request, then returns the same path
     * string, so a getter can wrap its result in one call.
     */
    private static String dir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Sits under AppDirs.getBaseDir(), apart from the unzip root, and does not create anything
     * itself.
     */
    private static String appDir(String name) {
        return AppDirs.getBaseDir() + File.separator + name;
    }

    /**
     * 离线包解压根目录
     */
    public static String getRootDir() {
        // Every package path below starts from this value, so changing it moves every unzipped
        // book, chapter and H5 package.
        return AppDirs.getUnzipDir();
    }

    public static String getBaseDir() {
        return getRootDir();
    }

    public static String getRootPath() {
        return getRootDir();
    }

    public static String getResourceRootPath() {
        return getRootDir();
    }

    public static String getJsonDir() {
        return getRootDir();
    }

    public static String getCatalogueDir() {
        return getRootDir();
    }

    public static String getPackageCachePath() {
        return getRootDir();
    }

    /**
     * json中记录的相对路径转为本地路径
     */
    public static String getStoragePath(String file) {
        // Joins a relative path from the json onto the root: "res/a.mp3" becomes ROOT/res/a.mp3.
        return getRootDir() + File.separator + file;
    }

    public static String getResourceFilePath(String file) {
        return getStoragePath(file);
    }

    /**
     * 本地文件地址（file://），文件名为空时返回""
     */
    public static String getFileUrl(String file) {
        if (TextUtils.isEmpty(file)) {
            return "";
        }
        return "file://" + getStoragePath(file);
    }

    // ---------------- 章节包 ----------------

    public static String getCatalogueDir(String bookId, String chapterId) {
        // Book 12, chapter 3 gives ROOT/12/3; nothing is created on disk.
        return getRootDir() + File.separator + bookId + File.separator + chapterId;
    }

    public static String getChapterPath(String bookId, String chapterId) {
        return getCatalogueDir(bookId, chapterId);
    }

    public static String getMainJsonPath(String bookId, String chapterId) {
        return getCatalogueDir(bookId, chapterId) + File.separator + "main.json";
    }

    public static String getCatalogueJsonPath(String bookId, String chapterId) {
        return getCatalogueDir(bookId, chapterId) + File.separator + "catalogue.json";
    }

    public static String getResourceDir(String bookId, String chapterId) {
        return getCatalogueDir(bookId, chapterId) + File.separator + "resource";
    }

    public static String getChapterResPath(String bookId, String chapterId) {
        return getResourceDir(bookId, chapterId);
    }

    // ---------------- 模块包 ----------------

    public static String getCatalogueDirForModule(String bookId, String chapterId, String moduleId, String versionId) {
        // Nested inside the chapter folder, so book 12, chapter 3, module 7, version 2 gives
        // ROOT/12/3/7/2.
        return getCatalogueDir(bookId, chapterId) + File.separator + moduleId + File.separator + versionId;
    }

    public static String getModulePath(String bookId, String chapterId, String moduleId, String versionId) {
        return getCatalogueDirForModule(bookId, chapterId, moduleId, versionId);
    }

    public static String getResourceJsonPathForModule(String bookId, String chapterId, String moduleId, String versionId) {
        return getCatalogueDirForModule(bookId, chapterId, moduleId, versionId) + File.separator + "resource.json";
    }

    public static String getModuleJsonPath(String bookId, String chapterId, String moduleId, String versionId) {
        return getResourceJsonPathForModule(bookId, chapterId, moduleId, versionId);
    }

    public static String getResourceH5JsonPath(String bookId, String chapterId, String moduleId, String versionId) {
        return getResourceJsonPathForModule(bookId, chapterId, moduleId, versionId);
    }

    public static String getAnswerPath(String bookId, String chapterId, String moduleId, String versionId) {
        // Returns the same resource.json path as the module getters above.
        return getResourceJsonPathForModule(bookId, chapterId, moduleId, versionId);
    }

    public static String getResourceJsonPath(DownLoadInfo info) {
        // Reads all four ids from the download record, so the record must carry book, chapter,
        // module and version ids.
        return getResourceJsonPathForModule(info.getBookId(), info.getChapterId(), info.getModuleId(), info.getVersionId());
    }

    public static String getMediaDirForModule(String bookId, String chapterId, String moduleId, String versionId) {
        return getCatalogueDirForModule(bookId, chapterId, moduleId, versionId) + File.separator + "media";
    }

    public static String getResourceDirForModule(String bookId, String chapterId, String moduleId, String versionId) {
        return getCatalogueDirForModule(bookId, chapterId, moduleId, versionId) + File.separator + "resource";
    }

    public static String getModuleResPath(String bookId, String chapterId, String moduleId, String versionId) {
        return getResourceDirForModule(bookId, chapterId, moduleId, versionId);
    }

    // ---------------- H5离线包 ----------------

    public static String getPackageDir(ZipPackageInfo info) {
        return getRootDir();
    }

    public static String getPackageDirForReform(ZipPackageInfo info) {
        // Each H5 package gets its own folder named after its repository, so a repo named "reader"
        // gives ROOT/reader.
        return getRootDir() + File.separator + info.getRepoName();
    }

    public static String getSignUpDir() {
        // This folder and the fixed folders below sit under the unzip root, and none of them is
        // created here.
        return getRootDir() + File.separator + "signUp";
    }

    public static String getOnlinePaperDir() {
        return getRootDir() + File.separator + "onlinePaper";
    }

    public static String getLsReformDir() {
        return getRootDir() + File.separator + "lsReform";
    }

    public static String getInteractDir() {
        return getRootDir() + File.separator + "interact";
    }

    public static String getLocalVideoDir() {
        return getRootDir() + File.separator + "video";
    }

    // ---------------- 作答 ----------------

    public static String getAnswerDir(String uuid) {
        // Returns a path only. The variants below call dir() so the folder exists before a file is
        // written into it.
        return appDir("answer") + File.separator + uuid;
    }

    public static String getAnswerDirEnsured(String uuid) {
        return dir(getAnswerDir(uuid));
    }

    public static String getAnswerMediaDir(String uuid) {
        return dir(getAnswerDir(uuid) + File.separator + "media");
    }

    public static String getAnswerImageDir(String uuid) {
        return dir(getAnswerDir(uuid) + File.separator + "image");
    }

    public static String getAnswerMainJsonPath(String uuid) {
        // Goes through getAnswerDirEnsured so the uuid folder exists before callers open
        // main.json. The file itself is not created.
        return getAnswerDirEnsured(uuid) + File.separator + "main.json";
    }

    public static String getUserAnswerJsonPath(String uuid) {
        return getAnswerDirEnsured(uuid) + File.separator + "userAnswer.json";
    }

    public static String getRefAnswerJsonPath(String uuid) {
        return getAnswerDirEnsured(uuid) + File.separator + "refAnswer.json";
    }

    public static String getHomeworkDir() {
        // This and the working directories below are all created on demand through dir().
        return dir(appDir("homework"));
    }

    // ---------------- 其它目录 ----------------

    public static String getDownloadDir() {
        return dir(appDir("download"));
    }

    public static String getImageDir() {
        return dir(appDir("image"));
    }

    public static String getRecordDir() {
        return dir(appDir("record"));
    }

    public static String getTempDir() {
        return dir(appDir("temp"));
    }

    public static String getVideoCachePath() {
        return dir(appDir("videoCache"));
    }

    // ---------------- 本地记录的key ----------------

    private static String moduleKey(DownLoadInfo info, Module module, int position) {
        // Ids default to the download record. A non-null module replaces the module id, and
        // replaces the version id only when position indexes its resource list.
        String moduleId = info.getModuleId();
        String versionId = info.getVersionId();
        if (module != null) {
            moduleId = String.valueOf(module.getModuleInfo().getModuleId());
            if (module.getResourceList() != null && position >= 0 && position < module.getResourceList().size()) {
                versionId = ((ModuleContent) module.getResourceList().get(position)).getVersionId();
            }
        }
        // Book 12, chapter 3, module 7, version 2 gives "12_3_7_2". A position out of range keeps
        // the record's version id.
        return info.getBookId() + "_" + info.getChapterId() + "_" + moduleId + "_" + versionId;
    }

    public static String getModuleFilePath(DownLoadInfo info, Module module, int position, String workId, String prefix) {
        // With prefix "ans" and workId "w1" this gives "ans_12_3_7_2_w1". The variants below
        // append "_index", then "_suffix" or "_itemId", for example "ans_12_3_7_2_w1_0_mp3".
        return prefix + "_" + moduleKey(info, module, position) + "_" + workId;
    }

    public static String getModuleFilePathWithIndex(DownLoadInfo info, Module module, int position, String workId,
                                                    String prefix, int index) {
        return getModuleFilePath(info, module, position, workId, prefix) + "_" + index;
    }

    public static String getModuleFilePathWithSuffix(DownLoadInfo info, Module module, int position, String workId,
                                                     String prefix, int index, String suffix) {
        return getModuleFilePathWithIndex(info, module, position, workId, prefix, index) + "_" + suffix;
    }

    public static String buildResourceKey(DownLoadInfo info, Module module, int position, String workId,
                                          String itemId, String prefix) {
        return getModuleFilePath(info, module, position, workId, prefix) + "_" + itemId;
    }

    // ---------------- 其它 ----------------

    /**
     * 字符串（如待回复的callbackId）单独存放：同一个key在 CWSys 中存的是用时(int)
     */
    private static SharedPreferences stringPrefs() {
        // A private-mode preferences file opened from the application instance, so no activity
        // context is needed.
        return EApplication.getInstance().getSharedPreferences("epaper_shared_string", Context.MODE_PRIVATE);
    }

    public static String getSharedString(String key) {
        // Returns null when the key was never set.
        return stringPrefs().getString(key, null);
    }

    public static void setSharedString(String key, String value) {
        // commit() writes synchronously, so the value is stored when this returns, and the calling
        // thread waits for that write.
        stringPrefs().edit().putString(key, value).commit();
    }

    public static boolean getSharedBoolean(String key, boolean defValue) {
        return CWSys.getSharedBoolean(key, defValue);
    }

    public static void setSharedBoolean(String key, boolean value) {
        CWSys.setSharedBoolean(key, value);
    }

    /**
     * null 或 "" 转为 "0"
     */
    public static String nullToZero(String value) {
        // Only null and zero length count as empty, so " " (a single space) is returned as is.
        return TextUtils.isEmpty(value) ? "0" : value;
    }

    /**
     * 转义引号，便于拼入js字符串
     */
    public static String escapeQuotes(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again. For example, a"b becomes a\"b and it's becomes it\'s; null passes through.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }
}
