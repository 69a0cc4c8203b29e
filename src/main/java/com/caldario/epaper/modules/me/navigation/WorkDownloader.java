/*
 * Chains a FileDownloader task to ZipHelper. download writes the file to info.getSavePath(), and
 * only when the task completes is that same path unzipped asynchronously. Unzip outcomes go
 * through mainHandler to the main thread, while a pause or a download error calls the callback
 * directly from the listener. Each call starts an independent task, and the singleton holds only
 * the main-thread Handler.
 */
package com.caldario.epaper.modules.me.navigation;

import android.os.Handler;
import android.os.Looper;

import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ZipHelper;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * 下载已提交作业的答案包（DownLoadInfo 的 url 存到 savePath），并解压到作业目录
 * （EpaperPathUtils.getHomeworkDir()），解压出的目录名是包文件名去掉扩展名。
 * 结果在主线程回调：成功 success(作业目录)，下载或解压失败 failed(错误码, 说明)。
 */
public class WorkDownloader {

    private static WorkDownloader instance;

    /**
     * Bound to the main Looper at construction, so the instance can be created from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WorkDownloader() {
    }

    public static synchronized WorkDownloader getInstance() {
        if (instance == null) {
            instance = new WorkDownloader();
        }
        return instance;
    }

    public void download(final DownLoadInfo info, final RequestCallback callback) {
        FileDownloader.getImpl().create(info.getUrl()).setPath(info.getSavePath())
                .setListener(new FileDownloadListener() {
                    // Pending, progress and warn are ignored, so the caller gets no progress
                    // updates.
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // The unzip source is taken from info again rather than from the task, so
                        // the save path must stay the one the task wrote to.
                        ZipHelper.getInstance().unzipAsync(info.getSavePath(), EpaperPathUtils.getHomeworkDir(),
                                new RequestCallback() {
                                    @Override
                                    public void success(final Object dir) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.success(dir);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failed(final int errorCode, final Object msg) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.failed(errorCode, msg);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failed(Object msg) {
                                        // An unzip failure without a code becomes code -1 and
                                        // follows the same main-thread route.
                                        failed(-1, msg);
                                    }
                                });
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // A pause is reported as a failure with code -1, and the task is not
                        // resumed here.
                        callback.failed(-1, "下载已暂停");
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // The throwable is not passed on, so callers see only code -1 and the
                        // fixed message.
                        callback.failed(-1, "下载失败");
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }
}
