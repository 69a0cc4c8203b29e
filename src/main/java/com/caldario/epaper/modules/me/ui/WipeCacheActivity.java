/*
 * A screen that shows and clears two caches: offline package files under the package cache path,
 * and the videos tracked by the DownloadCenter. init computes both sizes on a background task and
 * posts the label texts back to the UI thread. Each wipe button stores its id in selectedWipeId
 * and opens a confirmation dialog, whose confirm button uses that id to choose the wipe routine.
 * Both wipes run through TaskExecutor and then return to the UI thread to reset their label and
 * hide the progress bar.
 */
package com.caldario.epaper.modules.me.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.FileSizeUtils;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.widget.CustomDialog;
import com.lecloud.sdk.download.control.DownloadCenter;
import com.lecloud.sdk.download.info.LeDownloadInfo;

import java.io.File;
import java.util.List;

/**
 * 清除缓存界面
 */
public class WipeCacheActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 离线资源大小
     */
    private TextView offlineFilesSizeView;

    /**
     * 视频文件大小
     */
    private TextView videoFileSizeView;

    /**
     * 离线包文件的缓存路径
     */
    private String packageCachePath = EpaperPathUtils.getPackageCachePath();

    /**
     * 离线包视频文件的缓存路径
     */
    private String videoCachePath = EpaperPathUtils.getVideoCachePath();

    /**
     * Built in the constructor from packageCachePath, which field initialization has already set
     * by then.
     */
    private File packageCacheDir;

    /**
     * Sizes are held in megabytes for display.
     */
    private float packageCacheSize;

    private float videoCacheSize = 0;

    /**
     * -1 means no wipe has been chosen; onClick sets it, and the dialog's confirm button reads it.
     */
    private int selectedWipeId = -1;

    public WipeCacheActivity() {
        packageCacheDir = new File(packageCachePath);
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_wipe_cache;
    }

    @Override
    protected void findViews() {
        offlineFilesSizeView = (TextView) findViewById(AppResources.IdRes.tx_offline_files_size);
        videoFileSizeView = (TextView) findViewById(AppResources.IdRes.tx_video_file_size);
    }

    @Override
    protected void initEvent() {
        findViewById(AppResources.IdRes.btn_wipe_package_cache).setOnClickListener(this);
        findViewById(AppResources.IdRes.btn_wipe_video_cache).setOnClickListener(this);
        setGoBackListener(new GoBackListener() {

            @Override
            public void goBack() {
                onBackPressed();
            }
        });
    }

    @Override
    protected void init() {
        setTitleText("清除缓存");
        calculateCacheSize();
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the title-bar back action finish with RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Clears the download records and deletes both the package and video directories. It then
     * resets only the offline label and broadcasts ACTION_PACKAGE_DELETE from the UI thread.
     */
    private void wipePackageCache() {
        showMiddleProgressBar(getTitleText());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadDao.clearAll();
                FileUtils.delete(packageCachePath);
                FileUtils.delete(videoCachePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineFilesSizeView.setText("0.0M");
                        hideMiddleProgressBar();
                        sendBroadcast(new Intent("ACTION_PACKAGE_DELETE"));
                    }
                });
            }
        }, 10);
    }

    /**
     * Cancels the DownloadCenter's entries one at a time, always taking the head of the list, and
     * then resets the video label on the UI thread.
     */
    private void wipeVideoCache() {
        showMiddleProgressBar(getTitleText());
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DownloadCenter leDownload = DownloadCenter.getInstances(getApplicationContext());
                List<LeDownloadInfo> infoList = leDownload.getDownloadInfoList();
                while ((infoList != null && infoList.size() > 0)) {
                    leDownload.cancelDownload(infoList.get(0), true);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMiddleProgressBar();
                        videoFileSizeView.setText("0.0M");
                    }
                });
            }
        }, 10);
    }

    private void calculateCacheSize() {
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // Dividing by 1024 * 1024 turns bytes into megabytes, so 5,242,880 bytes shows as
                // 5.0MB.
                packageCacheSize = FileSizeUtils.getFileSize(packageCacheDir) / (1024 * 1024);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineFilesSizeView.setText(packageCacheSize + "MB");
                    }
                });

                DownloadCenter leDownload = DownloadCenter.getInstances(getApplicationContext());
                List<LeDownloadInfo> infoList = leDownload.getDownloadInfoList();
                // Adds up the file lengths of all the DownloadCenter entries, in bytes.
                for (int i = 0; i < infoList.size(); i++) {
                    videoCacheSize += infoList.get(i).getFileLength();
                }
                if (videoCacheSize > 0) {
                    // Converts to megabytes only when something was counted; for example,
                    // 3,145,728 bytes becomes 3.0 and is shown as "3.00MB".
                    videoCacheSize = (float) videoCacheSize / (1024 * 1024);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String videoCacheSize_tmp = String
                                .format("%.2f", videoCacheSize);
                        videoFileSizeView.setText(videoCacheSize_tmp + "MB");
                    }
                });
            }
        }, 10);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == AppResources.IdRes.btn_wipe_package_cache) {
            selectedWipeId = AppResources.IdRes.btn_wipe_package_cache;
            showConfirmDialog(getString(AppResources.StringRes.str_confirm_wipe_package_file));
        } else if (id == AppResources.IdRes.btn_wipe_video_cache) {
            selectedWipeId = AppResources.IdRes.btn_wipe_video_cache;
            showConfirmDialog(getString(AppResources.StringRes.str_confirm_wipe_video_file));
        }
    }

    /**
     * The dialog is shared by both wipe buttons, and its confirm action checks selectedWipeId to
     * pick the package or video wipe; cancel only dismisses it.
     */
    private void showConfirmDialog(String text) {
        final CustomDialog dialog = new CustomDialog(this, false, false);
        dialog.setMessage(text);
        dialog.setCancelable(true);
        dialog.setNegativeButton(getString(AppResources.StringRes.str_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        dialog.setPositiveButton(getString(AppResources.StringRes.str_confirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (selectedWipeId == AppResources.IdRes.btn_wipe_package_cache)
                            wipePackageCache();
                        else if (selectedWipeId == AppResources.IdRes.btn_wipe_video_cache) {
                            selectedWipeId = AppResources.IdRes.btn_wipe_video_cache;
                            wipeVideoCache();
                        }
                    }
                }, true).show();
    }
}
