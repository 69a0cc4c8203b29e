/*
 * Shows a list of download items passed in through intent extras and turns each tap into a
 * download, pause, resume or open action chosen by the item's status. loadData reads the list, the
 * servers, a preview flag and a string once. A boolean extra, or any server with getRequired()
 * equal to 1, replaces the list with an empty-state view. While registered on the event bus,
 * download events for items in the list set currentDownload and drive the shared progress dialog.
 * A status-3 event re-enters handleItemStatus with isClickStart false, so only the tapped item
 * opens automatically.
 */
package com.caldario.epaper.modules.scan.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.scan.adapter.DownloadListAdapter;
import com.caldario.epaper.modules.scan.answercard.Navigator;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EpaperQRInfoActivity extends BaseActivity {
    private ListView fileListView;
    private LinearLayout noDataLayout;
    private DownloadListAdapter fileAdapter;

    /**
     * Holds the INTENT_FLAG_OBJ list, and onEventMainThread drops any event whose item is not
     * contained in it; it stays null when flagType is true, so every event is then ignored.
     */
    private List<DownLoadInfo> downloadInfos;
    private DownLoadInfo currentDownload;
    /**
     * Read from INTENT_FLAG_STR and passed unchanged to Navigator.navigate when a finished item is
     * opened.
     */
    private String infoString;
    /**
     * Read by hasRequiredServer and also handed to Navigator.navigate.
     */
    private List<EpaperInfo.Server> servers;
    /**
     * When true, loadData shows the empty view and never builds the adapter or reads the list.
     */
    private Boolean flagType;
    /**
     * Picks the Navigator.navigate overload that takes the flag, and lets setupFileAdapter show
     * the list whatever the publish state.
     */
    boolean previewMode;
    /**
     * The last tapped item; isSameResource compares event items with it, so a completion event
     * opens only this one.
     */
    private DownLoadInfo clickedDownload;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_loading_files;
    }

    @Override
    protected void findViews() {
        fileListView = (ListView) findViewById(AppResources.IdRes.loading_files_lv);
        noDataLayout = (LinearLayout) findViewById(AppResources.IdRes.no_data);
    }

    @Override
    protected void initEvent() {
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownLoadInfo info = (DownLoadInfo) parent.getItemAtPosition(position);
                clickedDownload = info;
                // isClickStart true makes status 3 open the item at once, with no same-resource or
                // dialog check.
                handleItemStatus(info, true);
            }
        });
        // Closing the progress dialog pauses the transfer when its status is 1 or 2.
        // currentDownload is the item from the latest download event for this list, which may not
        // be the clicked one.
        setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentDownload != null) {
                    switch (currentDownload.getStatus()) {
                        case 1:
                        case 2:
                            DownloadManager.getInstance().pauseTask(currentDownload);
                            break;
                    }
                }

            }
        });
    }

    /**
     * Statuses 0 and 5 start a download after storage and network checks, 1 and 2 pause, and 4
     * resumes on Wi-Fi or hands the item to the Wi-Fi hint dialog. Status 3 opens the item through
     * Navigator. When called from an event (isClickStart false), status 3 opens only if the item
     * matches clickedDownload and the progress dialog is still showing, and that dialog is hidden
     * first.
     */
    private void handleItemStatus(DownLoadInfo info, boolean isClickStart) {
        boolean hasOnClickStart = false;
        if (info != null) {
            switch (info.getStatus()) {
                case 0:
                case 5:
                    // Storage is checked before the network, so a full disk shows its dialog even
                    // when offline.
                    if (DialogUtils.isStorageInsufficientForSize(info)) {
                        DialogUtils.showSdFullDialogWithMessage(this, info.getSize());
                    } else {
                        if (NetworkUtils.isOnline()) {
                            startDownloadWithCheck(info);
                        } else {
                            ToastUtil.INSTANCE.toastCenterNoNetError();
                        }
                    }
                    break;
                case 1:
                    DownloadManager.getInstance().pauseTask(info);
                    break;
                case 2:
                    DownloadManager.getInstance().pauseTask(info);
                    break;
                //已完成状态
                case 3:
                    if (!isClickStart) {
                        hasOnClickStart = isSameResource(info);
                        // If the dialog is no longer showing, or the item is not the tapped one,
                        // break leaves it unopened.
                        if (hasOnClickStart && isDownloadProessBarShowing()) {
                            hideDownloadProgress();
                        } else {
                            break;
                        }
                    }
                    //已经下载的状态点击直接看
                    if (previewMode) {
                        Navigator.navigate(AppResources.StringRes.go_back, this, info, infoString, servers, previewMode);
                    } else {
                        Navigator.navigate(AppResources.StringRes.go_back, this, info, infoString, servers);
                    }
                    break;
                case 4:
                    // Status 4 resumes immediately only on Wi-Fi; on other networks the item goes
                    // to DialogUtils.showWifiDownloadHint and is not resumed here.
                    if (NetworkUtils.isOnline()) {
                        if (NetworkUtils.isWifiOnline()) {
                            showDownloadingProgress(info);
                            DownloadManager.getInstance().resumeTask(info);
                        } else {
                            DialogUtils.showWifiDownloadHint(this, info);
                        }
                    } else {
                        ToastUtil.INSTANCE.toastCenterNoNetError();
                    }
                    break;
            }
        } else if (DialogUtils.isStorageInsufficientForSize(info)) {
            DialogUtils.showSdFullDialogWithMessage(this, info.getSize());
        } else {
            startDownloadWithCheck(info);
        }

    }

    /**
     * Only on Wi-Fi is the task added and the progress dialog shown; otherwise the item goes to
     * the Wi-Fi hint dialog and no task is added here.
     */
    private void startDownloadWithCheck(DownLoadInfo info) {
        if (NetworkUtils.isWifiOnline()) {
            showDownloadingProgress(info);
            DownloadManager.getInstance().addTask(info);
        } else {
            DialogUtils.showWifiDownloadHint(this, info);
        }
    }


    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.qr_info);
        // Registers for download events; onResume registers again only if onStop dropped the
        // registration.
        EventBusManager.getInstance().register(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadData() {
        // Every step sits in one try block, so a failed cast or a null list stops the rest of the
        // method and is only logged.
        try {
            servers = (List<EpaperInfo.Server>) getIntent().getSerializableExtra("INTENT_FLAG_OBJ_LIST");
            flagType = getIntent().getBooleanExtra("INTENT_FLAG_TYPE", false);
            previewMode = getIntent().getBooleanExtra("INTENT_FLAG_PRE_VIEW", false);
            if (flagType) {
                noDataLayout.setVisibility(View.VISIBLE);
                fileListView.setVisibility(View.INVISIBLE);
            } else {
                downloadInfos = new ArrayList<>();
                downloadInfos = (ArrayList<DownLoadInfo>) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");

                CWLog.d("Scan", "Size=" + downloadInfos.size());
                infoString = getIntent().getStringExtra("INTENT_FLAG_STR");
                setupFileAdapter(downloadInfos);
            }

            // Runs after either branch above, so a required server overrides both: the list is
            // hidden and the empty view shows the no_erweima image with a blank hint.
            if (hasRequiredServer()) {
                fileListView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                TextView tip = (TextView) findViewById(AppResources.IdRes.show_tip);
                tip.setHint("");
                ImageView iv = (ImageView) findViewById(AppResources.IdRes.no_data_iv);
                iv.setImageResource(AppResources.DrawableRes.no_erweima);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CWLog.d("Scan", e.toString());
        }
    }

    /**
     * Returns true at the first server whose getRequired() is 1; a null or empty list gives false.
     * Example: values 0, 1, 0 stop at index 1 and return true.
     */
    private boolean hasRequiredServer() {
        boolean noNeedPay = false;
        if (servers == null || servers.size() == 0) {
            return noNeedPay;
        } else {
            for (int i = 0; i < servers.size(); ++i) {
                if (servers.get(i).getRequired() == 1) {
                    noNeedPay = true;
                    break;
                }
            }
        }
        return noNeedPay;
    }

    @Override
    protected void onResume() {
        if (!EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().register(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Events stop and the progress dialog is hidden only when this activity is no longer on
        // top; otherwise it stays registered while stopped.
        if (EventBusManager.getInstance().isRegistered(this) && !isTopActivity()) {
            EventBusManager.getInstance().unregister(this);
            hideDownloadProgress();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().unregister(this);
        }
    }

    /**
     * Filters by list membership, so currentDownload only ever holds an item of this list.
     */
    public void onEventMainThread(DownloadEvent event) {
        DownLoadInfo info = event.getDownLoadInfo();
        if (downloadInfos != null && downloadInfos.contains(info)) {
            currentDownload = info;
            onDownloadStateChanged(info);

        }
    }

    /**
     * Shows the list when the first item's getIsPublish() is 1, when EApplication.appId equals the
     * current user's id, or in preview mode. Otherwise it shows the empty view with the saoyisao
     * image. Only the first item's flag is read. With an empty list, get(0) throws and the catch
     * leaves the views as they were.
     */
    private void setupFileAdapter(List<DownLoadInfo> downloadInfos) {
        try {
            if ((downloadInfos != null && downloadInfos.get(0).getIsPublish() == 1) || EApplication.appId == EApplication.getInstance().getUserInfo().getUserId() || previewMode) {
                fileAdapter = new DownloadListAdapter(this, downloadInfos);
                fileListView.setAdapter(fileAdapter);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
                TextView tip = (TextView) findViewById(AppResources.IdRes.show_tip);
                tip.setHint("");
                ImageView iv = (ImageView) findViewById(AppResources.IdRes.no_data_iv);
                iv.setImageResource(AppResources.DrawableRes.saoyisao);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For status 3 the item opens through handleItemStatus only if its catalogue directory exists.
     * If it is missing, the dialog is hidden, a retry toast is shown and error code 9 is logged
     * with the name, book id and chapter id. Status 5 hides the dialog with the same toast, status
     * 24 hides the cancel button, and any other status changes nothing.
     */
    private void onDownloadStateChanged(DownLoadInfo info) {
        switch (info.getStatus()) {
            // 成功状态
            case 3: {

                String jsonPath = EpaperPathUtils.getCatalogueDir(info.getBookId(), info.getChapterId());
                if (!new File(jsonPath).exists()) {
                    hideDownloadProgress();

                    ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
                    ErrorLogReporter.getInstance().logError(9, "解压后没有找到指定module",
                            info.getResourceName() + ": " + info.getBookId() + " :" + info.getChapterId());
                    return;
                } else {
                    handleItemStatus(info, false);
                }
            }
            break;
            // 失败状态
            case 5: {
                hideDownloadProgress();
                ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
                break;
            }
            case 24:
                hideCancelButtonOfDownloadProgress();
                break;
        }
    }


    /**
     * Shows the progress dialog shared by all items, with its cancel button.
     */
    public void showDownloadingProgress(DownLoadInfo info) {
        showDownloadProgress();
        showCancelButtonOfDownloadProgress();
    }

    /**
     * Matches book, chapter, module and version ids. The clicked module id is turned into text
     * with "" + before equals, so the two must have equal text. Returns false when nothing has
     * been tapped yet.
     */
    private boolean isSameResource(DownLoadInfo downloadInfo) {
        return clickedDownload != null
                && downloadInfo.getBookId().equals(clickedDownload.getBookId()) && downloadInfo.getChapterId().equals(clickedDownload.getChapterId())
                && downloadInfo.getModuleId().equals("" + clickedDownload.getModuleId())
                && downloadInfo.getVersionId().equals(clickedDownload.getVersionId());
    }

}
