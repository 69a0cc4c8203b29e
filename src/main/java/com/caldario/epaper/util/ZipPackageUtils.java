/*
 * Makes sure the offline web bundles under the epaper root directory are present and current, then
 * reports the outcome through a RequestCallback. checkLocalPackages runs on a TaskExecutor job. If
 * all five bundle directories and their entry HTML files exist, it reports success at once.
 * Otherwise it unpacks zips bundled in the app assets, starts the offline oral evaluation SDK,
 * reads the cached package list and hands over to updateZipPackages. That method fetches the
 * server's package list for the app's version code and picks which packages to download.
 * downloadZipPackage then downloads and unzips each one. The methods share the root directory, the
 * cache key SHARE_KEY_ZIP_PACKAGE_LIST_INFO and AppConfig.environmentType.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.ZipPackageInfo;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ZipHelper;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Holds only static methods and no fields, so the only state between calls is on disk, in
 * SharedPrefCache and in AppConfig.
 */
public class ZipPackageUtils {
    /**
     * 检查本地离线包
     */
    public static void checkLocalPackages(final Context context, final RequestCallback callback) {
        // The disk checks, asset copies and unzips below all run inside this Runnable handed to
        // TaskExecutor, not directly in the caller.
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // Starts true, and any missing bundle clears it. It chooses between calling
                // success at once and taking the copy-and-update path. Through localReady it also
                // decides whether the cached package list is compared or ignored.
                boolean isLoacalHtmlFileExit = true;

                //检测本地是否存在加载离线包所需要的文件
                for (int i = 0; i < 5; i++) {
                    switch (i) {
                        //如果离线包目录中存在目录和文件 则 不需要拷贝 否则需要拷贝
                        case 0:
                            String signUpDirPath = EpaperPathUtils.getRootDir() + File.separator + "signUp";
                            File signUpFile = new File(signUpDirPath);
                            File signUpHtml = new File(signUpDirPath + File.separator + "signUp.html");
                            // A bundle counts as present only when its path is a real directory
                            // and its entry HTML file exists. A plain file with the directory's
                            // name fails the check.
                            if (!signUpFile.isDirectory() || !signUpHtml.exists()) {
                                CWLog.d("ZipPackageUtils", "####### !isLoacalHtmlFileExit test#####signUp");
                                isLoacalHtmlFileExit = false;
                            }
                            break;


                        case 1:
                            String onlineDirPath = EpaperPathUtils.getRootDir() + File.separator + "onlinePaper";
                            File onLinePaper = new File(onlineDirPath);
                            File onLinePaperHtml = new File(onlineDirPath + File.separator + "paper.html");
                            if (!onLinePaper.isDirectory() || !onLinePaperHtml.exists()) {
                                CWLog.d("ZipPackageUtils", "####### !isLoacalHtmlFileExit test#####onlinePaper");
                                isLoacalHtmlFileExit = false;
                            }
                            break;


                        case 2:
                            String videoDirPath = EpaperPathUtils.getRootDir() + File.separator + "newVideo";
                            File videoFile = new File(videoDirPath);
                            File videoHtml = new File(videoDirPath + File.separator + "newVideo.html");
                            if (!videoFile.isDirectory() || !videoHtml.exists()) {
                                CWLog.d("ZipPackageUtils", "####### !isLoacalHtmlFileExit test#####newVideo");
                                isLoacalHtmlFileExit = false;
                            }
                            break;


                        case 3:
                            String lsReformDirPath = EpaperPathUtils.getRootDir() + File.separator + "lsReform";
                            File lsReformFile = new File(lsReformDirPath);
                            File lsReformHtml = new File(lsReformDirPath + File.separator + "lsReform.html");
                            if (!lsReformFile.isDirectory() || !lsReformHtml.exists()) {
                                CWLog.d("ZipPackageUtils", "####### !isLoacalHtmlFileExit test#####ListenSpeak");
                                isLoacalHtmlFileExit = false;
                            }
                            break;


                        case 4:
                            String interactDirPath = EpaperPathUtils.getRootDir() + File.separator + "interact";
                            File interactFile = new File(interactDirPath);
                            File interactHtml = new File(interactDirPath + File.separator + "itPaper.html");
                            if (!interactFile.isDirectory() || !interactHtml.exists()) {
                                CWLog.d("ZipPackageUtils", "####### !isLoacalHtmlFileExit test#####interact");
                                isLoacalHtmlFileExit = false;
                            }
                            break;
                    }
                }
                //----------调试----------
                String name = "test.mp3";
                String filePath = EpaperPathUtils.getRootDir() + File.separator + name;
                File file0 = new File(filePath);
                if (file0.exists()) {
                    file0.delete();
                }
                ShareImageUtil.copyAsset(context, name, file0);
                //----------调试----------

                //如果本地已经存在必须的文件 则直接回调成功
                if (isLoacalHtmlFileExit && callback != null) {

                    CWLog.d("ZipPackageUtils", "#######isLoacalHtmlFileExit && baseCallBack!=null#####");
                    callback.success(true);

                } else {
                    //拷贝并解压内置包，然后验证离线包是否是最新的
                    String listenSpeakPath = EpaperPathUtils.getRootDir() + File.separator + "ListenSpeak.zip";
                    File file = new File(listenSpeakPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    boolean copyListenSpeak = ShareImageUtil.copyAsset(context, "ListenSpeak.zip", file);
                    CWLog.d("debug", "copy LISTENSPEAK" + " " + copyListenSpeak);
                    boolean unzipListenSpeak = false;
                    if (copyListenSpeak) {
                        unzipListenSpeak = ZipHelper.getInstance().unzip(listenSpeakPath, EpaperPathUtils.getRootDir());
                        CWLog.d("debug", "unzip LISTENSPEAK" + " " + unzipListenSpeak);
                    }
                    //离线评测
                    IOralEvalSDK.OfflineSDKError offlineRet = OralEvalSDKFactory.initOfflineSDK(context.getApplicationContext(), context.getFilesDir().getAbsolutePath());

                    AppConfig.environmentType = offlineRet == IOralEvalSDK.OfflineSDKError.NOERROR ? 1 : 2;

                    // Unlike ListenSpeak.zip, html.zip is copied and unzipped only when the root
                    // directory has no html directory.
                    String copyhtmlDir = EpaperPathUtils.getRootDir() + File.separator + "html";
                    File fileCopy = new File(copyhtmlDir);
                    if (!fileCopy.isDirectory()) {
                        String htmlPath = EpaperPathUtils.getRootDir() + File.separator + "html.zip";
                        File fileHtml = new File(htmlPath);
                        if (fileHtml.exists()) {
                            fileHtml.delete();
                        }
                        boolean copyHtmlSuccess = ShareImageUtil.copyAsset(context, "html.zip", fileHtml);
                        boolean unzipSuccess = false;
                        CWLog.d("debug", "copy html" + " " + copyHtmlSuccess);
                        if (copyHtmlSuccess) {
                            unzipSuccess = ZipHelper.getInstance().unzip(htmlPath, EpaperPathUtils.getRootDir());
                            CWLog.d("debug", "unzip VIEDO" + " " + unzipSuccess);
                        }
                    }
                    // video.zip follows the same rule, keyed on a video directory under the root.
                    String copyvideoDir = EpaperPathUtils.getRootDir() + File.separator + "video";
                    File fileVid = new File(copyvideoDir);
                    if (!fileVid.isDirectory()) {

                        String copyVideoPath = EpaperPathUtils.getRootDir() + File.separator + "video.zip";
                        File fileVideo = new File(copyVideoPath);
                        if (fileVideo.exists()) {
                            fileVideo.delete();
                        }

                        boolean canVideoCopy = ShareImageUtil.copyAsset(context, "video.zip", fileVideo);
                        boolean unZipVideo = false;
                        CWLog.d("debug", "copy html" + " " + canVideoCopy);

                        if (canVideoCopy) {
                            unZipVideo = ZipHelper.getInstance().unzip(copyVideoPath, EpaperPathUtils.getRootDir());
                            CWLog.d("debug", "unzip VIEDO" + " " + unZipVideo);
                        }
                    }

                    // Copied into a final local so the anonymous callback can read it. In this
                    // branch it is true only when every bundle exists and the callback is null.
                    final boolean localReady = isLoacalHtmlFileExit;

                    // This list is the server list saved by updateZipPackages on its last
                    // successful fetch. With a cached list, the force flag is !localReady. When no
                    // list is cached, or loading fails, every server package is downloaded and
                    // there is no local list.
                    SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_ZIP_PACKAGE_LIST_INFO",
                            new RequestCallback() {
                                // 本地离线包信息
                                @Override
                                public void success(Object data) {
                                    if (data != null) {
                                        // The unchecked cast relies on the value having been saved
                                        // as a List of ZipPackageInfo by updateZipPackages.
                                        List<ZipPackageInfo> localPackageInfos = (List<ZipPackageInfo>) data;
                                        updateZipPackages(context, localPackageInfos, !localReady, callback);
                                    } else {
                                        updateZipPackages(context, null, true, callback);
                                    }
                                }

                                @Override
                                public void failed(int statusCode, Object data) {
                                    /*本地无缓存 强制更新资源 解压下载*/
                                    updateZipPackages(context, null, true, callback);
                                }

                                @Override
                                public void failed(Object data) {
                                    /*本地无缓存 强制更新资源 解压下载*/
                                    updateZipPackages(context, null, true, callback);
                                }
                            });

                }

            }
        }, 1);
    }

    /**
     * Requests the package list for this app version through AnswerManager.fetchByPath. When
     * ishasUpdate is true, every server package is deleted locally and downloaded again. When it
     * is false, only packages whose repoId matches a local entry but whose digest differs are
     * downloaded, so localPackageInfos must then be non-null. On a failed request, a non-null
     * local list is used to download those packages again.
     */
    public static void updateZipPackages(final Context context, final List<ZipPackageInfo> localPackageInfos, final boolean ishasUpdate, final RequestCallback callback) {
        // getVersionCode returns 0 when the package lookup fails, so the request is then sent with
        // the path segment "0".
        int versionCode = getVersionCode(context);

        AnswerManager.getInstance().fetchByPath(String.valueOf(versionCode), new RequestCallback() {

            @Override
            public void success(Object data) {
                super.success(data);
                List<ZipPackageInfo> requestZipInfos = (List<ZipPackageInfo>) data;

                CWLog.d("MainActivity", "#####getZipUpdateInfo success########");

                if (requestZipInfos != null && requestZipInfos.size() > 0) {
                    CWLog.d("MainActivity", "#####getZipUpdateInfo success########" + requestZipInfos.size());

                    // Only the last index passes isLast = true. For example, with three packages
                    // only i == 2 is allowed to call success, once its own zip has unpacked. Any
                    // of the three can still call failed from downloadZipPackage's error handler.
                    if (ishasUpdate) {
                        for (int i = 0; i < requestZipInfos.size(); i++) {
                            ZipPackageInfo info = requestZipInfos.get(i);

                            // The package's reform directory is removed before the download
                            // starts, so stale files never sit beside the new ones.
                            String dirName = EpaperPathUtils.getPackageDirForReform(info);
                            File file = new File(dirName);
                            if (file.isDirectory())
                                ShareImageUtil.deleteDir(file);

                            String savePath = EpaperPathUtils.getRootDir() + File.separator + info.getRepoName() + ".zip";
                            boolean isLast = i == requestZipInfos.size() - 1;
                            downloadZipPackage(context, info, savePath, isLast, callback);
                        }
                    } else {
                        // Every server entry is matched against every local entry by repoId. A
                        // server package with no local match is not downloaded on this path. Each
                        // package with a changed digest is downloaded with isLast = true, so each
                        // one reports on its own when it unzips.
                        for (ZipPackageInfo requestZipInfo : requestZipInfos) {
                            for (ZipPackageInfo localZipInfo : localPackageInfos) {
                                if (!(localZipInfo.getRepoId() == requestZipInfo.getRepoId())) {
                                    continue;
                                }
                                if (!localZipInfo.getDigest().equals(requestZipInfo.getDigest())) {
                                    String dirName = EpaperPathUtils.getPackageDirForReform(requestZipInfo);
                                    File file = new File(dirName);
                                    if (file.isDirectory())
                                        ShareImageUtil.deleteDir(file);

                                    String savePath = EpaperPathUtils.getRootDir() + File.separator + requestZipInfo.getRepoName() + ".zip";
                                    downloadZipPackage(context, requestZipInfo, savePath, true, callback);
                                }
                            }
                        }
                    }
                    // The server list is saved as soon as the downloads are started, not when they
                    // finish. The next run's digest comparison uses this list.
                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_ZIP_PACKAGE_LIST_INFO", (Serializable) requestZipInfos);
                } else if (callback != null) {
                    // 服务器没有离线包：内置包已就绪
                    callback.success(true);
                }
            }

            // The status-code variant forwards to failed(Object), so both kinds of failure take
            // the same path.
            @Override
            public void failed(int statusCode, Object data) {
                CWLog.d("MainActivity", "#####getZipUpdateInfo failed########");
                failed(data);
            }

            // With a cached list, every cached package is deleted and downloaded again, using the
            // URLs saved from the earlier fetch. The last index again carries isLast. With no
            // cached list, the error goes straight to callback.failed.
            @Override
            public void failed(Object error) {
                CWLog.d("MainActivity", "#####getZipUpdateInfo failed########");
                if (localPackageInfos != null) {
                    for (int i = 0; i < localPackageInfos.size(); i++) {
                        ZipPackageInfo info = localPackageInfos.get(i);

                        String dirName = EpaperPathUtils.getPackageDirForReform(info);
                        File file = new File(dirName);
                        if (file.isDirectory())
                            ShareImageUtil.deleteDir(file);

                        String savePath = EpaperPathUtils.getRootDir() + File.separator + info.getRepoName() + ".zip";
                        boolean isLast = i == localPackageInfos.size() - 1;
                        downloadZipPackage(context, info, savePath, isLast, callback);
                    }
                } else if (callback != null) {
                    callback.failed(error);
                }
            }
        });
    }

    /**
     * @param info     需要下载、解压的zip包信息
     * @param isLast   是否是最后一个离线包，最后一个回调成功
     */
    public static void downloadZipPackage(Context context, final ZipPackageInfo info, final String savePath, final boolean isLast, final RequestCallback callback) {
        String url = info.getUrl();

        // This limit applies to the FileDownloader instance as a whole, so it affects every task
        // it runs, including those started by DownloadManager.
        FileDownloader.getImpl().setMaxNetworkThreadCount(1);
        FileDownloader.getImpl().create(url).
                setPath(savePath).
                setAutoRetryTimes(5).
                setTag(info).setListener(new FileDownloadLargeFileListener() {
            @Override
            protected void pending(BaseDownloadTask arg0, long arg1, long arg2) {
            }

            @Override
            protected void progress(BaseDownloadTask arg0, long arg1, long arg2) {
            }

            @Override
            protected void paused(BaseDownloadTask arg0, long arg1, long arg2) {
            }

            // Deletes the reform directory, then unzips the zip into getPackageDir(info). These
            // are two separate path helpers. Only an isLast task reports: success when the unzip
            // returns true, and the unzip-failure message otherwise. For a package that is not
            // last, the result is only visible on disk.
            @Override
            protected void completed(BaseDownloadTask arg0) {


                CWLog.e("ZipPackageUtils", "########completed task.getTargetFilePath()#####" + arg0.getTargetFilePath());

                String localPath = EpaperPathUtils.getPackageDir(info);

                //先删除原有文件夹
                File file = new File(EpaperPathUtils.getPackageDirForReform(info));
                ShareImageUtil.deleteDir(file);

                //解压
                boolean zipRet = ZipHelper.getInstance().unzip(savePath, localPath);
                if (isLast && callback != null && zipRet) {
                    callback.success(true);
                } else if (isLast && callback != null) {
                    callback.failed("离线包解压失败");
                }
            }

            // Called for every failed package whatever its isLast value. With several packages,
            // the callback can therefore get more than one failure, and also a success from the
            // last package.
            @Override
            protected void error(BaseDownloadTask arg0, Throwable arg1) {

                if (callback != null) {
                    callback.failed("离线包下载失败");
                }
            }

            @Override
            protected void warn(BaseDownloadTask arg0) {
            }
        }).start();
    }

    /**
     * Reads versionCode for this app's own package name from PackageManager. Returns 0 if the
     * package is not found.
     */
    public static int getVersionCode(Context context) {
        int version = 0;
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            String appVersionName = info.versionName; // 版本名
            version = info.versionCode; // 版本号
            System.out.println(version + " " + appVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
