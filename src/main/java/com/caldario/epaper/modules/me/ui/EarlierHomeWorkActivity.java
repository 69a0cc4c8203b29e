/*
 * Shows the user's unfinished homework as an expandable list, with MyWork groups and WorkContents
 * children, and opens a child item when it is tapped. The list first appears from a serialized
 * cache and is then replaced by server pages that pull-down and pull-up request through
 * requestWorks and fetchWorks. A tapped item either opens a result web page or goes through a
 * permission check, local file checks, an optional hash comparison, a download and then a screen
 * chosen by module id. The fields works, the paging counters and the selected group, child and
 * contents are shared by the click handlers, the status broadcast receiver and the DownloadEvent
 * handler. When a download of the selected item reaches status 3, that item is opened again
 * through openWorkByStatus.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.adapter.HomeWorkAdapter;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.scan.bean.EpaperQRInfo;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.widget.BottomMenuDialog;
import com.caldario.epaper.widget.HomeworkInfoDialog;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.epaper.widget.ReadChooseDialog;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as its own listener for child clicks, group clicks and both pull-to-refresh directions;
 * initEvent wires these up, so that method must run before any of the callbacks can fire.
 */
public class EarlierHomeWorkActivity extends BaseActivity implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    //更早作业控件
    private ExpandableListView expandableListView;
    private PullToRefreshView pullToRefreshView;
    /**
     * dataShowLayout, emptyLayout and networkErrorLayout are switched so that only one is visible
     * at a time, by showDataView, showEmptyView and showNetworkError.
     */
    private LinearLayout dataShowLayout;
    private LinearLayout emptyLayout;
    private LinearLayout networkErrorLayout;
    private Button tryAgainButton;
    private TextView emptyTips;
    private TextView emptyTips2;
    private ImageView emptyImage;

    //更早作业适配器
    public HomeWorkAdapter adapter;
    //作业列表
    public List<MyWork> works = new ArrayList<MyWork>();

    /**
     * Read only by itemClickListener, which dismisses it after handling a choice if it is non-null
     * and showing.
     */
    private BottomMenuDialog popupDialog;
    /**
     * selectedWork and selectedContents are set together in onChildClick and read later by
     * itemClickListener and by the DownloadEvent handler to find out which item a finished
     * download belongs to.
     */
    private MyWork selectedWork;
    private WorkContents selectedContents;
    /**
     * -1 means no child is selected; statusReceiver reads both indices to update the clicked item
     * and then resets them to -1, so a stale index is never reused after a list refresh.
     */
    public int selectedGroup = -1;
    public int selectedChild = -1;

    private final int startPage = 1;
    /**
     * Number of the next page to request; requestWorks(true) resets it to 1 and appendWorks
     * increments it after every successful page.
     */
    private int pageIndex = 1;
    /**
     * Total page count from the last server response; it stays -1 until the first page arrives.
     */
    private int pageCount = -1;
    /**
     * True while the current request should replace the list, not extend it; refreshViews and
     * finishLoading also read it to choose between header and footer handling.
     */
    private boolean isRefresh = true;
    /**
     * Computed in fetchWorks after each page; finishLoading uses it to put the footer into state
     * 5.
     */
    private boolean noMoreData = false;

    /**
     * Created when the activity is constructed, so the runnables that finishLoading posts run on
     * that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Last download reported by a DownloadEvent; the progress dialog's dismiss listener uses it to
     * pause that task.
     */
    private DownLoadInfo currentDownLoadInfo;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.hasdonehomework;
    }

    @Override
    protected void findViews() {
        // Every view used later is looked up here, so this must run before initEvent and loadData
        // touch any of these fields.
        expandableListView = (ExpandableListView) findViewById(AppResources.IdRes.my_done_work_exlistv);
        pullToRefreshView = (PullToRefreshView) findViewById(AppResources.IdRes.my_done_work_refresh_view);
        dataShowLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_data_show_layout);
        emptyLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_has_done_empty_layout);
        networkErrorLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_network_error);
        tryAgainButton = (Button) findViewById(AppResources.IdRes.btn_try_again);
        emptyTips = (TextView) findViewById(AppResources.IdRes.tv_empty_tips);
        emptyTips2 = (TextView) findViewById(AppResources.IdRes.tv_empty_tips2);
        emptyImage = (ImageView) findViewById(AppResources.IdRes.iv_emtpy);
    }

    @Override
    protected void initEvent() {
        // Group clicks go to onGroupClick, which returns true; the groups that refreshViews
        // expands therefore can't be collapsed by tapping them.
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);

        pullToRefreshView.setOnHeaderRefreshListener(this);
        pullToRefreshView.setOnFooterRefreshListener(this);

        // Dismissing the download progress dialog pauses the last reported task if its status is 1
        // or 2, so the download does not go on in the background; any exception is only printed.
        setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (currentDownLoadInfo != null) {
                        //如果任务正在下载的话，添加到暂停队列里面去
                        int pStatus = currentDownLoadInfo.getStatus();
                        if (pStatus == 1 || pStatus == 2) {
                            DownloadManager.getInstance().pauseTask(currentDownLoadInfo);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // The retry button does nothing while offline; when online it starts a full refresh from
        // page 1.
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (NetworkUtils.isOnline()) {
                    requestWorks(true);
                }
            }
        });
    }

    @Override
    protected void init() {
        // The activity is registered on both getDefault() and getInstance(); onDestroy unregisters
        // from both, and onResume registers on getDefault() again because onStop may have removed
        // it.
        if (!EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().register(this);
        }
        EventBusManager.getInstance().register(this);
        registerStatusReceiver();
    }

    /**
     * Listens for two action strings that statusReceiver handles; the receiver is unregistered in
     * onDestroy.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG");
        filter.addAction("INTENT_BOACK_REF_WORK");
        registerReceiver(statusReceiver, filter);
    }

    @Override
    protected void loadData() {
        // loadCachedWorks is called before the adapter exists; the adapter is then handed the same
        // works list object, so later clear/addAll calls on works followed by notifyDataSetChanged
        // show up in the list.
        setTitleText("全部未完成作业");
        loadCachedWorks();
        adapter = new HomeWorkAdapter(this, null, works, true);
        expandableListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        // Unregisters from the default bus and hides the download progress only when
        // isTopActivity() returns false; otherwise download events keep arriving while the
        // activity is stopped.
        if (EventBusManager.getDefault().isRegistered(this) && !isTopActivity()) {
            EventBusManager.getDefault().unregister(this);
            hideDownloadProgress();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Both event-bus registrations and the status receiver are released here; statusReceiver
        // is a field initializer, so it is never null at this point.
        super.onDestroy();
        if (EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().unregister(this);
        }
        EventBusManager.getInstance().unregister(this);
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
    }

    /**
     * Shows cached works right away and then always ends in a network refresh when possible: a
     * cache hit shows the list and then requests page 1, while a cache failure requests page 1
     * when online or shows the network error layout when offline.
     */
    private void loadCachedWorks() {
        showCricleProgress();

        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_EARLIER_NOTIFICATION_LIST", new RequestCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public void success(Object data) {
                if (data != null) {
                    // This local list shadows the field, which is why the field is reached through
                    // EarlierHomeWorkActivity.this.works.
                    List<MyWork> works = (List<MyWork>) data;
                    EarlierHomeWorkActivity.this.works.clear();
                    EarlierHomeWorkActivity.this.works.addAll(works);
                    refreshViews();
                }
                // Even when the cache returned null, the progress is hidden and a fresh request
                // follows.
                hideCricleProgress();
                requestWorks(true);
            }

            @Override
            public void failed(int errorCode, Object error) {
                if (NetworkUtils.isOnline()) {
                    requestWorks(true);
                } else {
                    hideCricleProgress();
                    showNetworkError();
                }
            }

            @Override
            public void failed(Object error) {
                if (NetworkUtils.isOnline()) {
                    requestWorks(true);
                } else {
                    hideCricleProgress();
                    showNetworkError();
                }
            }
        });
    }

    /**
     * Stores the mode before fetching so the asynchronous success callback, appendWorks,
     * refreshViews and finishLoading all see the same value; a refresh restarts at page 1, while
     * load-more keeps the current pageIndex.
     */
    public void requestWorks(boolean isRefresh) {
        this.isRefresh = isRefresh;
        if (this.isRefresh) {
            pageIndex = 1;
        }
        fetchWorks();
    }

    /**
     * Without user info no request is made and no loading indicator is finished; otherwise the
     * page numbered pageIndex is requested and the callbacks update the list, the paging flags and
     * the pull-to-refresh state.
     */
    private void fetchWorks() {
        if (EApplication.getInstance().getUserInfo() == null) {
            return;
        }
        AnswerManager.getInstance().submitByFourInts(EApplication.appId, pageIndex, 20, 3, new ServerErrorHandler(
                EarlierHomeWorkActivity.this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @SuppressWarnings("unchecked")
            @Override
            public void success(Object ret) {
                try {
                    hideCricleProgress();

                    BasePaging basePaging = (BasePaging) ret;
                    // The page is copied into a CopyOnWriteArrayList so that items can be removed
                    // inside the for-each loop below without a ConcurrentModificationException.
                    CopyOnWriteArrayList<MyWork> result = new CopyOnWriteArrayList<MyWork>(basePaging.getPageList());

                    pageCount = basePaging.getPageCount();

                    if (null != result) {
                        //隐藏删除的作业
                        for (MyWork myWork : result) {
                            // Items whose isDel is 1 are dropped before they reach the list or the
                            // cache.
                            if (myWork.getIsDel() == 1) {
                                result.remove(myWork);
                            }
                        }

                        // appendWorks increments pageIndex, so the test below sees the number of
                        // the next page, not the one just loaded.
                        EarlierHomeWorkActivity.this.appendWorks(result);

                        // Example with pageCount 3: a refresh loads page 1 and sets pageIndex to
                        // 2, and isRefresh makes noMoreData false; loading page 2 gives pageIndex
                        // 3, which is still ≤3, so it stays false; loading page 3 gives pageIndex
                        // 4 > 3, so it becomes true. With pageCount 0 or 1, noMoreData is always
                        // true.
                        if ((result.size() != 0 && pageIndex <= pageCount || isRefresh) && pageCount != 1
                                && pageCount != 0) {
                            noMoreData = false;
                        } else {
                            noMoreData = true;
                        }
                        // 检查本地的下载记录和作业列表中的下载记录
                        updateDownloadStatus(result);

                        refreshViews();
                    }

                    // Reached only when nothing above threw; an exception is printed and the
                    // refresh header or footer is left as it was.
                    finishLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int what, Object error) {
                // Lets the base handler deal with the error code first, then runs the shared
                // handling in failed(Object).
                super.failed(what, error);
                failed(error);
            }

            @Override
            public void failed(Object error) {
                hideCricleProgress();
                // An authentication failure, or a no-connection error whose text matches this
                // exact message, opens the dialog activity; any other error shows a no-network
                // toast only when the device is offline.
                if (error instanceof AuthFailureError) {
                    com.caldario.epaper.util.ActivityNavigator.startDialogActivity(EarlierHomeWorkActivity.this);
                } else {
                    if ("com.android.volley.NoConnectionError: java.io.IOException: No authentication challenges found"
                            .equals(error.toString())) {
                        com.caldario.epaper.util.ActivityNavigator.startDialogActivity(EarlierHomeWorkActivity.this);
                    } else if (!NetworkUtils.isOnline()) {
                        ToastUtil.INSTANCE.toastCenterNoNetError();
                    }
                }
                // Every failure is logged with flag 6 and the request URL, and finishLoading still
                // runs so the pull-to-refresh indicator stops.
                ErrorLogReporter.getInstance().logErrorWithFlag(6, error == null ? "" : "失败信息：" + error.toString(),
                        "获取更早作业失败" + getUrl(), true);
                finishLoading();
            }
        });
    }

    /**
     * Redraws from the current works list, makes the data layout visible and expands each group;
     * an empty list switches to the empty layout, and a non-empty refresh turns pull-to-load-more
     * back on.
     */
    private void refreshViews() {
        adapter.notifyDataSetChanged();

        showDataView();

        pullToRefreshView.setVisibility(View.VISIBLE);

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }

        if (works.isEmpty()) {
            showEmptyView();
        } else {
            if (isRefresh) {
                pullToRefreshView.setEnablePullLoadMoreDataStatus(true);
            }
        }
    }

    /**
     * Shows the completed-homework image and text and hides the second tip, the data layout and
     * the error layout.
     */
    private void showEmptyView() {
        emptyImage.setImageResource(AppResources.DrawableRes.icon_homework_completed);
        emptyTips.setText(AppResources.StringRes.homework_compelted);
        emptyTips2.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        dataShowLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    private void showDataView() {
        dataShowLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    private void showNetworkError() {
        dataShowLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Waits 500 ms before completing the header (refresh) or footer (load-more) animation, and
     * when noMoreData is true also puts the footer into state 5.
     */
    private void finishLoading() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isRefresh) {
                    if (noMoreData) {
                        pullToRefreshView.onHeaderRefreshComplete();
                        pullToRefreshView.setFooterState(5);
                    } else {
                        pullToRefreshView.onHeaderRefreshComplete();
                    }
                } else {
                    if (noMoreData) {
                        pullToRefreshView.onFooterRefreshComplete();
                        pullToRefreshView.setFooterState(5);
                    } else {
                        pullToRefreshView.onFooterRefreshComplete();
                    }
                }
            }
        }, 500);
    }

    /**
     * Copies each item's download status from the locally stored tasks onto the WorkContents
     * objects, on TaskExecutor, so the database read stays off the main thread.
     */
    private void updateDownloadStatus(final List<MyWork> works) {
        // 检查本地的下载记录和作业列表中的下载记录
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                List<DownLoadInfo> completedTasks = DownloadDao.getAllTasks();
                int i;
                if (completedTasks == null || completedTasks.isEmpty()) {
                    // do nothing
                } else {
                    for (MyWork work : works) {
                        List<WorkContents> workcont = work.getWorkContents();
                        for (WorkContents cont : workcont) {
                            // A probe with isEqualsWork set and only the book and chapter ids
                            // filled in is matched against the stored tasks through
                            // DownLoadInfo.equals via indexOf; the matching task's ids are then
                            // compared again before its status is copied.
                            DownLoadInfo findInfo = new DownLoadInfo();
                            findInfo.setIsEqualsWork(true);
                            findInfo.setBookId(cont.getPackageId());
                            findInfo.setChapterId(cont.getcId());
                            if ((i = completedTasks.indexOf(findInfo)) != -1) {
                                DownLoadInfo completedInfo = completedTasks.get(i);
                                if (cont.getcId().equals(completedInfo.getChapterId()) && cont.getPackageId().equals(completedInfo.getBookId())) {
                                    cont.setDownloadStatus(completedInfo.getStatus());
                                }
                            }
                        }
                    }
                }

            }
        }, 10);
    }

    /**
     * On a refresh the list is cleared first; either way pageIndex moves on by one and the page is
     * appended.
     */
    private void appendWorks(List<MyWork> currentWorks) {
        if (isRefresh) {
            works.clear();
        }
        pageIndex++;
        works.addAll(currentWorks);

        // 把作业列表持久化到sp里面
        if (isRefresh) {
            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_EARLIER_NOTIFICATION_LIST", (Serializable) works);
        }
    }

    /**
     * Opens HomeworkInfoDialog with offsets computed from the tapped icon's screen position, so
     * the dialog appears relative to that icon; the grade, course and title are passed straight
     * through.
     */
    public void showHintDialog(View v, ImageView imageView, String gradeName, String courseName, String title) {
        View layout = LayoutInflater.from(EarlierHomeWorkActivity.this).inflate(AppResources.LayoutRes.dialog_home_work_hint,
                null);
        int[] arr = new int[2];
        imageView.getLocationOnScreen(arr);
        int moveXNum, moveYNum;
        int textViewWidth = imageView.getWidth();
        int textViewHeight = imageView.getHeight();
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);

        // Measuring with 0,0 uses unspecified measure specs, so the dialog layout reports its
        // natural size before it is shown.
        layout.measure(0, 0);
        int dialogWidth = layout.getMeasuredWidth();
        int dialogHeight = layout.getMeasuredHeight();

        // Example: screen width 1080, dialog width 600, icon x 900, icon width 60 gives 540 - 300
        // - 1080 + 900 + 30 = 90.
        moveXNum = (screenWidth / 2) - (dialogWidth / 2) - screenWidth + arr[0] + (textViewWidth / 2);
        // Example: screen height 1920, dialog height 400, icon y 500, status bar 60, icon height
        // 60 gives 960 - 200 - 500 + 30 - 60 = 230, which the next line negates to -230.
        moveYNum = (screenHeight / 2) - (dialogHeight / 2) - arr[1] + ScreenUtils.getStatusBarHeight(this)/2 - textViewHeight;
        moveYNum = -moveYNum;


        CWLog.i("X轴的偏移量", moveXNum + "");
        CWLog.i("Y轴的偏移量", moveYNum + "");

        final HomeworkInfoDialog dialog = new HomeworkInfoDialog(EarlierHomeWorkActivity.this, layout, gradeName, courseName, title, moveXNum, moveYNum,
                false);
        dialog.show();

        // Tapping the header view inside the dialog layout closes the dialog.
        View tv_close = layout.findViewById(AppResources.IdRes.rll_group_head);
        tv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Returning true consumes the click, so the ExpandableListView does not expand or collapse the
     * group.
     */
    @Override
    public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) {
        // 点击组的时候不起作用操作
        return true;
    }

    /**
     * A status-change broadcast simply reloads page 1; the other action first updates the item at
     * selectedGroup and selectedChild from the intent extras, then clears the selection and
     * reloads.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                if ("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG".equals(intent.getAction())) {
                    requestWorks(true);
                } else if ("INTENT_BOACK_REF_WORK".equals(intent.getAction())) {
                    if (selectedChild > -1 && selectedGroup > -1) {
                        try {
                            // Missing extras default to 0, which falls into the score branch
                            // below.
                            float score = intent.getFloatExtra("INTENT_FLAG_ACTUAL_SCORE", 0);
                            int status = intent.getIntExtra("INTENT_FLAG_WORK_STATUS", 0);

                            // The indices can be stale if the list was refreshed after the click;
                            // an IndexOutOfBoundsException or any other exception is swallowed and
                            // the reload below still runs.
                            WorkContents content = (WorkContents) works.get(selectedGroup).getWorkContents().get(selectedChild);
                            // Statuses 16 and 17 are written to the item's workStatus; any other
                            // status updates the actual score and redraws the list.
                            if (status == 16) {
                                content.setWorkStatus(16);
                            } else if (status == 17) {
                                content.setWorkStatus(17);
                            } else {
                                content.setSubmitCount(content.getSubmitCount());
                                content.setActualScore(score);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (IndexOutOfBoundsException e) {

                        } catch (Exception e) {

                        }
                    }

                    selectedGroup = -1;
                    selectedChild = -1;
                    requestWorks(true);
                }
            }
        }
    };

    /**
     * Position 0 opens the selected work and position 1 opens the ranking screen for the selected
     * content; any other position only dismisses the popup.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (position) {
                case 0:
                    openWork(selectedWork, selectedContents, selectedGroup, selectedChild);
                    break;
                case 1:
                    ActivityLauncher.startRanking(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, selectedContents.contentId + "",
                            selectedContents.getResourceName());
                    break;
            }

            if (null != popupDialog && popupDialog.isShowing()) {
                popupDialog.dismiss();
            }
        }
    };

    /**
     * Launches the ranking screen for the item's contentId and resource name; the work and the
     * positions passed in play no part.
     */
    public void goToWork(MyWork work, WorkContents workItem, int groupPosition, int childPosition) {
        ActivityLauncher.startRanking(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, workItem.contentId + "",
                workItem.getResourceName());
    }

    /**
     * Builds the result page URL from the module id and opens it in the learning-record web
     * screen. Module 15 uses lsUrl, 10 and 127 use readingUrl with a pageType and parentVersionId,
     * 124 and 66 use their own detail URLs, and any other module starts from an empty string.
     */
    private void openWebPage(WorkContents workContents) {
        String url = "";
        if (workContents.moduleId == 15) {
            url = UrlConfig.lsUrl;
        } else if (workContents.moduleId == 10 || workContents.moduleId == 127) {
            String resourceType = "";
            // Exactly one resource type id selects pageType 1; every other type gets pageType 3.
            if (workContents.getResourceType().equals("a7527f97-14e6-44ef-bf73-3039033f128e")) {
                resourceType = "1";
            } else {
                resourceType = "3";
            }
            url = UrlConfig.readingUrl + "pageType=" + resourceType + "&parentVersionId=" + workContents.parentVersionId;
        } else if (workContents.moduleId == 124) {
            url = UrlConfig.onlinePaperDetailUrl + "pageType=1";
        } else if (workContents.moduleId == 66) {
            url = UrlConfig.onlinePaperItDetailUrl + "pageType=1";
        }
        // The query always carries clientId from AppConfig, brandId from EApplication, the user
        // id, versionId and doWorkId; getUserInfo() must be non-null here.
        StringBuffer sb = new StringBuffer(url).append("&clientId=").append(AppConfig.appId);
        long userId = EApplication.getInstance().getUserInfo().getUserId();
        sb.append("&userId=").append(userId).append("&brandId=").append(EApplication.appId).append("&versionId=").append(workContents.getVersionId())
                .append("&doWorkId=").append(workContents.getDoWorkId());
        String s = "";
        try {
            // If encoding throws, the title parameter is appended as an empty string.
            s = URLEncoder.encode(workContents.getResourceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // URLEncoder encodes a space as '+', which is switched to %20, so "Unit 1" becomes
        // "Unit%201"; a literal '+' in the name was already encoded as %2B, so it is not changed
        // here.
        s = s.replace("+", "%20");
        sb.append("&title=").append(s);

        ActivityLauncher.startLearnRecordH5(10, EarlierHomeWorkActivity.this, AppResources.StringRes.go_back, -1, sb.toString(),
                workContents.getResourceName());
    }

    /**
     * Shows the progress dialog first and records the clicked group, child and contents, which
     * later callbacks depend on; offline, the dialog is hidden again and nothing opens.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        showDownloadProgress("玩命加载中,请耐心等待......");
        selectedWork = works.get(groupPosition);
        selectedContents = (WorkContents) selectedWork.getWorkContents().get(childPosition);
        selectedGroup = groupPosition;
        selectedChild = childPosition;
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
            hideDownloadProgress();
            return false;
        }
        // Only reading modules (10 and 127) with a non-empty requirement JSON read a required
        // count; all other items keep readTimes at 1.
        String requirementContent = selectedContents.requirementContent;// 要求

        // 朗读次数
        int readTimes = 1;
        // 只有朗读才限制次数
        if ((selectedContents.getModuleId() == 10 || selectedContents.getModuleId() == 127)
                && !TextUtils.isEmpty(requirementContent)) {
            Gson gson = new Gson();

            RequirementContent requirement = gson.fromJson(requirementContent, RequirementContent.class);
            readTimes = requirement.getReadtimes();
        }
        // Submitted items open the result web page. Example: a reading item with readtimes 3 and
        // submitCount 2 goes to openWork, while a submitCount of 3 opens the web page; any other
        // module opens the web page once submitCount is 1 or more.
        if ((selectedContents.getModuleId() != 10 && selectedContents.getModuleId() != 127)
                && selectedContents.getSubmitCount() > 0
                || (selectedContents.getModuleId() == 10 || selectedContents.getModuleId() == 127)
                && selectedContents.getSubmitCount() >= readTimes) {
            hideDownloadProgress();
            openWebPage(selectedContents);
        } else {
            openWork(selectedWork, selectedContents, selectedGroup, childPosition);
        }
        // Returns false on every path, so the click is not reported as consumed.
        return false;
    }

    /**
     * Picks the first step for opening an item: modules 123 and 126 go straight to the local file
     * checks, workTag 2 opens the exam screen, and every other item first asks the server for
     * permission. An exception hides the progress and is printed.
     */
    public void openWork(final MyWork work, final WorkContents content, final int groupPosition, final int childPosition) {
        try {
            // 点击之后首先弹出进度对话框
            showDownloadProgress();
            if (content.getModuleId() == 123 || content.getModuleId() == 126) {
                openDownloadedWork(content, groupPosition, childPosition, work);
            } else if (content.workTag == 2) {
                ActivityLauncher.startExam(this, 1, work.getWorkId(), work.getServiceType(), content, 1);
                hideCricleProgress();
            } else {
                // 检验权限
                EpaperApi.checkValidity(EApplication.appId + "", work.getServiceType() + "", content.getPackageId(), content.getcId(), null, null, new ServerErrorHandler(this) {

                    @Override
                    public void failed(int errorCode, Object error) {
                        super.failed(errorCode, error);
                        hideDownloadProgress();
                        // Code 5201 shows the server text together with the code; codes 17 and 27,
                        // or a null error, show no toast from this handler, and every failure is
                        // logged with flag 11.
                        if (errorCode == 5201) {
                            ToastUtil.INSTANCE.toastCenterErrorWithErrorCode(error.toString(), errorCode);
                        } else if (error != null && errorCode != 17 && errorCode != 27) {
                            ToastUtil.INSTANCE.toastCenterNoNetErrorOrServerError();
                        }
                        ErrorLogReporter.getInstance().logErrorWithFlag(11, error == null ? "" : "失败信息：" + error.toString(),
                                "检查权限失败" + getUrl(), true);
                    }

                    @Override
                    public void failed(Object error) {
                        ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.server_error);

                        ErrorLogReporter.getInstance().logErrorWithFlag(11, error == null ? "" : "失败信息：" + error.toString(),
                                "检查权限失败" + getUrl(), true);
                        hideDownloadProgress();
                    }

                    @Override
                    public void success(Object ret) {
                        if (ret == null) {
                            // A null result is treated as a failed check and does not open the
                            // purchase screen.
                            ToastUtil.INSTANCE.toastCenterError("检查权限失败!");
                            hideDownloadProgress();
                        } else {
                            CheckValidBean bean = (CheckValidBean) ret;
                            if (null != bean && bean.isValid == 1) {// 权限通过
                                openDownloadedWork(content, groupPosition, childPosition, work);
                            } else {
                                ActivityLauncher.startBuyService(EarlierHomeWorkActivity.this, AppResources.StringRes.go_back, work.getServiceType(),
                                        -1, 22, bean.msg);
                                hideDownloadProgress();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            hideDownloadProgress();
            e.printStackTrace();
        }
    }

    /**
     * Chooses between download, open and update check from the local records. A per-module task
     * (completedTask) is checked first; a chapter-level task (mainTask) is used only when
     * completedTask is null.
     */
    private void openDownloadedWork(final WorkContents workItem, int groupPosition, int childPosition, MyWork work) {
        try {
            // completedTask is looked up by package, chapter, module and version, and mainTask by
            // package and chapter only.
            DownLoadInfo completedTask = DownloadManager.getInstance().getCompletedTaskByIds(workItem.getPackageId(), workItem.getcId(),
                    workItem.getModuleId() + "", workItem.getVersionId());
            // 判断main.json
            DownLoadInfo mainTask = DownloadManager.getInstance().getCompletedTask(workItem.getPackageId(), workItem.getcId());
            // 根据包id，章节id获取main.json的地址
            String filePathMainJson = EpaperPathUtils.getMainJsonPath(workItem.getPackageId(), workItem.getcId());
            // mainJson holds the chapter resource path and modeJson the catalogue json path, not
            // main.json itself.
            String mainJson = EpaperPathUtils.getChapterResPath(workItem.getPackageId(), workItem.getcId());
            String modeJson = EpaperPathUtils.getCatalogueJsonPath(workItem.getPackageId(), workItem.getcId());
            // With neither record present the item is downloaded.
            if (completedTask == null && mainTask == null) {
                startDownload(workItem, groupPosition, childPosition);
            } else if (completedTask != null) {
                // 判断该模块的模块json和资源目录是否存在
                File file = new File(EpaperPathUtils.getModulePath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                        workItem.getVersionId()));
                File file1 = new File(EpaperPathUtils.getModuleJsonPath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                        workItem.getVersionId()));
                File file2 = new File(EpaperPathUtils.getModuleResPath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                        workItem.getVersionId()));
                // Module 124 and workTag 2 items need only the module directory and its resource
                // directory; every other module also needs the module json. If any of these is
                // missing, the item is downloaded again.
                if (workItem.getModuleId() == 124 || workItem.workTag == 2) {
                    if (file.exists() && file2.exists()) {
                        hideDownloadProgress();
                        openDownloaded(workItem, completedTask, work);
                    } else {
                        startDownload(workItem, groupPosition, childPosition);
                    }
                } else {
                    if (file.exists() && file1.exists() && file2.exists()) {
                        // For modules that ListenSpeakUtil.isSkippableType accepts, the progress
                        // dialog is left showing when the item is opened.
                        if (!ListenSpeakUtil.isSkippableType(workItem.getModuleId())) {
                            hideDownloadProgress();
                        }
                        // 打开
                        openDownloaded(workItem, completedTask, work);
                    } else {
                        startDownload(workItem, groupPosition, childPosition);
                    }
                }
            } else if (mainTask != null) {
                // With only the chapter-level record present, all three chapter files must exist
                // before checkUpdate2 compares hashes; otherwise the chapter is downloaded again.
                if (!new File(filePathMainJson).exists() || !new File(mainJson).exists() || !new File(modeJson).exists()) {
                    startDownload(workItem, groupPosition, childPosition);
                } else {
                    if (new File(filePathMainJson).exists() && new File(mainJson).exists() && new File(modeJson).exists()) {
                        checkUpdate2(work, workItem, mainTask, groupPosition, childPosition);
                    } else {
                        startDownload(workItem, groupPosition, childPosition);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the server hash with the local record. A different hash deletes the local copy and
     * downloads again; every other outcome, including a server error, opens the local copy through
     * loadLocalMain.
     */
    public void checkUpdate2(final MyWork work, final WorkContents workItem, final DownLoadInfo loadInfo, final int groupPosition, final int childPosition) {
        AnswerManager.getInstance().submitByFourStrings(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "", workItem.getVersionId(),
                new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                    @Override
                    public void success(Object ret) {
                        try {
                            final EpaperQRInfo epaperQRInfo = (EpaperQRInfo) ret;
                            if (loadInfo != null && epaperQRInfo != null) {// 存在待比较的hash码

                                // A changed hash deletes only the module directory for type 1
                                // records and the whole chapter directory otherwise, then starts
                                // the download.
                                if (!epaperQRInfo.getHash().equals(loadInfo.getHash())) {// 客户端hash码与服务端不一致
                                    if (loadInfo.getType() == 1) {
                                        FileUtils.delete(EpaperPathUtils.getModulePath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                                                workItem.getVersionId()));
                                    } else {
                                        FileUtils.delete(EpaperPathUtils.getChapterPath(workItem.getPackageId(), workItem.getcId()));
                                    }
                                    startDownload(workItem, groupPosition, childPosition);
                                } else {
                                    // "没有更新" and a null result both go to failed(Object), which
                                    // opens the local files with isError false.
                                    failed("没有更新");
                                }
                            } else {
                                failed(ret);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int what, Object error) {
                        // A server error is turned into the string "检查更新失败", which failed(Object)
                        // recognizes and passes on as isError true.
                        failed("检查更新失败");
                    }

                    @Override
                    public void failed(Object error) {
                        try {
                            hideDownloadProgress();
                            // When no record was given, a new one is built from the item's package
                            // and chapter ids, with type 1, module and version set only when the
                            // item has a resourceUrl.
                            DownLoadInfo loadInfo1 = new DownLoadInfo();
                            if (loadInfo == null) {
                                loadInfo1.setBookId(workItem.getPackageId());
                                loadInfo1.setChapterId(workItem.getcId());
                                if (!TextUtils.isEmpty(workItem.resourceUrl)) {
                                    loadInfo1.setType(1);
                                    loadInfo1.setModuleId(workItem.getModuleId() + "");
                                    loadInfo1.setVersionId(workItem.getVersionId());
                                }
                            } else {
                                loadInfo1 = loadInfo;
                            }
                            // isError only changes which toast openModule shows if it later has to
                            // download again.
                            if (error instanceof String && error.toString().equals("检查更新失败")) {
                                loadLocalMain(work, workItem, loadInfo1, true);
                            } else {
                                loadLocalMain(work, workItem, loadInfo1, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reads the chapter's main.json into Main, then loads the catalogue file it names, passing its
     * jsonVersion along.
     */
    private void loadLocalMain(final MyWork work, final WorkContents workItem, final DownLoadInfo loadInfo, final boolean isError) {
        try {
            String mainJosnPath = EpaperPathUtils.getMainJsonPath(workItem.getPackageId(), workItem.getcId());
            AnswerManager.getInstance().readFileAsJson(mainJosnPath, Main.class, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                @Override
                public void success(Object ret) {
                    Main main = (Main) ret;
                    loadLocalModules(work, workItem, loadInfo, main.getCatalogueFile(), main.getJsonVersion(), isError);
                }

                @Override
                public void failed(Object error) {
                    ErrorLogReporter.getInstance().logError(11, "获取本地Main数据失败", "本地读取资源");
                    ToastUtil.INSTANCE.toastCenterError("获取本地Main数据失败");
                }

                @Override
                public void failed(int what, Object error) {
                    ErrorLogReporter.getInstance().logError(11, "获取本地Main数据失败", "本地读取资源");
                    ToastUtil.INSTANCE.toastCenterError("获取本地Main数据失败");
                    // Records with status 22 skip the base error handling; every other status also
                    // runs it after the toast.
                    if (loadInfo.getStatus() != 22) {
                        super.failed(what, error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the catalogue list of Module from the resource root plus catalogueFile, finds the
     * matching module and resource index, and opens them.
     */
    private void loadLocalModules(final MyWork work, final WorkContents workItem, final DownLoadInfo loadInfo, String catalogueFile, final String jsonVersion,
                                  final boolean isError) {
        try {
            String modulePath = EpaperPathUtils.getResourceRootPath() + File.separator + catalogueFile;
            Type type1 = new TypeToken<List<Module>>() {
            }.getType();
            AnswerManager.getInstance().readFileAsJson(modulePath, type1, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object ret) {
                    try {
                        List<Module> modules = (List<Module>) ret;
                        Module module = findModule(modules, workItem);
                        // A missing module is only logged; the flow goes on with a null module and
                        // index -1, so for most modules openModule downloads again, while modules
                        // 5 and 9 show the offline-answer toast.
                        if (module == null) {
                            ErrorLogReporter.getInstance().logErrorWithFlag(11, "解压后没有找到指定module", buildResourceLabel(workItem),
                                    true);
                        }
                        final int index = findModuleIndex(module, workItem);
                        openModule(work, workItem, loadInfo, module, index, jsonVersion, isError);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void failed(Object error) {
                    ErrorLogReporter.getInstance().logError(11, "获取本地Modules失败", "本地读取资源");
                    ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                }

                @Override
                public void failed(int what, Object error) {
                    ErrorLogReporter.getInstance().logErrorWithFlag(11, "获取本地Modules失败", "本地读取资源", true);
                    ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                    super.failed(what, error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the catalogue module holding the item's resource. The first pass looks only at modules
     * with the item's module id, and a later match replaces an earlier one. If that finds nothing,
     * a second pass tries modules 10 and 127 whatever the item's module id is.
     */
    private Module findModule(List<Module> modules, WorkContents workItem) {
        Module retModule = null;
        Module retModule_2 = null;
        try {
            for (Module module : modules) {
                if (module.getModuleInfo().getModuleId() == workItem.getModuleId() && module != null) {
                    List<ModuleContent> list = module.getResourceList();
                    for (int i = 0; i < list.size(); i++) {
                        ModuleContent content = list.get(i);
                        // For module 10 an exact, non-"0" version match goes into retModule; a
                        // content with version "0" and the same parent version is kept in
                        // retModule_2 as a fallback. Other modules need both version and parent
                        // version to match.
                        if (module.getModuleInfo().getModuleId() == 10) {
                            if (content.getVersionId().equals(workItem.getVersionId()) && !content.getVersionId().equals("0")) {
                                retModule = module;
                            } else if (content.getParentVersionId().equals(workItem.getParentVersionId()) && content.getVersionId().equals("0")) {
                                retModule_2 = module;
                            }
                        } else {
                            if (content.getVersionId().equals(workItem.getVersionId()) && content.getParentVersionId().equals(workItem.getParentVersionId())) {
                                retModule = module;
                            }
                        }
                    }
                }
            }
            // Example: an item of module 127 whose catalogue has no matching 127 entry but has a
            // module 10 content with version "0" and the same parent version gets that module 10
            // back from the second pass.
            if (retModule == null) {
                retModule = retModule_2;
            }
            if (retModule == null) {
                for (Module module : modules) {
                    if (module.getModuleInfo().getModuleId() == 127 || module.getModuleInfo().getModuleId() == 10) {
                        if (module != null) {
                            List<ModuleContent> list = module.getResourceList();
                            for (int i = 0; i < list.size(); i++) {
                                ModuleContent content = list.get(i);
                                if (module.getModuleInfo().getModuleId() == 10) {
                                    if (content.getVersionId().equals(workItem.getVersionId()) && !content.getVersionId().equals("0")) {
                                        retModule = module;
                                    } else if (content.getParentVersionId().equals(workItem.getParentVersionId()) && content.getVersionId().equals("0")) {
                                        retModule_2 = module;
                                    }
                                } else {
                                    if (content.getVersionId().equals(workItem.getVersionId()) && content.getParentVersionId().equals(workItem.getParentVersionId())) {
                                        retModule = module;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (retModule == null) {
                retModule = retModule_2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retModule;
    }

    /**
     * Applies the same matching rules inside one module and returns the last exact match index,
     * otherwise the last fallback index, otherwise -1. Example for module 10 with contents
     * [version "0" parent P, version V1]: an item with version V1 gets 1, and one with version V2
     * and parent P gets 0.
     */
    private int findModuleIndex(Module module, WorkContents workItem) {
        int index1 = -1, index2 = -1;
        try {
            if (module != null) {
                List<ModuleContent> list = module.getResourceList();
                for (int i = 0; i < list.size(); i++) {
                    ModuleContent content = list.get(i);
                    if (module.getModuleInfo().getModuleId() == 10) {
                        if (content.getVersionId().equals(workItem.getVersionId()) && !content.getVersionId().equals("0")) {
                            index1 = i;
                        } else if (content.getParentVersionId().equals(workItem.getParentVersionId()) && content.getVersionId().equals("0")) {
                            index2 = i;
                        }
                    } else {
                        if (content.getVersionId().equals(workItem.getVersionId()) && content.getParentVersionId().equals(workItem.getParentVersionId())) {
                            index1 = i;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while scanning gives -1, which openModule handles as no match.
            return -1;
        }
        int retIndex = -1;
        if (index1 != -1) {
            retIndex = index1;
        } else {
            retIndex = index2;
        }
        return retIndex;
    }

    /**
     * Launches the screen for a resource found in the local catalogue, chosen by module id. When
     * no index was found, and the module is neither 5 nor 9, the item is downloaded again with a
     * toast that depends on isError.
     */
    private void openModule(final MyWork work, final WorkContents workItem, final DownLoadInfo loadInfo, Module module, int index, String jsonVersion,
                            boolean isError) {
        try {
            int moduleId = workItem.getModuleId();
            ModuleContent moduleContent = null;
            if (index < 0) {
                moduleContent = null;
            } else if (workItem.getModuleId() == 10) {
                moduleContent = (ModuleContent) module.getResourceList().get(index);
            } else {// 其他模块
                moduleContent = (ModuleContent) module.getResourceList().get(index);
            }
            // mJsonResPath is set on loadInfo before any branch when a resource matched, so every
            // launched screen receives it.
            if (moduleContent != null) {
                loadInfo.mJsonResPath = EpaperPathUtils.getResourceFilePath(moduleContent.getResourceFile());
            }
            // Modules 5 and 9 take this branch even with index -1, so they never download again
            // from here; module 5 then shows the offline-answer toast and module 9 always does.
            if (index > -1 || moduleId == 9 || moduleId == 5) {
                if (moduleId == 7) {
                    ActivityLauncher.startTimeNews(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, loadInfo, module, index);
                } else if (moduleId == 5) {
                    if (index > -1) {
                        moduleContent = (ModuleContent) module.getResourceList().get(index);
                        String path = EpaperPathUtils.getResourceFilePath(moduleContent.getResourceFile());
                        // Module 5 opens the hearing screen only if the resource file exists on
                        // disk; otherwise it shows the offline-answer toast.
                        if (new File(path).exists()) {
                            ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, loadInfo,
                                    module, index);
                        } else {
                            showToastSuccess(AppResources.StringRes.offline_answer);
                        }
                    } else {
                        showToastSuccess(AppResources.StringRes.offline_answer);
                    }
                } else if (moduleId == 10 || moduleId == 127) {
                    if (DialogUtils.isResourceBlocked(loadInfo)) {
                        DialogUtils.showBlockedDialog(EarlierHomeWorkActivity.this);
                    } else {
                        // index is at least 0 here, because modules 10 and 127 reach this branch
                        // only through index > -1.
                        String moduleContentType = ((ModuleContent) module.getResourceList().get(index)).getResourceType();
                        Gson gson = new Gson();
                        String str = workItem.getRequirementContent();
                        RequirementContent requirementContent = null;
                        if (!TextUtils.isEmpty(str)) {
                            requirementContent = gson.fromJson(str, RequirementContent.class);
                        }
                        // Without a requirement JSON the user picks the reading mode in
                        // ReadChooseDialog, and the method returns at once.
                        if (requirementContent == null) {
                            ReadChooseDialog dialog = new ReadChooseDialog(EarlierHomeWorkActivity.this, work.workId, loadInfo, module, index, moduleContentType,
                                    23, work.getServiceType(), work.classId);
                            dialog.show();
                            return;
                        } else {
                            if (moduleContentType.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
                                // For this resource type speaking types 1, 2 and 3 become 1, 11
                                // and 21; any other value keeps 1.
                                int speakingType = 1;
                                switch (requirementContent.getSpeekingtype()) {
                                    case 1:
                                        speakingType = 1;
                                        break;
                                    case 2:
                                        speakingType = 11;
                                        break;
                                    case 3:
                                        speakingType = 21;
                                        break;
                                }
                                ActivityNavigator.startSentenceRepeat(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, work.workId,
                                        loadInfo, module, requirementContent, index, speakingType, 23, work.getServiceType(), work.classId,
                                        workItem.contentId, workItem);
                            } else {
                                // For the other resource types speaking type 2 stays 2 and every
                                // other value becomes 1.
                                int speakingType = 1;
                                switch (requirementContent.getSpeekingtype()) {

                                    case 2:
                                        speakingType = 2;
                                        break;
                                }
                                ActivityNavigator.startWordRead(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, work.workId,
                                        loadInfo, module, requirementContent, index, speakingType, 23, work.classId, workItem.getVersionId(),
                                        work.getServiceType(), false, workItem);
                            }

                        }
                    }
                } else if (moduleId == 15) {
                    if (DialogUtils.isResourceBlocked(loadInfo)) {
                        DialogUtils.showBlockedDialog(EarlierHomeWorkActivity.this);
                    } else {
                        ActivityNavigator.startListenSpeak(null, AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, work.workId,
                                loadInfo, module, index, work.classId, jsonVersion, workItem.getCheckedResource(), 2, work.getServiceType(),
                                workItem, 0);
                    }
                } else if (moduleId == 9) {
                    showToastSuccess(AppResources.StringRes.offline_answer);
                } else if (moduleId == 30) {
                    ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, loadInfo, module, index);
                } else if (moduleId == 123 || moduleId == 126) {
                    VideoExplanationLauncher.openVideoExplanation(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, loadInfo, module, index, workItem.getCommentContent(),
                            workItem.getResourceName(), work.getServiceType(), null, null, work.classId);
                } else if (moduleId == 124) {
                    ActivityLauncher.startOnlineAnswer(EarlierHomeWorkActivity.this, moduleContent, module, loadInfo, index, 1, work.getWorkId(),
                            workItem.contentId, 1, null, work.getServiceType(), workItem);
                } else {
                    // Module ids with no branch above only show the unsupported-type toast.
                    showToastError(AppResources.StringRes.no_support_work_type);
                }
            } else {
                // -1 positions mean fetchDownloadInfo will not set a subject id on the new task.
                startDownload(workItem, -1, -1);
                if (isError) {
                    ToastUtil.INSTANCE.toastCenterError("检查更新失败，正在重新下载！");
                } else {
                    ToastUtil.INSTANCE.toastCenterError("获取资源失败，正在重新下载！");
                }

                hideCricleProgress();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an item whose module files already exist, using the completed task record directly
     * with a null module and index 0. Module ids not handled here do nothing.
     */
    private void openDownloaded(final WorkContents workItem, DownLoadInfo completedTask, final MyWork work) {
        try {
            int moduleId = workItem.getModuleId();
            if (moduleId == 7) {
                // Module 7 first copies the item's version id onto the task record before
                // launching.
                completedTask.setVersionId(workItem.getVersionId());
                ActivityLauncher.startTimeNews(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, completedTask, null, 0);
            } else if (moduleId == 5) {
                // Module 5 opens only if the answer path for the task's book, chapter, module and
                // version exists; otherwise the offline-answer toast is shown.
                String path = EpaperPathUtils.getAnswerPath(completedTask.getBookId(), completedTask.getChapterId(), completedTask.getModuleId(),
                        completedTask.getVersionId());
                if (new File(path).exists()) {
                    ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, completedTask, null, 0);
                } else {
                    showToastSuccess(AppResources.StringRes.offline_answer);
                }
            } else if (moduleId == 10 || moduleId == 127) {
                if (DialogUtils.isResourceBlocked(completedTask)) {
                    DialogUtils.showBlockedDialog(EarlierHomeWorkActivity.this);
                } else {
                    String moduleContentType = completedTask.getResourceType();
                    Gson gson = new Gson();
                    String str = workItem.getRequirementContent();
                    RequirementContent requirementContent = null;
                    if (!TextUtils.isEmpty(str)) {
                        requirementContent = gson.fromJson(str, RequirementContent.class);
                    }
                    if (requirementContent == null) {
                        ReadChooseDialog dialog = new ReadChooseDialog(EarlierHomeWorkActivity.this, work.workId, completedTask, null, 0, moduleContentType,
                                23, work.getServiceType(), work.classId);
                        dialog.show();
                        return;
                    } else {
                        // The speaking type mapping matches openModule: 1, 2 and 3 become 1, 11
                        // and 21 for this type, while other types map only 2 to 2.
                        if (moduleContentType.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
                            int speakingType = 1;
                            switch (requirementContent.getSpeekingtype()) {
                                case 1:
                                    speakingType = 1;
                                    break;
                                case 2:
                                    speakingType = 11;
                                    break;
                                case 3:
                                    speakingType = 21;
                                    break;
                            }
                            ActivityNavigator.startSentenceRepeat(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, work.workId,
                                    completedTask, null, requirementContent, 0, speakingType, 23, work.getServiceType(), work.classId,
                                    workItem.contentId, workItem);
                        } else {
                            int speakingType = 1;
                            switch (requirementContent.getSpeekingtype()) {

                                case 2:
                                    speakingType = 2;
                                    break;
                            }
                            ActivityNavigator.startWordRead(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, work.workId,
                                    completedTask, null, requirementContent, 0, speakingType, 23, work.classId, workItem.getVersionId(),
                                    work.getServiceType(), false, workItem);
                        }

                    }
                }
            } else if (moduleId == 15) {
                if (DialogUtils.isResourceBlocked(completedTask)) {
                    DialogUtils.showBlockedDialog(EarlierHomeWorkActivity.this);
                } else {
                    ActivityNavigator.startListenSpeakDownload(null, AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, work.getWorkId(),
                            completedTask, work.classId, workItem.getCheckedResource(), 2, work.getServiceType(), workItem, 0);
                }
            } else if (moduleId == 30) {
                ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, completedTask, null, 0);
            } else if (moduleId == 123 || moduleId == 126) {
                VideoExplanationLauncher.openVideoExplanation(AppResources.StringRes.go_back, EarlierHomeWorkActivity.this, completedTask, null, 0, workItem.getCommentContent(),
                        workItem.getResourceName(), work.getServiceType(), null, null, work.classId);
            } else if (moduleId == 124) {
                ActivityLauncher.startOnlineAnswer(EarlierHomeWorkActivity.this, null, null, completedTask, 0, 1, work.getWorkId(), workItem.contentId,
                        1, null, work.getServiceType(), workItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cancel button on the progress dialog, then looks for a queued task with the same
     * chapter save path. An existing task whose status is not 5 is paused and resumed; when there
     * is no task or its status is 5, fresh download info is requested.
     */
    private void startDownload(final WorkContents workItem, final int groupPosition, final int childPosition) {
        try {
            // 如果是下载的话，显示对话框的取消按钮
            showCancelButtonOfDownloadProgress();
            if (!NetworkUtils.isOnline()) {
            }

            // 先在下载队列中查找该任务
            DownLoadInfo findInfo = new DownLoadInfo();
            findInfo.setSavePath(DownloadManager.getInstance().getSavePath(workItem.getPackageId(), workItem.getcId()));
            DownLoadInfo info = DownloadManager.getInstance().findTask(findInfo);
            if (info != null && info.getStatus() != 5) {
                DownloadManager.getInstance().pauseTask(info);
                DownloadManager.getInstance().resumeTask(info);
                switch (info.getStatus()) {
                    case 4:
                        DownloadManager.getInstance().resumeTask(info);
                        break;
                    case 5:
                        DownloadManager.getInstance().addTask(info);
                        break;
                }
            } else {
                fetchDownloadInfo(workItem, workItem.getcId(), groupPosition, childPosition);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server for the chapter's download data and builds a new DownLoadInfo with status 1
     * and the server hash. A size confirmation dialog, a direct Wi-Fi download or a mobile-network
     * dialog then follows.
     */
    private void fetchDownloadInfo(final WorkContents workItem, final String mcId, final int groupPosition, final int childPosition) {
        try {
            AnswerManager.getInstance().submitByFourStrings(workItem.getPackageId(), mcId, workItem.getModuleId() + "", workItem.getVersionId() + "", new ServerErrorHandler(this) {
                @Override
                public void success(Object data) {
                    try {
                        final EpaperQRInfo epaperQRInfo_dl = (EpaperQRInfo) data;
                        String url = epaperQRInfo_dl.getDownLoadUrl();
                        DownLoadInfo info_dl = new DownLoadInfo();
                        // Only list clicks pass a real group index; calls with -1 leave the
                        // subject id unset.
                        if (groupPosition != -1) {
                            info_dl.setSubjectId(works.get(groupPosition).subjectId);
                        }
                        info_dl.setType(epaperQRInfo_dl.getcType());
                        info_dl.setResourceName(workItem.getResourceName());
                        info_dl.setResourceType(workItem.getResourceType());
                        info_dl.setBookId(epaperQRInfo_dl.getPackageId());
                        info_dl.setBookName(epaperQRInfo_dl.getPackageName());
                        info_dl.setIconUrl(epaperQRInfo_dl.getPackageCover());
                        info_dl.setChapterId(epaperQRInfo_dl.getcId());
                        info_dl.setChapterName(epaperQRInfo_dl.getcName());
                        info_dl.setResourceName(workItem.getResourceName());
                        info_dl.setResourceType(workItem.getResourceType());
                        info_dl.setModuleId(workItem.getModuleId() + "");
                        info_dl.setVersionId(workItem.getVersionId());
                        info_dl.setUrl(url);
                        info_dl.setSavePath(ShareImageUtil.getLocalPath(url));
                        info_dl.setStatus(1);
                        info_dl.setHash(epaperQRInfo_dl.getHash());
                        String size = epaperQRInfo_dl.getFileSize();
                        // The positions are stored on the task so later handlers can tell which
                        // list item it belongs to.
                        info_dl.groupPosition = groupPosition;
                        info_dl.childPosition = childPosition;
                        // Only the part before the first space is kept, so "12.5 MB" becomes
                        // "12.5"; a size with no space leaves the size unset.
                        if (!TextUtils.isEmpty(size) && size.contains(" ")) {
                            info_dl.setSize(size.split(" ")[0]);
                        }
                        // When the size needs confirming, this method neither adds the task nor
                        // hides the progress; on Wi-Fi the task is queued at once; otherwise the
                        // progress is hidden and the mobile-download dialog receives the task.
                        if (DialogUtils.needsSizeConfirm(info_dl)) {
                            DialogUtils.showSizeDialog(EarlierHomeWorkActivity.this, info_dl.getSize());
                        } else if (NetworkUtils.isWifiOnline()) {
                            DownloadManager.getInstance().addTask(info_dl);
                        } else {
                            hideDownloadProgress();
                            DialogUtils.showMobileDownloadDialog(EarlierHomeWorkActivity.this, info_dl);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failed(int errorCode, Object error) {
                    // Both failure paths hide the progress, log the package id, chapter id and
                    // error text with code 11, and show the same toast.
                    hideDownloadProgress();
                    String msg = error == null ? "" : error.toString();
                    String debug = "packageId:" + workItem.getPackageId() + ",cId:" + mcId + errorCode + ",errorMsg:" + msg;
                    ErrorLogReporter.getInstance().logError(11, debug, "获取章节目录信息以及下载地址失败" + getUrl());
                    ToastUtil.INSTANCE.toastCenterError("获取章节目录信息以及下载地址失败");
                }

                @Override
                public void failed(Object error) {
                    hideDownloadProgress();
                    String msg = error == null ? "" : error.toString();
                    String debug = "packageId:" + workItem.getPackageId() + "mcId:" + mcId + ",errorMsg:" + msg;
                    ErrorLogReporter.getInstance().logError(11, debug, "获取章节目录信息以及下载地址失败" + getUrl());
                    ToastUtil.INSTANCE.toastCenterError("获取章节目录信息以及下载地址失败");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after the selected item's download finishes. It follows the same file checks as
     * openDownloadedWork but never downloads or compares hashes: with only the chapter record it
     * goes straight to loadLocalMain with isError false, and missing files leave the item
     * unopened.
     */
    private void openWorkByStatus(WorkContents workItem, MyWork work) {
        try {
            DownLoadInfo completedTask = DownloadManager.getInstance().getCompletedTaskByIds(workItem.getPackageId(), workItem.getcId(),
                    workItem.getModuleId() + "", workItem.getVersionId());
            // 判断main.json
            DownLoadInfo mainTask = DownloadManager.getInstance().getCompletedTask(workItem.getPackageId(), workItem.getcId());
            // 根据包id，章节id获取main.json的地址
            String filePathMainJson = EpaperPathUtils.getMainJsonPath(workItem.getPackageId(), workItem.getcId());
            String mainJson = EpaperPathUtils.getChapterResPath(workItem.getPackageId(), workItem.getcId());
            String modeJson = EpaperPathUtils.getCatalogueJsonPath(workItem.getPackageId(), workItem.getcId());
            if (completedTask == null && mainTask == null) {
                // With no record at all it starts a download without list positions.
                startDownload(workItem, -1, -1);
            } else if (completedTask != null) {
                // 判断该模块的模块json和资源目录是否存在
                File file = new File(EpaperPathUtils.getModulePath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                        workItem.getVersionId()));
                File file1 = new File(EpaperPathUtils.getModuleJsonPath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                        workItem.getVersionId()));
                File file2 = new File(EpaperPathUtils.getModuleResPath(workItem.getPackageId(), workItem.getcId(), workItem.getModuleId() + "",
                        workItem.getVersionId()));
                if (workItem.getModuleId() == 124 || workItem.workTag == 2) {
                    if (file.exists() && file2.exists()) {
                        // For workTag 2 items the progress is hidden before opening; for module
                        // 124 it stays visible.
                        if (workItem.getModuleId() != 124) {
                            hideDownloadProgress();
                        }
                        openDownloaded(workItem, completedTask, work);
                    }
                } else {
                    if (file.exists() && file1.exists() && file2.exists()) {
                        if (!ListenSpeakUtil.isSkippableType(workItem.getModuleId())) {
                            hideDownloadProgress();
                        }
                        // 打开
                        openDownloaded(workItem, completedTask, work);
                    }
                }
            } else if (mainTask != null) {
                if (new File(filePathMainJson).exists() && new File(mainJson).exists() && new File(modeJson).exists()) {
                    loadLocalMain(work, workItem, mainTask, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pull-down calls requestWorks(true): paging restarts at page 1 and the list is replaced.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        requestWorks(true);
    }

    /**
     * Pull-up calls requestWorks(false): pageIndex is kept and the result is appended.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        requestWorks(false);
    }

    /**
     * Receives download progress on the main thread; each event replaces currentDownLoadInfo,
     * which the dialog's dismiss listener later pauses.
     */
    public void onEventMainThread(DownloadEvent event) {
        try {
            DownLoadInfo pInfo = event.getDownloadInfo();
            currentDownLoadInfo = pInfo;
            if (currentDownLoadInfo == null) {
                return;
            } else {
                if (currentDownLoadInfo == null) {
                    return;
                }
            }
            // Status 24 hides the cancel button; status 5 shows the download-failed toast and
            // hides the progress.
            if (currentDownLoadInfo.getStatus() == 24) {
                hideCancelButtonOfDownloadProgress();
            } else if (currentDownLoadInfo.getStatus() == 3) {
                BaseActivity activity = this;
                if (activity != null && activity instanceof BaseActivity) {
                    // On status 3 the item is opened only while this activity is on top, the
                    // event's book, chapter, module and version ids match selectedContents, and
                    // the progress dialog is still showing; dismissing the dialog pauses the task
                    // and also stops this automatic opening.
                    if (isTopActivity()) {

                        if (pInfo.getBookId().equals(selectedContents.getPackageId()) && pInfo.getChapterId().equals(selectedContents.getcId())
                                && pInfo.getModuleId().equals(selectedContents.getModuleId() + "")
                                && pInfo.getVersionId().equals(selectedContents.getVersionId())) {
                            if (isDownloadDialogShowing()) {
                                if (!ListenSpeakUtil.isSkippableType(selectedContents.getModuleId())) {
                                    hideDownloadProgress();
                                }
                                openWorkByStatus(selectedContents, selectedWork);
                            }
                        }

                    } else {
                        hideDownloadProgress();
                    }
                } else {
                    hideDownloadProgress();
                }
            } else if (currentDownLoadInfo.getStatus() == 5) {
                ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.download_fail);
                hideDownloadProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the inherited mDownloadProgressBar and returns false when it has not been created.
     */
    public boolean isDownloadDialogShowing() {
        if (mDownloadProgressBar != null) {
            return mDownloadProgressBar.isShowing();
        }
        return false;
    }

    /**
     * Produces "cId_packageId  resourceName", with two spaces before the name, for the
     * missing-module log in loadLocalModules.
     */
    private String buildResourceLabel(WorkContents workItem) {
        return workItem.getcId() + "_" + workItem.getPackageId() + "  " + workItem.getResourceName();
    }
}
