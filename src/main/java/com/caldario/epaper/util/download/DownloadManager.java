/*
 * Runs content-package downloads through FileDownloader, unzips each finished package into
 * unzipDir and keeps every DownLoadInfo record saved through DownloadDao. Each state change is
 * posted as a DownloadEvent on the event bus. taskList holds the records loaded from DownloadDao
 * and is the lookup source for findTask. taskMap keys each live BaseDownloadTask by versionId for
 * type 1 and by chapterId otherwise, so pause and stop can reach it. Status values as the code
 * sets them: pending sets 1, progress 2, completion 24, unzip start 22, unzip success 3, pause 4,
 * stop 0, and download or unzip failure 5. The static helpers build the Base64 query parameter for
 * share pages.
 */
package com.caldario.epaper.util.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.AppDirs;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ZipHelper;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    public static final String baseDir = AppDirs.getBaseDir();
    /**
     * Every package is unzipped into this single directory, read once from AppDirs when the class
     * loads.
     */
    public static final String unzipDir = AppDirs.getUnzipDir();

    private static DownloadManager instance;

    /**
     * Entries are added in startDownload and removed in the completed and paused callbacks. The
     * key type must match the one startDownload used.
     */
    private Map<String, BaseDownloadTask> taskMap;
    /**
     * Records are matched by DownLoadInfo.equals through indexOf and contains. A record leaves the
     * list after a successful unzip or a stop, but stays in DownloadDao.
     */
    private List<DownLoadInfo> taskList;

    /**
     * taskMap has to exist before loadTasks runs. loadTasks can call restoreTasks, and through it
     * startDownload, which writes into taskMap while the constructor is still running.
     */
    private DownloadManager() {
        taskMap = new HashMap<String, BaseDownloadTask>();
        loadTasks();
    }

    /**
     * The unsynchronized check skips locking once the instance exists. ensureInstance checks again
     * under the class lock, so concurrent first calls still build only one instance.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    private static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
    }

    /**
     * If an equal record is already in taskList, that stored object is used instead of the
     * argument. This way the listener, the DAO and the UI all update the same instance. A null
     * record or an empty URL does nothing, and any exception is printed and swallowed.
     */
    public void addTask(DownLoadInfo info) {

        try {
            DownLoadInfo tempBean = findTask(info);
            if (tempBean != null) {
                info = tempBean;
            }

            if (info != null && !TextUtils.isEmpty(info.getUrl())) {
                // A record without a save path gets one built from its URL, so the same URL maps
                // to the same file.
                if (TextUtils.isEmpty(info.getSavePath())) {
                    info.setSavePath(ShareImageUtil.buildSavePath(info.getUrl()));
                }

                if (!taskList.contains(info)) {
                    taskList.add(info);
                }

                startDownload(info);

                saveTask(info);
                EventBusManager.getDefault().post(new DownloadEvent(info, null));
                Log.e("MyWorkFragment", "addTask:tempBean.getStatus()== " + info.getStatus());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Shared by every task from startDownload. Each callback gets its DownLoadInfo back from the
     * task tag set there.
     */
    FileDownloadListener downloadListener = new FileDownloadListener() {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            DownLoadInfo bean = (DownLoadInfo) task.getTag();
            bean.setStatus(1);
            Log.i("DownloadListener", "---pending: ");
            saveTask(bean);
            EventBusManager.getDefault().post(new DownloadEvent(bean, null));
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

            Log.i("DownloadListener", "-connected--total: " + totalBytes);
            DownLoadInfo bean = (DownLoadInfo) task.getTag();
            if(bean!=null){
                bean.setLength(totalBytes);
                saveTask(bean);
            }

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {


            // For example, 512 of 2048 bytes gives (float) 0.25 * 100 = 25. Updates with zero
            // bytes are skipped. Progress and status 2 are only posted, not saved, so the stored
            // status stays at 1 from pending until another callback saves.
            if (soFarBytes != 0) {

                DownLoadInfo bean = (DownLoadInfo) task.getTag();
                bean.setProgress((int) ((float) soFarBytes / totalBytes * 100));
                bean.setStatus(2);
                EventBusManager.getDefault().post(new DownloadEvent(bean, null));

            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {

            Log.i("DownloadListener", "---completed: ");
            DownLoadInfo bean = (DownLoadInfo) task.getTag();

            // 24 goes out before the unzip starts: the unzip reports 22 and then 3 or 5 from its
            // own thread, and must not be overtaken by 24.
            bean.setStatus(24);
            EventBusManager.getDefault().post(new DownloadEvent(bean, null));

            // If storage is too small for this package, it is marked failed and never unzipped.
            if (DialogUtils.isStorageInsufficientForSize(bean))

            {
                markFailed(bean);
            } else {
                unzipPackage(bean);
            }

            if (task != null) {
                String message = "errorCode" + task + "##############" + task.getStatus();
            }

            // Removes with the same type-based key that startDownload used to insert.
            if (bean.getType() == 1) {
                taskMap.remove(bean.getVersionId());
            } else {
                taskMap.remove(bean.getChapterId());
            }

            CWLog.e("DownLoad", "completed:下载成功 ");
        }

        // A status of 0 is kept because stopTask sets 0 before pausing the task. Without this
        // check, a stop would be turned into a pause with status 4.
        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.i("DownloadListener", "---paused: ");
            DownLoadInfo bean = (DownLoadInfo) task.getTag();
            if (bean.getStatus() != 0) {
                bean.setStatus(4);
            }

            saveTask(bean);

            if (bean.getType() == 1) {
                taskMap.remove(bean.getVersionId());
            } else {
                taskMap.remove(bean.getChapterId());
            }

            EventBusManager.getDefault().post(new DownloadEvent(bean, null));
        }

        // Deletes the partial file so the next attempt does not reuse it, then saves and posts
        // status 5. The report to ErrorLogReporter includes the task's own status.
        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.i("DownloadListener", "---error: ");

            String message = " ";
            if (task != null) {
                message = "errorCode" + task + "##############" + task.getStatus();
            }
            ErrorLogReporter.getInstance().logError(103, message, "[下载失败]");
            DownLoadInfo bean = (DownLoadInfo) task.getTag();
            File file = new File(bean.getSavePath());
            if (file.exists()) {
                file.delete();
            }
            bean.setStatus(5);

            CWLog.e("DownLoad", "下载失败: " + message + "   " + e.getMessage());
            saveTask(bean);

            EventBusManager.getDefault().post(new DownloadEvent(bean, null));
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Log.i("DownloadListener", "---warn: ");
        }

    };

    /**
     * Works on the stored record when one exists, then saves and posts status 22 before the
     * asynchronous unzip. If the app stops mid-unzip, restoreTasks finds 22 and runs the unzip
     * again. On success the key is set, status becomes 3 and the record leaves taskList but is
     * still saved, so getCompletedTask can find it.
     */
    private void unzipPackage(DownLoadInfo tempBean) {
        CWLog.i("DownloadTask", "STATU_UPZIPING");
        DownLoadInfo bean = findTask(tempBean);
        if (bean != null) {
            tempBean = bean;
        }
        if (tempBean != null) {
            Log.d("DownloadState", "-------------点击18---解压了");
            tempBean.setStatus(22);

            saveTask(tempBean);
            EventBusManager.getDefault().post(new DownloadEvent(tempBean, null));
            // 启动解压任务
            final DownLoadInfo packageInfo = tempBean;
            Log.d("upzip", "##########DownLoad startUpZip##########");
            ZipHelper.getInstance().unzipAsync(tempBean.getSavePath(), unzipDir, new RequestCallback() {

                @Override
                public void success(Object data) {
                    CWLog.e("DownLoad", "##########upzip success##########");
                    generateKey(packageInfo);

                    packageInfo.setStatus(3);
                    if(packageInfo!=null){
                        Log.e("MyWorkFragment", "success: 解压成功"+packageInfo.getModuleId());
                    }
                    taskList.remove(packageInfo);

                    saveTask(packageInfo);

                    CWLog.e("DownloadState", "-------------点击19---成功了" + packageInfo.getStatus());
                    EventBusManager.getDefault().post(new DownloadEvent(packageInfo, null));
                }

                // Forwards to failed(Object) so both kinds of failure clean up the same way.
                @Override
                public void failed(int statusCode, Object data) {
                    failed(data);
                }

                @Override
                public void failed(Object data) {
                    Log.d("upzip", "##########DownLoad failed##########");
                    // Removes the chapter's partly unpacked catalogue directory before status 5 is
                    // set.
                    String filePath = EpaperPathUtils.getCatalogueDir(packageInfo.getBookId(), packageInfo.getChapterId());
                    FileUtils.delete(filePath);
                    // 坏包也删掉，否则重新下载时会直接用这个文件
                    new File(packageInfo.getSavePath()).delete();
                    packageInfo.setStatus(5);
                    saveTask(packageInfo);
                    Log.e("DownloadState", "-------------点击20---解压失败了" + packageInfo.getStatus());
                    EventBusManager.getDefault().post(new DownloadEvent(packageInfo, null));
                }
            });
        }
    }

    /**
     * The key is built only from bookId and chapterId, and it is set just before the record is
     * saved with status 3.
     */
    private void generateKey(DownLoadInfo packageInfo) {
        CWLog.i("DownloadTask", "completed");
        String key = ShareImageUtil.buildKey(packageInfo.getBookId(), packageInfo.getChapterId());
        packageInfo.setKey(key);
    }

    /**
     * A record not yet known is added to taskList. Status 4 is saved even when there is no live
     * task to pause. The event is posted only when a live task exists, and the paused callback
     * then posts and saves again.
     */
    public void pauseTask(DownLoadInfo bean) {

        DownLoadInfo tempBean = findTask(bean);
        if (tempBean == null) {
            taskList.add(bean);
            tempBean = bean;
        }

        tempBean.setStatus(4);
        saveTask(tempBean);

        BaseDownloadTask task;
        Log.i("DownloadListener", "----------------------pauseTask-----------ChapterId: ----------" + tempBean.getChapterId());
        if (bean.getType() == 1) {
            task = taskMap.get(tempBean.getVersionId());
        } else {
            task = taskMap.get(tempBean.getChapterId());
        }

        if (task != null) {
            FileDownloader.getImpl().pause(task.getId());
            EventBusManager.getDefault().post(new DownloadEvent(tempBean, null));
            Log.e("MyWorkFragment", "pauseTask:tempBean.getStatus()== " + tempBean.getStatus());
        }

    }

    /**
     * Sets status 2 and calls startDownload, which builds a new FileDownloader task for the
     * record's URL and save path and replaces any taskMap entry under the same key.
     */
    public void resumeTask(DownLoadInfo bean) {
        CWLog.i("DownloadTask", "resumeTask");
        Log.d("DownloadState", "-----------暂停状态--------");
        DownLoadInfo tempBean = findTask(bean);
        if (tempBean == null) {
            taskList.add(bean);
        } else {
            bean = tempBean;
        }

        bean.setStatus(2);

        Log.d("DownloadState", "-----------暂停状态改变状态--------" + bean.getStatus());
        saveTask(bean);

        startDownload(bean);

        Log.e("MyWorkFragment", "resumeTask:tempBean.getStatus()== " + bean.getStatus());

        EventBusManager.getDefault().post(new DownloadEvent(bean, null));
    }

    /**
     * Does nothing unless a live task is found in taskMap. Status is set to 0 before the paused
     * callback arrives, so the callback keeps 0. The record is removed from taskList but saved
     * with status 0.
     */
    public void stopTask(DownLoadInfo bean) {
        CWLog.i("DownloadTask", "stopTask");
        DownLoadInfo tempBean = findTask(bean);
        if (tempBean == null) {
            tempBean = bean;
        }

        BaseDownloadTask task;
        if (bean.getType() == 1) {
            task = taskMap.get(tempBean.getVersionId());
        } else {
            task = taskMap.get(tempBean.getChapterId());
        }

        if (task != null) {

            FileDownloader.getImpl().pause(task.getId());
            if (taskList.contains(tempBean)) {

                taskList.remove(tempBean);
            }
            Log.d("DownloadState", "-------------点击21---下载状态变成0");
            tempBean.setStatus(0);
            saveTask(tempBean);

            EventBusManager.getDefault().post(new DownloadEvent(tempBean, null));
        }
    }

    public void stopAllTasks() {
        // Walks backwards because stopTask removes entries from taskList. A forward index would
        // skip the element after each removal. Only records with status 1 or 2 are stopped.
        for (int i = taskList.size() - 1; i >= 0; i--) {
            DownLoadInfo bean = taskList.get(i);
            if (bean.getStatus() == 1 || bean.getStatus() == 2) {
                Log.d("DownloadState", "-------------点击24---stopTaskList");
                stopTask(bean);
            }
        }
    }

    /**
     * Returns the stored instance equal to the argument, or null. Callers use it so that updates
     * reach the object already held in taskList.
     */
    public DownLoadInfo findTask(DownLoadInfo bean) {
        DownLoadInfo tempBean;
        int index = taskList.indexOf(bean);
        if (index != -1) {
            tempBean = taskList.get(index);
        } else {
            tempBean = null;
        }
        return tempBean;
    }

    /**
     * Iterates over a copy because resumeTask and addTask can add to taskList during the loop.
     * Statuses 0, 1, 2 and 4 are resumed, 5 is added again, and 22 is unzipped again. Status 3,
     * status 24 and any other value are left alone.
     */
    public void restoreTasks() {
        try {
            for (DownLoadInfo bean : new ArrayList<DownLoadInfo>(taskList)) {
                switch (bean.getStatus()) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        resumeTask(bean);
                        break;
                    case 5:
                        addTask(bean);
                        break;
                    case 22:
                        unzipPackage(bean);
                        break;
                    default:
                        break;
                }
            }
        } catch (ConcurrentModificationException e) {
        }
    }

    /**
     * Runs only from the constructor. DownloadDao.loadAll must return a list, because size() is
     * called on it at once.
     */
    private void loadTasks() {
        taskList = DownloadDao.loadAll();
        if (taskList.size() > 0) {
            restoreTasks();
        }
    }

    /**
     * The save runs later on TaskExecutor and writes whatever the shared bean holds at that
     * moment. Saves may therefore store a newer state than the one current at the call.
     */
    private void saveTask(final DownLoadInfo bean) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadDao.save(bean);
            }
        }, 10);
    }

    /**
     * Queries DownloadDao rather than taskList, because unzipped records have already left
     * taskList. Returns the record only if its status is 3 and its catalogue directory still
     * exists, and null otherwise.
     */
    public DownLoadInfo getCompletedTask(String bookId, String chapterId) {
        DownLoadInfo bean = DownloadDao.query(bookId, chapterId);
        if (bean == null) {
            return null;
        }
        if (bean.getStatus() != 3) {
            return null;
        }
        if(!new File(EpaperPathUtils.getCatalogueDir(bookId, chapterId)).exists()){
            return null;
        }
        return bean;
    }

    /**
     * Same rule as getCompletedTask, using the four ids and the module-level catalogue directory.
     */
    public DownLoadInfo getCompletedTaskByIds(String bookId, String chapterId,
                                              String moduleId, String resourceId) {
        DownLoadInfo bean = DownloadDao.queryByIds(bookId, chapterId, moduleId, resourceId);
        if (bean == null) {
            return null;
        }
        if (bean.getStatus() != 3) {
            return null;
        }
        if (!new File(EpaperPathUtils.getCatalogueDirForModule(bookId, chapterId, moduleId, resourceId)).exists()){
            return null;
        }
        return bean;
    }

    /**
     * Returns an empty string when no record is stored for the book and chapter.
     */
    public String getSavePath(String bookId, String chapterId) {
        DownLoadInfo bean = DownloadDao.query(bookId, chapterId);
        if (bean == null) {
            return "";
        }
        return bean.getSavePath();
    }

    /**
     * A null or empty list does nothing. Each package is stopped and then its catalogue directory
     * is deleted. Exceptions are caught per item, so one failure does not stop the rest.
     */
    public void deletePackages(List<DownLoadInfo> packages) {
        Log.d("DownloadState", "-------------点击23---deletePackages");
        if (packages == null || packages.size() == 0) {
            return;
        }
        for (DownLoadInfo item : packages) {
            try {
                stopTask(item);
                String filePath = EpaperPathUtils.getCatalogueDir(item.getBookId(), item.getChapterId());
                FileUtils.delete(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the chapter's catalogue directory and saves and posts status 5. It is called from
     * the completed callback when storage is too small.
     */
    public void markFailed(DownLoadInfo bean) {
        String filePath = EpaperPathUtils.getCatalogueDir(bean.getBookId(), bean.getChapterId());
        FileUtils.delete(filePath);
        bean.setStatus(5);
        saveTask(bean);
        EventBusManager.getDefault().post(new DownloadEvent(bean, null));
    }

    /**
     * Allows one network thread and up to 15 retries, and tags the task with its record so the
     * listener can find it. The task goes into taskMap before start(), so pauseTask and stopTask
     * can reach it before the first callback.
     */
    private void startDownload(DownLoadInfo bean) {
        FileDownloader fileDownloader = FileDownloader.getImpl();
        fileDownloader.setMaxNetworkThreadCount(1);
        BaseDownloadTask task = fileDownloader.create(bean.getUrl())
                .setPath(bean.getSavePath())
                .setAutoRetryTimes(15)
                .setTag(bean)
                .setListener(downloadListener);
        if (bean.getType() == 1) {
            taskMap.put(bean.getVersionId(), task);
        } else {
            taskMap.put(bean.getChapterId(), task);
        }
        task.start();
    }

    /**
     * 分享页的参数：查询串整体做URL安全的Base64，放在参数p中，如 "a=1&b=2" 变成 "p=YT0xJmI9Mg"
     */
    public static String encodeUrlParam(String query) {
        // URL_SAFE, NO_WRAP and NO_PADDING keep the value free of '+', '/', '=' and line breaks,
        // so it can go into a URL as it is. UTF-8 is always available in Java, so the bare "p="
        // fallback is not expected to be returned.
        try {
            return "p=" + Base64.encodeToString(query.getBytes("UTF-8"),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException e) {
            return "p=";
        }
    }

    /**
     * Returns exactly what encodeUrlParam returns for the same query.
     */
    public static String encode(String query) {
        return encodeUrlParam(query);
    }

    /**
     * Also just delegates to encodeUrlParam. It adds no signature beyond the encoding.
     */
    public static String signQuery(String query) {
        return encodeUrlParam(query);
    }

    /**
     * 作答结果分享页地址：baseUrl 加上编码后的 clientId、userId、brandId、versionId、doWorkId 和 parentVersionId
     */
    public static String buildShareUrl(Context context, String baseUrl, String versionId, String parentVersionId,
                                       String doWorkId) {
        // The str_share_para resource is filled with five values, and parentVersionId is appended
        // before encoding, so it ends up inside p. Java string joining turns a null
        // parentVersionId into the text "null". The current user info must be set, because
        // getUserId is called on it.
        String query = context.getString(AppResources.StringRes.str_share_para, AppConfig.appId,
                String.valueOf(EApplication.getInstance().getUserInfo().getUserId()),
                String.valueOf(EApplication.appId), versionId, doWorkId)
                + "&parentVersionId=" + parentVersionId;
        return baseUrl + encodeUrlParam(query);
    }
}
