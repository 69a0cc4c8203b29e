/*
 * Lists resource items from the INTENT_FLAG_OBJ extra and, on tap, downloads, pauses, resumes or
 * opens each one by its status and module id. Module 7 skips downloading and opens directly. A
 * tapped item is stored in holderByInfo with a new ItemHolder. Download events set eventInfo and,
 * on status 3, open the resource once its module JSON file exists. Outside preview mode, opening
 * goes through ModuleEntryHandler, whose callback may lead to buying a service; in preview mode,
 * openByModuleType picks the screen by module id.
 */
package com.caldario.epaper.modules.scan.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.MultipleServicesDialog;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.scan.adapter.ResourceListAdapter;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ModuleEntryHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.widget.ReadChooseDialog;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewTypeQrDetailActivity extends BaseActivity {

    private ListView listView;
    /**
     * loadData replaces this with the extra's list; the click listener indexes it by position, so
     * it must match what the adapter shows.
     */
    private List<DownLoadInfo> resourceList = new ArrayList<DownLoadInfo>();
    private ResourceListAdapter resourceAdapter;
    private boolean previewMode;
    /**
     * The item from the latest download event, for any item, not only the tapped one; dismissing
     * the progress dialog pauses it when its status is 1 or 2.
     */
    private DownLoadInfo eventInfo;
    /**
     * The last tapped item; isSameResource compares against it, so an event-driven open happens
     * only for this item.
     */
    private DownLoadInfo selectedInfo;
    /**
     * Filled on each tap of a non-module-7 item that has a url; a tap on an item equal to a stored
     * key replaces its holder. findHolderFor matches keys by module and version id.
     */
    private Map<DownLoadInfo, ItemHolder> holderByInfo = new HashMap<DownLoadInfo, ItemHolder>();
    private ItemHolder pendingHolder;
    private int pendingPosition;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_new_content;
    }

    @Override
    protected void findViews() {
        titleBar = (TitleBar) findViewById(AppResources.IdRes.activity_base_titlebar);
        listView = (ListView) findViewById(AppResources.IdRes.list_view);
    }

    @Override
    protected void initEvent() {
        listView.setOnItemClickListener(itemClickListener);
        // loadData calls setData on this adapter, so this must run first; otherwise the resulting
        // exception is caught and the list stays empty.
        resourceAdapter = new ResourceListAdapter(this, resourceList);
        listView.setAdapter(resourceAdapter);
        // The pause targets eventInfo, the last item an event reported, which need not be the item
        // on screen.
        setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (eventInfo != null) {
                    switch (eventInfo.getStatus()) {
                        case 1:
                        case 2:
                            DownloadManager.getInstance().pauseTask(eventInfo);
                            break;
                    }
                }
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Reads resourceList directly, not the adapter; the holder captures only the row's
                // icon view.
                DownLoadInfo info = resourceList.get(position);
                ItemHolder holder = new ItemHolder();
                selectedInfo = info;

                holder.icon = (ImageView) view.findViewById(AppResources.IdRes.item_iocn);
                // isClickStart true makes openResource show the progress dialog and skip the
                // same-item check.
                handleItemClick(info, holder, position, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void init() {
        setTitleText("资源详情");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadData() {
        try {
            // A missing extra leaves resourceList null, so later taps throw in get and the
            // listener's catch swallows it.
            resourceList = (ArrayList<DownLoadInfo>) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
            previewMode = getIntent().getBooleanExtra("INTENT_FLAG_PRE_VIEW", false);

            resourceAdapter.setData(resourceList);
        } catch (Exception e) {
            e.printStackTrace();
        }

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
        if (EventBusManager.getInstance().isRegistered(this) && !isTopActivity()) {
            EventBusManager.getInstance().unregister(this);
            hideDownloadProgress();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (EventBusManager.getInstance().isRegistered(this)) {
            EventBusManager.getInstance().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Module id 7 opens at once whatever its status; any other item needs a non-empty url,
     * otherwise a not-published toast is shown. Statuses 0 and 5 download after storage and
     * network checks, and 1 and 2 pause. Status 3 opens the item if its module JSON file exists,
     * otherwise resets it to 0 and downloads again. Status 4 resumes on Wi-Fi or shows the QR
     * download dialog. A non-numeric module id makes Integer.valueOf throw, and the catch ends the
     * tap.
     */
    public void handleItemClick(DownLoadInfo info, final ItemHolder holder, final int position, boolean isClickStart) {
        try {
            if (7 == Integer.valueOf(info.getModuleId())) {
                openResource(info, previewMode, isClickStart);
            } else if (TextUtils.isEmpty(info.getUrl())) {
                showToastError(AppResources.StringRes.package_no_publish);
                return;
            } else {
                holderByInfo.put(info, holder);
                switch (info.getStatus()) {
                    case 0:
                    case 5:
                        if (DialogUtils.isStorageInsufficientForSize(info)) {
                            DialogUtils.showSdFullDialogWithMessage(this, info.getSize());
                        } else {
                            if (NetworkUtils.isOnline()) {
                                // The task is paused, and resumed on Wi-Fi only, before it is added.
                                // This runs only when storage and the network checks pass.
                                DownloadManager.getInstance().pauseTask(info);
                                if (NetworkUtils.isWifiOnline()) {
                                    DownloadManager.getInstance().resumeTask(info);
                                }
                                // Repeats the Wi-Fi check: on Wi-Fi it shows the dialog and adds
                                // the task, otherwise it shows the QR download dialog.
                                startDownloadForItem(info, holder, position);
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
                    //已下载状态
                    case 3:
                        String jsonPath = EpaperPathUtils.getResourceJsonPathForModule(info.getBookId(), info.getChapterId(), info.getModuleId(),
                                info.getVersionId());
                        if (new File(jsonPath).exists()) {
                            openResource(info, previewMode, isClickStart);
                        } else {
                            // Status and progress are reset in memory so the new download starts
                            // from zero.
                            info.setStatus(0);
                            info.setProgress(0);
                            startDownloadForItem(info, holder, position);
                        }
                        break;
                    case 4:
                        if (NetworkUtils.isOnline()) {
                            if (NetworkUtils.isWifiOnline()) {
                                showDownloadingState(info, holder, position);
                                DownloadManager.getInstance().resumeTask(info);
                            } else {
                                DialogUtils.showQrDownloadDialog(this, info, holder, position);
                            }
                        } else {
                            ToastUtil.INSTANCE.toastCenterNoNetError();
                        }

                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only on Wi-Fi is the task added and the progress dialog shown; otherwise the QR download
     * dialog receives the item, holder and position.
     */
    private void startDownloadForItem(DownLoadInfo info, ItemHolder holder, int position) {
        if (NetworkUtils.isWifiOnline()) {
            showDownloadingState(info, holder, position);
            DownloadManager.getInstance().addTask(info);
        } else {
            DialogUtils.showQrDownloadDialog(this, info, holder, position);
        }
    }

    /**
     * Acts only on a tap, or on a completion event for the selected item while the progress dialog
     * is showing; otherwise it returns without effect. A tap shows the progress dialog first.
     * Preview mode opens through openByModuleType; otherwise ModuleEntryHandler.openModuleDownload
     * runs with a callback that handles its result.
     */
    private void openResource(final DownLoadInfo info, boolean previewMode, boolean isClickStart) {
        try {
            // If selectedInfo is still null, isSameResource throws here, and the catch below ends
            // the call without opening anything.
            if (isClickStart || (isSameResource(info) && isDownloadProessBarShowing())) {
                if (isClickStart) {
                    showDownloadProgress();
                }
                if (previewMode) {
                    openByModuleType(info);
                } else {
                    ModuleEntryHandler.openModuleDownload(this, info, null, null, null, -1, null, -1, previewMode, new RequestCallback() {

                        @Override
                        public void success(Object obj) {
                            final CheckValidBean bean = (CheckValidBean) obj;
                            // A result with isValid 1, or module 123 or 126, only hides the
                            // dialog; any other result goes on to the buy-service flow.
                            if ((bean != null && bean.isValid == 1) || info.getModuleId().equals("123") || info.getModuleId().equals("126")) {
                                hideDownloadProgress();
                                return;
                            }
                            MultipleServicesDialog.ServicesItemListener servicesItemListener = new MultipleServicesDialog.ServicesItemListener() {
                                @Override
                                public void onServicesItemClick(int position) {
                                    // The tapped position indexes bean.services to pick the
                                    // service id for the buy screen.
                                    ActivityLauncher.startBuyService(NewTypeQrDetailActivity.this,
                                            AppResources.StringRes.go_back, bean.services.get(position).id, -1, 22, bean.msg);
                                }
                            };
                            MultipleServicesDialog dialog = new MultipleServicesDialog(
                                    NewTypeQrDetailActivity.this, bean.services, servicesItemListener);

                            try {
                                // With exactly one service, the buy screen opens directly and the
                                // list dialog is never shown. With several, the dialog is shown
                                // and its title set afterwards. A null services list throws into
                                // the catch.
                                if (bean.services.size() == 1) {
                                    ActivityLauncher.startBuyService(NewTypeQrDetailActivity.this,
                                            AppResources.StringRes.go_back, bean.services.get(0).id, -1, 22, bean.msg);
                                } else {
                                    dialog.show();
                                    dialog.setTitleText(bean.msg);
                                }
                                // Closing the service list hides the progress dialog that the tap
                                // opened.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        hideDownloadProgress();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void failed(int status_code, Object obj) {
                            // Both failure overloads only hide the progress dialog.
                            hideDownloadProgress();
                        }

                        @Override
                        public void failed(Object obj) {
                            hideDownloadProgress();
                        }
                    });
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Events are not filtered by list membership; eventInfo takes every reported item, and
     * updateItemProgress decides what to do.
     */
    public void onEventMainThread(DownloadEvent event) {
        DownLoadInfo info = event.getDownLoadInfo();
        try {
            eventInfo = info;
            updateItemProgress(info, findHolderFor(info));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first stored holder whose key has the same module and version id, ignoring book
     * and chapter, or null if none match. When several keys match, HashMap iteration order decides
     * which one wins.
     */
    private ItemHolder findHolderFor(DownLoadInfo info) {
        try {
            for (DownLoadInfo downLoadInfo : holderByInfo.keySet()) {
                if (downLoadInfo.getModuleId().equals(info.getModuleId()) && downLoadInfo.getVersionId().equals(info.getVersionId())) {
                    return holderByInfo.get(downLoadInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Module 7 items are skipped. Status 3 opens the resource when its JSON file exists, still
     * subject to openResource's same-item check. If the file is missing, the dialog is hidden, the
     * item is reset to status 0 and progress 0, and the reset is saved through
     * DownloadDao.updateTask 10 ms later on TaskExecutor. A retry toast follows. Status 24 hides
     * the cancel button; status 5 hides the dialog with the same toast.
     */
    private void updateItemProgress(final DownLoadInfo info, ItemHolder holder) {
        try {
            // A non-numeric module id makes parseInt throw, and the catch ignores the event.
            if (!(Integer.parseInt(info.getModuleId()) == 7)) {
                switch (info.getStatus()) {
                    case 3:
                        String jsonPath = EpaperPathUtils.getResourceJsonPathForModule(info.getBookId(), info.getChapterId(), info.getModuleId(),
                                info.getVersionId());
                        if (new File(jsonPath).exists()) {
                            openResource(info, previewMode, false);
                        } else {
                            hideDownloadProgress();
                            info.setStatus(0);
                            info.setProgress(0);
                            TaskExecutor.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DownloadDao.updateTask(info);
                                }
                            }, 10);
                            ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
                        }
                        break;
                    case 24:
                        hideCancelButtonOfDownloadProgress();
                        break;
                    case 5:
                        hideDownloadProgress();
                        ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.load_failed_and_retry);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Module 124 keeps the progress dialog open; every other id hides it before launching. Modules
     * 5 and 30 open the hearing screen, 5 only when its offline JSON file exists (otherwise an
     * offline toast). Module 7 opens time news, 10 and 127 a ReadChooseDialog after a storage
     * check, and 15 a listen-speak download only for getType() 1. Module 66 opens an interactive
     * tutorial, 123 and 126 video explanation, and 124 online answer; any other id shows an
     * unknown-type toast.
     */
    public void openByModuleType(DownLoadInfo info) {
        try {
            int moduleId = Integer.parseInt(info.getModuleId());
            if (moduleId != 124) {
                hideDownloadProgress();
            }
            switch (moduleId) {
                case 5: {
                    String jsonPath = EpaperPathUtils.getResourceJsonPathForModule(info.getBookId(), info.getChapterId(), info.getModuleId(),
                            info.getVersionId());
                    File offlineFile = new File(jsonPath);
                    if (offlineFile.exists()) {
                        ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, NewTypeQrDetailActivity.this, info, null, -1);
                    } else {
                        CWToast.makeText(this,
                                AppResources.StringRes.offline_answer, Toast.LENGTH_LONG, true).setToastType(2)
                                .show();
                    }
                    break;
                }
                case 7:
                    ActivityLauncher.startTimeNews(AppResources.StringRes.go_back, NewTypeQrDetailActivity.this, info, null, -1);
                    break;
                case 10:
                    if (DialogUtils.isStorageInsufficient(info)) {
                        DialogUtils.showSdFullDialog(this);
                    } else {
                        new ReadChooseDialog(this, "0", info, null,
                                -1, info.getResourceType(), -1, -1).show();
                    }
                    break;
                case 15:
                    if (DialogUtils.isStorageInsufficient(info)) {
                        DialogUtils.showSdFullDialog(this);
                    } else {
                        // Any type other than 1 passes the storage check and then does nothing.
                        if (info.getType() == 1) {
                            ActivityNavigator.startListenSpeakDownload(null, AppResources.StringRes.go_back, this, "0",
                                    info, null, "", 1, -1, null, 0);
                        }
                    }
                    break;
                case 30:
                    ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, NewTypeQrDetailActivity.this, info, null, -1);
                    break;
                case 66:
                    ActivityLauncher.startInteractiveTutorial(null, NewTypeQrDetailActivity.this, null, null, info, -1, -1, 2, "", 0, 23);
                    break;
                case 123:
                case 126:
                    VideoExplanationLauncher.startVideoExplanation(AppResources.StringRes.go_back, NewTypeQrDetailActivity.this, info, null, 0, null, null, 0,
                            previewMode, null);
                    break;
                case 124:
                    ActivityLauncher.startOnlineAnswerFromBase(NewTypeQrDetailActivity.this, null, null, info, -1, -1, 2, "", 0, 23);
                    break;
                case 127:
                    if (DialogUtils.isStorageInsufficient(info)) {
                        DialogUtils.showSdFullDialog(this);
                    } else {
                        new ReadChooseDialog(this, "0", info, null,
                                -1, info.getResourceType(), -1, -1).show();
                    }
                    break;
                default: {
                    CWToast.makeText(this, AppResources.StringRes.unknown_type, Toast.LENGTH_LONG, true).setToastType(2)
                            .show();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the holder and position in pendingHolder and pendingPosition, then shows the shared
     * progress dialog with its cancel button.
     */
    public void showDownloadingState(DownLoadInfo info, ItemHolder holder, int position) {
        pendingHolder = holder;
        pendingPosition = position;
        showDownloadProgress();
        showCancelButtonOfDownloadProgress();
    }

    /**
     * Compares book, chapter, module and version ids with selectedInfo; the selected module id is
     * compared as text via "" +, so the strings must be equal.
     */
    private boolean isSameResource(DownLoadInfo downloadInfo) {
        return downloadInfo.getBookId().equals(selectedInfo.getBookId()) && downloadInfo.getChapterId().equals(selectedInfo.getChapterId())
                && downloadInfo.getModuleId().equals("" + selectedInfo.getModuleId())
                && downloadInfo.getVersionId().equals(selectedInfo.getVersionId());
    }

    /**
     * Per-tap wrapper around the row's icon view, stored in holderByInfo and passed to the QR
     * download dialog.
     */
    public static class ItemHolder {
        public ImageView icon;
    }
}
