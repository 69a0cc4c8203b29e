/*
 * Shows the app's common prompts. These are free-space checks and warnings before downloads, a
 * toast chosen by the kind of request failure, and a top banner that closes itself. There is also
 * a mobile-network download confirmation shared by several screens, and an exit dialog that saves
 * work in progress. Free space is measured on the volume that holds EpaperPathUtils.getRootDir().
 * Each download wrapper hands confirmMobileDownload a Runnable that updates its own screen. The
 * dialog helpers skip showing anything when given an activity that is finishing.
 */
package com.caldario.epaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.CatalogueInfo;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.ui.CatalogNewActivity;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity2;
import com.caldario.epaper.modules.me.ui.BuyServiceActivity;
import com.caldario.epaper.modules.me.ui.MyWorkFragment;
import com.caldario.epaper.modules.scan.ui.EpaperQRInfoActivity;
import com.caldario.epaper.modules.scan.ui.NewTypeQrDetailActivity;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.widget.RecordPermissionDialog;
import com.caldario.epaper.widget.TopWarningDialog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 常用提示框：存储空间不足、移动网络下载确认、请求失败提示、退出保存答案等
 */
public class DialogUtils {

    /**
     * 录音、解压至少需要的剩余空间（MB）
     */
    private static final long MIN_FREE_MB = 20;

    /**
     * Walks up from the root directory to the nearest ancestor that exists, because getUsableSpace
     * reports 0 for a path that does not exist. If no ancestor exists the result is
     * Long.MAX_VALUE, so every space check passes.
     */
    private static long getFreeMB() {
        File dir = new File(EpaperPathUtils.getRootDir());
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return Long.MAX_VALUE;
        }
        // Bytes are divided by 1,048,576 and truncated, so 20.9 MB counts as 20.
        return dir.getUsableSpace() / (1024 * 1024);
    }

    /**
     * 剩余空间是否不足
     */
    public static boolean isStorageInsufficient(DownLoadInfo info) {
        return getFreeMB() < MIN_FREE_MB;
    }

    public static boolean isResourceBlocked(DownLoadInfo info) {
        return isStorageInsufficient(info);
    }

    /**
     * 剩余空间是否放不下这个包（包大小以MB计，解压需要再留同样大小）
     */
    public static boolean isStorageInsufficientForSize(DownLoadInfo info) {
        // A missing, empty or unparseable size counts as 0, which leaves only the 20 MB floor.
        float size = 0;
        if (info != null && !TextUtils.isEmpty(info.getSize())) {
            try {
                size = Float.parseFloat(info.getSize());
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        // The size is doubled for download plus unzip, then truncated. A size of "30" needs 80 MB
        // free, and "1.7" needs 20 + 3 = 23 MB.
        return getFreeMB() < MIN_FREE_MB + (long) (size * 2);
    }

    /**
     * Same check as isStorageInsufficientForSize: true means the package and its unzipped copy
     * would not fit.
     */
    public static boolean needsSizeConfirm(DownLoadInfo info) {
        return isStorageInsufficientForSize(info);
    }

    public static void showSdFullDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(AppResources.StringRes.sd_full_tip));
    }

    public static void showBlockedDialog(Activity activity) {
        showSdFullDialog(activity);
    }

    public static void showSdFullDialogWithMessage(Activity activity, String size) {
        // The size string is inserted into the sd_full_size_tip text exactly as given.
        showMessageDialog(activity, activity.getString(AppResources.StringRes.sd_full_size_tip, size));
    }

    public static void showSizeDialog(Activity activity, String size) {
        showSdFullDialogWithMessage(activity, size);
    }

    /**
     * Single-button notice; the button is given no listener of its own.
     */
    private static void showMessageDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(AppResources.StringRes.tip);
        dialog.setMessage(message);
        dialog.setPositiveButton(activity.getString(AppResources.StringRes.i_know), null);
        dialog.show();
    }

    /**
     * 请求失败提示：无网络、超时或服务器错误
     */
    public static void showRequestError(Context context, Object error) {
        // Being offline is checked first, so no server message is shown when there is no network.
        // A String error is shown only when it is non-empty. Any other error object, such as
        // another Volley error type, gets the generic request_failed text.
        if (!NetworkUtils.isOnline() || error instanceof NoConnectionError) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        } else if (error instanceof TimeoutError) {
            ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.connect_timeout);
        } else if (error instanceof String && !TextUtils.isEmpty((String) error)) {
            ToastUtil.INSTANCE.toastCenterError((String) error);
        } else {
            ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.request_failed);
        }
    }

    /**
     * 录音失败（录音权限被关闭）
     */
    public static void showPromptDialog(Context context) {
        // A non-Activity context skips the finishing check and always shows the dialog.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new RecordPermissionDialog(context).show();
    }

    public static void showTopToast(Context context, String message) {
        showTopToastAt(context, message, -1);
    }

    /**
     * 顶部提示，2秒后消失；y 小于0 时用默认位置
     */
    public static void showTopToastAt(Context context, String message, int y) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The window is pinned to the top. y is applied as an offset only when it is 0 or more, so
        // the -1 passed by showTopToast keeps the window's own position.
        final TopWarningDialog dialog = new TopWarningDialog(context, message);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            if (y >= 0) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.y = y;
                window.setAttributes(params);
            }
        }
        dialog.show();
        // Dismissal is posted to the main thread after 2000 ms. The isShowing check skips a banner
        // that is already closed, and any exception from dismiss is only logged.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 2000);
    }

    /**
     * 非WiFi网络下载确认，确定后执行onConfirm并开始下载
     */
    private static void confirmMobileDownload(final Activity activity, final DownLoadInfo info, final Runnable onConfirm) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(AppResources.StringRes.tip);
        dialog.setMessage(activity.getString(AppResources.StringRes.mobile_download_tip));
        dialog.setNegativeButton(activity.getString(AppResources.StringRes.cancel), null);
        // Cancel has no listener, so nothing is queued. On confirm the screen's Runnable runs
        // before addTask, so its progress UI is in place before the task is queued.
        dialog.setPositiveButton(activity.getString(AppResources.StringRes.download_continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                        DownloadManager.getInstance().addTask(info);
                    }
                });
        dialog.show();
    }

    /**
     * This wrapper and the ones below differ only in the screen update they pass to
     * confirmMobileDownload.
     */
    public static void showMobileDownloadDialog(final BaseActivity activity, final DownLoadInfo info) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                activity.showDownloadProgress();
            }
        });
    }

    public static void showWifiDownloadHint(final BaseActivity activity, final DownLoadInfo info) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                // The QR info screen shows progress for this specific download. Other screens use
                // the base activity's generic progress.
                if (activity instanceof EpaperQRInfoActivity) {
                    ((EpaperQRInfoActivity) activity).showDownloadingProgress(info);
                } else {
                    activity.showDownloadProgress();
                }
            }
        });
    }

    public static void showWifiDownloadDialog(Activity activity, DownLoadInfo info, final MyWorkFragment fragment) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                // The fragment is only touched when the user confirms.
                fragment.showCircleProgress();
            }
        });
    }

    public static void showCatalogDownloadDialog(final CatalogNewActivity activity, final DownLoadInfo info,
                                                 final CatalogueInfo catalogue, final CatalogNewActivity.ChapterHolder holder) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                activity.onDownloadStarted(info, catalogue, holder);
            }
        });
    }

    public static void showCatalogDownloadDialog(final BuyServiceActivity activity, final DownLoadInfo info,
                                                 final CatalogueInfo catalogue, final BuyServiceActivity.CatalogItemHolder holder) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                activity.showDownloadTask(info, catalogue, holder);
            }
        });
    }

    public static void showQrDownloadDialog(final NewTypeQrDetailActivity activity, final DownLoadInfo info,
                                            final NewTypeQrDetailActivity.ItemHolder holder, final int position) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                activity.showDownloadingState(info, holder, position);
            }
        });
    }

    public static void showContentDownloadDialog(final NewContentActivity2 activity, final DownLoadInfo info,
                                                 final ModuleContent content, final NewContentActivity2.ItemViewHolder holder,
                                                 final int position) {
        confirmMobileDownload(activity, info, new Runnable() {
            @Override
            public void run() {
                activity.setPendingDownload(info, content, holder, position);
            }
        });
    }

    /**
     * 退出作答：保存答案、图片、用时后关闭页面
     */
    public static void showSubmitExitDialog(final Activity activity, final String answerJson, final String answerKey,
                                            boolean isSubmitting, final String photoKey, final List<?> photoList,
                                            final String timeKey, final int seconds) {
        // isSubmitting only picks the message text; the confirm action is the same either way.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(AppResources.StringRes.tip);
        dialog.setMessage(activity.getString(isSubmitting ? AppResources.StringRes.exit_while_submitting
                : AppResources.StringRes.exit_save_answer));
        dialog.setNegativeButton(activity.getString(AppResources.StringRes.cancel), null);
        dialog.setPositiveButton(activity.getString(AppResources.StringRes.exit_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The answer JSON is stored only when it is non-empty, and the photos only
                        // when the list has entries. Otherwise any values saved earlier under
                        // those keys stay as they were.
                        if (!TextUtils.isEmpty(answerJson)) {
                            SharedPrefCache.getInstance().saveSerializable(answerKey, answerJson);
                        }
                        if (photoList != null && !photoList.isEmpty()) {
                            // The photos are copied into an ArrayList, which is Serializable,
                            // because the caller's List type may not be.
                            SharedPrefCache.getInstance().saveSerializable(photoKey,
                                    (Serializable) new ArrayList<Object>(photoList));
                        }
                        // Elapsed seconds are saved on every confirmed exit, before finish()
                        // closes the page.
                        CWSys.setSharedInt(timeKey, seconds);
                        activity.finish();
                    }
                });
        dialog.show();
    }
}
