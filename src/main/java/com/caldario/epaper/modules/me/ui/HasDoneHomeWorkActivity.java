/*
 * Shows the signed-in user's completed homework as an expandable list, with one group per work and
 * its contents as children, and lets the user reopen a content item. Cached works appear first,
 * then page 1 is fetched. A header pull reloads from page 1 and a footer pull appends the next
 * page; `refreshing`, `pageIndex`, `pageCount` and `noMoreData` carry each request's state into
 * the response handlers. A tapped child opens a menu that loads a web result page or calls
 * `downloadAndOpenWork`, which checks access, local files and package hash, then launches the
 * module's screen or downloads first. Download events reopen the selected content once its
 * download reaches status 3.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.me.adapter.HomeWorkAdapter;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.MenuOptionBean;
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
 * `initEvent` registers this activity as the list's group and child click listener and as both
 * pull listeners of the refresh view, so these four callbacks drive selection and paging.
 */
public class HasDoneHomeWorkActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    /**
     * Built in `loadData` over the same `works` list instance, so changes made to `works` show
     * only after `refreshWorkList` calls `notifyDataSetChanged`.
     */
    public HomeWorkAdapter workAdapter;

    //已完成的作业
    public List<MyWork> works = new ArrayList<>();

    private ExpandableListView workListView;

    /**
     * 刷新控件
     */
    private PullToRefreshView refreshView;

    /**
     * True when the current request replaces the list from page 1 (first load, header pull,
     * retry); false for a footer load-more. `appendWorks`, `refreshWorkList` and the delayed
     * `finishRefreshing` read it only when the response arrives, so a newer `reloadData` call made
     * before then decides how that response is treated.
     */
    private boolean refreshing = true;

    private final int firstPage = 1;

    /**
     * Page number sent with the next request. It is reset to `firstPage` on refresh and
     * incremented by `appendWorks` after every successful page, even an empty one. After pages 1
     * and 2 have loaded it holds 3.
     */
    private int pageIndex = firstPage;

    /**
     * Created when the activity object is built; used only by `finishRefreshing` to end the pull
     * animation 500 ms after a response.
     */
    private Handler handler = new Handler();

    /**
     * 菜单项
     */
    private BottomMenuDialog menuPopup;

    /**
     * `onChildClick` sets this before the menu opens. The menu listener, `checkWorkUpdate` and
     * `onEventMainThread` read it later to know which work to open.
     */
    private MyWork selectedWork;

    /**
     * Content chosen with `selectedWork`; `onEventMainThread` compares its package, chapter,
     * module and version ids with a finished download to decide whether to open it.
     */
    private WorkContents selectedContents;

    /**
     * -1 means nothing selected yet. `onChildClick` writes both values, while `setSelectedWork`
     * writes only the group.
     */
    public int selectedGroup = -1;
    public int selectedChild = -1;

    /**
     * Recomputed from every page response in `requestPage`; when true, `finishRefreshing` puts the
     * footer into state 5 after the animation ends.
     */
    private boolean noMoreData = false;
    /**
     * Total page count reported by the server; it stays -1 until the first page response arrives.
     */
    private int pageCount = -1;

    /**
     * 有数据显示的扇页
     */
    private LinearLayout dataLayout;
    /**
     * 无数据显示的扇页
     */
    private LinearLayout emptyLayout;
    /**
     * 网络错误显示的扇页
     */
    private LinearLayout networkErrorLayout;
    /**
     * 网络错误重试按钮
     */
    private Button retryButton;

    /**
     * 当前的下载任务
     */
    private DownLoadInfo currentDownload;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.hasdonehomework;
    }

    /**
     * Looks up the views of the layout chosen in `setView`. The casts throw `ClassCastException`
     * if an id belongs to a different widget type, and `initEvent` relies on these fields being
     * set.
     */
    @Override
    protected void findViews() {
        workListView = (ExpandableListView) findViewById(AppResources.IdRes.my_done_work_exlistv);

        refreshView = (PullToRefreshView) findViewById(AppResources.IdRes.my_done_work_refresh_view);

        dataLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_data_show_layout);

        emptyLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_has_done_empty_layout);


        networkErrorLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_network_error);

        retryButton = (Button) findViewById(AppResources.IdRes.btn_try_again);
    }

    /**
     * Group clicks are consumed in `onGroupClick`, so the user cannot collapse groups;
     * `refreshWorkList` expands them all instead.
     */
    @Override
    protected void initEvent() {
        /*重写点击item事件*/
        workListView.setOnGroupClickListener(this);

        workListView.setOnChildClickListener(this);

        //设置要使用的刷新监听器
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);

        // When the user dismisses the download progress dialog, the task last reported by
        // `onEventMainThread` is paused, but only while its status is 1 or 2. Tasks in any other
        // status are left alone, and any exception is printed and swallowed.
        setDownloadProgressOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (currentDownload != null) {
                        int status = currentDownload.getStatus();
                        if (status == 1
                                || status == 2) {
                            DownloadManager.getInstance().pauseTask(currentDownload);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Retry reloads from page 1 only when online; tapping it offline does nothing, and the
        // error layout stays visible.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (NetworkUtils.isOnline()) {
                    reloadData(true);
                }
            }
        });
    }

    /**
     * Registers on the default bus only when not already registered, so a second call does not
     * register twice. The instance returned by `getInstance` is registered separately, and
     * `onDestroy` unregisters from both.
     */
    @Override
    protected void init() {
        if (!EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().register(this);
        }

        // This second registration has no `isRegistered` check.
        EventBusManager.getInstance().register(this);
    }

    /**
     * `loadCachedWorks` starts the cache read and shows the circle progress. The adapter is then
     * bound to the same `works` list that the cache and network callbacks fill.
     */
    @Override
    protected void loadData() {
        setTitleText("已完成作业");
        loadCachedWorks();
        workAdapter = new HomeWorkAdapter(this, null, works, false);
        workListView.setAdapter(workAdapter);
    }

    /**
     * Re-registers on the default bus after `onStop` unregistered it, so download events reach
     * this screen again once it is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().register(this);
        }
    }

    /**
     * The screen stays registered and keeps its progress dialog while it is still the top
     * activity. Only when another activity covers it does it stop receiving download events and
     * hide the dialog.
     */
    @Override
    public void onStop() {
        if (EventBusManager.getDefault().isRegistered(this)) {
            if (!isTopActivity()) {
                EventBusManager.getDefault().unregister(this);
                hideDownloadProgress();
            }
        }
        super.onStop();
    }

    /**
     * Unregisters from both buses that `init` registered with; the default-bus call is guarded
     * because `onStop` may already have removed it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBusManager.getDefault().isRegistered(this)) {
            EventBusManager.getDefault().unregister(this);
        }

        EventBusManager.getInstance().unregister(this);
    }

    /**
     * Reads the list that `appendWorks` saved after the last refresh. A hit shows it at once, but
     * page 1 is always requested afterwards, so the cache only fills the screen until the server
     * answers. On either failure overload, an online device goes straight to the request and the
     * circle progress stays until `requestPage` hides it. Offline, progress is hidden and the
     * network error layout is shown.
     */
    private void loadCachedWorks() {
        showCricleProgress();

        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_HAS_DONE_NOTIFICATION_LIST", new RequestCallback() {

            @Override
            public void failed(Object e) {
                if (NetworkUtils.isOnline()) {
                    reloadData(true);
                } else {
                    hideCricleProgress();
                    showNetworkErrorView();
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void success(Object o) {
                // A null result means nothing was cached; the list is then left untouched and only
                // the request below runs.
                if (o != null) {
                    List<MyWork> myWorks = (List<MyWork>) o;
                    works.clear();
                    works.addAll(myWorks);
                    refreshWorkList();
                }
                hideCricleProgress();
                // `refreshing` = true resets `pageIndex`, so the server's page 1 replaces the
                // cached list through `appendWorks`.
                reloadData(true);
            }

            @Override
            public void failed(int code, Object e) {

                if (NetworkUtils.isOnline()) {
                    reloadData(true);
                } else {
                    hideCricleProgress();
                    showNetworkErrorView();
                }
            }
        });
    }

    /**
     * 刷新数据
     */
    public void reloadData(boolean refreshing) {
        // Stores the mode for the response handlers. True resets `pageIndex` to 1. False keeps
        // `pageIndex`, which `appendWorks` has already moved past the last loaded page, so with
        // pages 1 and 2 loaded a footer pull asks for page 3.
        this.refreshing = refreshing;

        if (this.refreshing) {
            pageIndex = firstPage;
        }

        requestPage();
    }

    /**
     * Sends one page request and handles the response. With no user info it returns without a
     * request, and nothing below runs, including `finishRefreshing`.
     */
    private void requestPage() {

        if (EApplication.getInstance().getUserInfo() == null) {
            return;
        }

        // Sends the app id, the current `pageIndex`, and the constants 20 and 2. The handler gets
        // the user id as a string and calls back `success` or one of the `failed` overloads.
        AnswerManager.getInstance().submitByFourInts(EApplication.appId, pageIndex, 20, 2,
                new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                    @Override
                    public void success(Object o) {
                        try {
                            hideCricleProgress();

                            // Unchecked cast: any other result type throws, and the `catch` below
                            // still ends the pull animation.
                            BasePaging<MyWork> basePaging = (BasePaging<MyWork>) o;

                            // `CopyOnWriteArrayList` iterators walk a snapshot of the array taken
                            // when the loop starts. Removing entries inside the for-each therefore
                            // does not throw `ConcurrentModificationException`, and every original
                            // element is still visited once.
                            CopyOnWriteArrayList<MyWork> pageList = new CopyOnWriteArrayList<>(basePaging.getPageList());
                            pageCount = basePaging.getPageCount();

                            if (pageList != null) {
                                //并发安全，不能并发删除同时遍历，所以使用复制的List
                                for (MyWork tmpWor : pageList) {
                                    // Works flagged with `isDel` 1 are dropped before they reach
                                    // `works`, the cache or the adapter.
                                    if (tmpWor.getIsDel() == 1) {
                                        pageList.remove(tmpWor);
                                    }
                                }

                                // `appendWorks` increments `pageIndex`, so the test below compares
                                // the next page number, not the one just loaded. With `pageCount`
                                // 3, a refresh leaves `pageIndex` 2 and `refreshing` makes
                                // `noMoreData` false. A later footer load of page 3 leaves
                                // `pageIndex` 4, 4 <= 3 fails and `refreshing` is false, so
                                // `noMoreData` becomes true.
                                appendWorks(pageList);
                                // `&&` binds tighter than `||`, so this reads `((non-empty &&
                                // pageIndex <= pageCount) || refreshing) && pageCount != 1 &&
                                // pageCount != 0`. A `pageCount` of 0 or 1 therefore always sets
                                // `noMoreData`, even on refresh.
                                if ((pageList.size() != 0 && pageIndex <= pageCount || refreshing) && pageCount != 1 && pageCount != 0) {
                                    noMoreData = false;
                                } else {
                                    noMoreData = true;
                                }

                                // The download-status scan is handed to `TaskExecutor` so it stays
                                // off the main thread. It writes into the same `WorkContents`
                                // objects that `works` and the adapter hold.
                                syncDownloadStatus(pageList);
                                refreshWorkList();
                            }

                            // Runs whether or not the page changed the list; the `catch` below
                            // calls it too, so the pull indicator ends even when parsing throws.
                            finishRefreshing();

                        } catch (Exception e) {
                            e.printStackTrace();
                            finishRefreshing();
                        }
                    }

                    @Override
                    public void failed(int code, Object e) {
                        // The base handler processes the error code first; then the
                        // single-argument path hides progress, reports the error and ends the
                        // pull.
                        super.failed(code, e);
                        failed(e);
                    }

                    @Override
                    public void failed(Object o) {
                        // Either an `AuthFailureError` or a connection error whose full text
                        // equals the fixed message below opens the dialog activity. Otherwise a
                        // no-network toast appears only when offline. In every case the failure is
                        // logged with the request URL and the pull animation is ended.
                        hideCricleProgress();
                        if (o instanceof AuthFailureError) {
                            com.caldario.epaper.util.ActivityNavigator.startDialogActivity(HasDoneHomeWorkActivity.this);
                        } else if ("com.android.volley.NoConnectionError: java.io.IOException: No authentication challenges found".equals(o.toString())) {
                            com.caldario.epaper.util.ActivityNavigator.startDialogActivity(HasDoneHomeWorkActivity.this);
                        } else if (!NetworkUtils.isOnline()) {
                            ToastUtil.INSTANCE.toastCenterNoNetError();
                        }
                        ErrorLogReporter.getInstance().logErrorWithFlag(Log.ERROR, o == null ? "" : "失败信息：" + o.toString(), "获取已完成作业失败" + getUrl(), true);
                        finishRefreshing();
                    }
                });
    }

    /**
     * Redraws the list, then chooses between the data and empty layouts. On a refresh it
     * re-enables loading more; the delayed `finishRefreshing` runs afterwards and may set footer
     * state 5 again.
     */
    private void refreshWorkList() {
        workAdapter.notifyDataSetChanged();
        showDataView();
        refreshView.setVisibility(View.VISIBLE);

        //展开ExpandableListView所有项
        int groupCount = workAdapter.getGroupCount();
        // Every group is expanded after each redraw because `onGroupClick` consumes clicks, which
        // leaves users no other way to open a group.
        for (int i = 0; i < groupCount; i++) {
            workListView.expandGroup(i);
        }

        // `showDataView` has already run above, so an empty list switches the screen from the data
        // layout to the empty layout.
        if (works.isEmpty()) {
            showEmptyView();

        } else {
            // Only a refresh re-enables the footer; a load-more leaves whatever state
            // `finishRefreshing` set last time.
            if (refreshing) {
                /*若向上拉可获取更多*/
                refreshView.setEnablePullLoadMoreDataStatus(true);
            }
        }
    }

    //无数据显示
    private void showEmptyView() {
        // Each of these three helpers leaves exactly one of the data, empty and network-error
        // layouts visible.
        dataLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    //有数据显示
    private void showDataView() {
        dataLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.GONE);
    }

    //网络错误显示
    private void showNetworkErrorView() {
        dataLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        networkErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 停止刷新
     */
    private void finishRefreshing() {

        // The 500 ms delay ends the animation only after `refreshWorkList` has run. `refreshing`
        // and `noMoreData` are read when the runnable executes, not when it is posted.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // `refreshing` picks the header animation (`completeRefresh`) or the footer
                // animation (`completeLoadMore`) to finish, matching the pull that started the
                // request.
                if (refreshing) {
                    if (noMoreData) {
                        //数据到底时不再支持加载更多
                        refreshView.completeRefresh();
                        // Footer state 5 is set only when `requestPage` found no further pages;
                        // the same is done below for a load-more.
                        refreshView.setFooterState(5);
                    } else {
                        refreshView.completeRefresh();
                    }
                } else {
                    if (noMoreData) {
                        //数据到底时不再支持加载更多
                        refreshView.completeLoadMore();
                        refreshView.setFooterState(5);
                    } else {
                        refreshView.completeLoadMore();
                    }
                }

            }
        }, 500);
    }

    /**
     * 同步作业的下载状态
     *
     * @param works
     */
    private void syncDownloadStatus(final List<MyWork> works) {
        // Copies the stored download status onto each content of the given page (the parameter
        // hides the `works` field). If there are no stored downloads, nothing changes.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Loaded once per call and searched for every content, so the cost grows with page
                // contents times stored downloads.
                List<DownLoadInfo> downLoadInfos = DownloadDao.getAllDownloads();
                if (downLoadInfos != null && !downLoadInfos.isEmpty()) {
                    for (MyWork work : works) {
                        List<WorkContents> contents = work.getWorkContents();
                        for (WorkContents workContents : contents) {
                            // A probe carrying only the flag, the package id and the chapter id;
                            // `indexOf` finds the first stored download that `DownLoadInfo.equals`
                            // treats as equal to it.
                            DownLoadInfo downLoadInfo = new DownLoadInfo();
                            downLoadInfo.setIsEqualsWork(true);
                            downLoadInfo.setBookId(workContents.getPackageId());
                            downLoadInfo.setChapterId(workContents.getcId());
                            int index = downLoadInfos.indexOf(downLoadInfo);
                            if (index != -1) {
                                DownLoadInfo info = downLoadInfos.get(index);
                                // The match is checked again by comparing chapter and book ids
                                // directly before the status is copied, so only a download with
                                // both ids equal changes the content.
                                if (workContents.getcId().equals(info.getChapterId()) && workContents.getPackageId().equals(info.getBookId())) {
                                    workContents.setDownloadStatus(info.getStatus());
                                }
                            }
                        }
                    }
                }
            }
        }, 10);
    }

    /**
     * Builds the shown list from a filtered page and advances paging. On refresh the list is
     * replaced rather than extended; load-more appends.
     */
    private void appendWorks(List<MyWork> pageList) {
        if (refreshing) {
            works.clear();
        }

        // Runs for every response, even an empty page, so `pageIndex` always points one past the
        // last page received.
        pageIndex++;

        works.addAll(pageList);

        if (refreshing) {
            // Only refresh results are cached, so the cache holds the latest page 1. The cast
            // depends on `works` still being the `ArrayList` it was created as.
            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_HAS_DONE_NOTIFICATION_LIST", (Serializable) works);
        }
    }


    /**
     * 显示弹出框
     *
     * @param view         附加的View
     * @param ivWorkStatus 显示提示的imageView
     * @param title        标题
     * @param description  描述
     * @param descDetail   描述详情
     */
    public void showHintPopup(View view, ImageView ivWorkStatus, String title, String description, String descDetail) {
        // Inflates the hint layout, measures it, and opens a `HomeworkInfoDialog` at offsets
        // derived from the status icon's screen position, the screen size and the status bar
        // height.
        View inflate = LayoutInflater.from(this).inflate(AppResources.LayoutRes.dialog_home_work_hint, null);

        //获取imageView在屏幕上的位置
        int[] location = new int[2];
        // `getLocationOnScreen` reports 0, 0 until the icon has been laid out, which would shift
        // the popup.
        ivWorkStatus.getLocationOnScreen(location);

        //获取textView的宽  高
        int textViewWidht = ivWorkStatus.getWidth();
        int textViewHeight = ivWorkStatus.getHeight();

        //获取页面的宽高
        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);


        //计算View插件的宽高
        inflate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // `MeasureSpec.UNSPECIFIED` equals 0, which is the same spec as `makeMeasureSpec(0,
        // UNSPECIFIED)`, so the popup reports its natural size.
        int popupViewWidth = inflate.getMeasuredWidth();
        // Worked example: a 1080-pixel-wide screen, a 400-pixel popup, and a 60-pixel icon at x
        // 900 give x = 540 - 200 - 180 + 30 = 190. A 1920-pixel-high screen, a 300-pixel popup, a
        // 60-pixel icon at y 600 and a 60-pixel status bar give y = -(960 - 150 - 600 + 30 - 60) =
        // -180.
        int popupViewHeight = inflate.getMeasuredHeight();

        //测量弹出框的位置
        //x轴偏移量(正数向右)
        int locationX = screenWidth / 2 - popupViewWidth / 2 - (screenWidth - location[0]) + textViewWidht / 2;

        //y轴偏移量(正数向上)
        int locationY = -(screenHeight / 2 - popupViewHeight / 2 - location[1] + ScreenUtils.getStatusBarHeight(this) / 2 - textViewHeight);


        //打印x,y轴的偏移量
        CWLog.i("X轴的偏移量",locationX+"");
        CWLog.i("Y轴的偏移量",locationY+"");

        HomeworkInfoDialog dialog = new HomeworkInfoDialog(this, inflate, title, description, descDetail, locationX, locationY, false);

        // The dialog must exist before the close listener below captures it; tapping the popup's
        // header view dismisses it.
        dialog.show();

        //设置点击弹出框关闭
        inflate.findViewById(AppResources.IdRes.rll_group_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Menu positions match the option order in `showMenuPopup`. Modules 10 and 127 get three
     * options (read again, details, ranking); every other module gets two (details, ranking).
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedContents != null && (selectedContents.getModuleId() == 10 || selectedContents.moduleId == 127)) {
                switch (position) {
                    case 0:
                        // "Read again" always goes through `downloadAndOpenWork`, whatever the
                        // submit count.
                        downloadAndOpenWork(selectedWork, selectedContents, selectedGroup, selectedChild);
                        break;

                    case 1:
                        // `limitLearnTimes` starts at 1 and is replaced by the requirement's read
                        // times when the requirement JSON is present. The result page opens once
                        // `submitCount` reaches the limit. Otherwise the exercise is reopened.
                        String requirementString = selectedContents.requirementContent;
                        int limitLearnTimes = 1;
                        if ((selectedContents.getModuleId() == 10 || selectedContents.getModuleId() == 127) && !TextUtils.isEmpty(requirementString)) {
                            RequirementContent requirement = new Gson().fromJson(requirementString, RequirementContent.class);
                            limitLearnTimes = requirement.getReadtimes();
                        }
                        // Worked example: a requirement with read times 3 and `submitCount` 2
                        // reopens the exercise; at 3 it opens the web result page and hides the
                        // download progress.
                        if (((selectedContents.getModuleId() != 10 && selectedContents.getModuleId() != 127) && selectedContents.getSubmitCount() > 0 || ((selectedContents.getModuleId() == 10 || selectedContents.getModuleId() == 127) && selectedContents.getSubmitCount() >= limitLearnTimes))) {
                            hideDownloadProgress();
                            openWorkUrl(selectedContents);
                        } else {
                            downloadAndOpenWork(selectedWork, selectedContents, selectedGroup, selectedChild);
                        }
                        break;

                    // The ranking screen is keyed by the content id as a string and titled with
                    // the resource name.
                    case 2:
                        ActivityLauncher.startRanking(AppResources.StringRes.go_back,
                                HasDoneHomeWorkActivity.this, selectedContents.contentId + "", selectedContents.getResourceName());
                        break;

                    default:
                        break;
                }
            } else {
                // Other modules have no "read again" entry, so position 0 means details and
                // position 1 means ranking.
                switch (position) {
                    case 0:
                        String requirementString = selectedContents.requirementContent;
                        int limitLearnTimes = 1;
                        if ((selectedContents.getModuleId() == 10 || selectedContents.getModuleId() == 127) && !TextUtils.isEmpty(requirementString)) {
                            RequirementContent requirement = new Gson().fromJson(requirementString, RequirementContent.class);
                            limitLearnTimes = requirement.getReadtimes();
                        }
                        // For modules other than 10 and 127 the limit is not used: any
                        // `submitCount` above 0 opens the web result page, and 0 submissions
                        // reopen the exercise.
                        if (((selectedContents.getModuleId() != 10 && selectedContents.getModuleId() != 127) && selectedContents.getSubmitCount() > 0 || ((selectedContents.getModuleId() == 10 || selectedContents.getModuleId() == 127) && selectedContents.getSubmitCount() >= limitLearnTimes))) {
                            hideDownloadProgress();
                            openWorkUrl(selectedContents);
                        } else {
                            downloadAndOpenWork(selectedWork, selectedContents, selectedGroup, selectedChild);
                        }
                        break;

                    case 1:
                        ActivityLauncher.startRanking(AppResources.StringRes.go_back,
                                HasDoneHomeWorkActivity.this, selectedContents.contentId + "", selectedContents.getResourceName());
                        break;

                    default:
                        break;
                }
            }
            // The menu closes after every tap, including positions that match no case.
            if (menuPopup != null && menuPopup.isShowing()) {
                menuPopup.dismiss();
            }
        }
    };

    /**
     * Builds a new bottom menu on each call; the option order here must stay aligned with the
     * position switch in `itemClickListener`.
     */
    private void showMenuPopup() {
        menuPopup = new BottomMenuDialog(this);

        // The test uses the same module ids 10 and 127 as `itemClickListener`, so the number of
        // options and the position mapping stay consistent.
        if (selectedContents != null && (selectedContents.getModuleId() == 10 || selectedContents.moduleId == 127)) {
            menuPopup.addMenuOption(new MenuOptionBean(AppResources.DrawableRes.icon_read_again, "再次跟读"));
            menuPopup.addMenuOption(new MenuOptionBean(AppResources.DrawableRes.icon_look_detail, "查看详情"));
            menuPopup.addMenuOption(new MenuOptionBean(AppResources.DrawableRes.icon_ranking_chart, "排行榜"));
        } else {
            menuPopup.addMenuOption(new MenuOptionBean(AppResources.DrawableRes.icon_look_detail, "查看详情"));
            menuPopup.addMenuOption(new MenuOptionBean(AppResources.DrawableRes.icon_ranking_chart, "排行榜"));
        }

        menuPopup.setFirstPanelVisible(true);
        menuPopup.setOnItemClickListener(itemClickListener);
        menuPopup.show();
    }


    /**
     * Stores the selection and shows the menu. `selectedChild` is not written here; `onChildClick`
     * assigns it before calling this.
     */
    public void setSelectedWork(MyWork selectedWork, WorkContents item, int groupPosition, int childPosition) {
        this.selectedWork = selectedWork;
        this.selectedContents = item;
        this.selectedGroup = groupPosition;
        showMenuPopup();
    }

    /**
     * Builds the URL of the web learning-record page for a finished content and opens it. The base
     * URL depends on the module id: 15, 10/127, 124 or 66. For any other id, `url` stays empty and
     * the result holds only the appended parameters.
     */
    private void openWorkUrl(WorkContents contents) {
        String urlPageType = "";
        String url = "";

        if (contents.moduleId == 15) {
            url = UrlConfig.lsUrl;
        } else if (contents.moduleId == 10 || contents.moduleId == 127) {
            // A fixed resource-type id selects page type 1; any other type uses 3.
            if (contents.getResourceType().equals("a7527f97-14e6-44ef-bf73-3039033f128e")) {
                urlPageType = "1";
            } else {
                urlPageType = "3";
            }
            // The configured base URLs are joined directly with `pageType=`, so they are expected
            // to end with their own query separator; every later parameter is appended with `&`.
            url = UrlConfig.readingUrl
                    + "pageType=" + urlPageType + "&parentVersionId=" + contents.parentVersionId;
        } else if (contents.moduleId == 124) {
            urlPageType = "1";
            url = UrlConfig.onlinePaperDetailUrl + "pageType=" + urlPageType;
        } else if (contents.moduleId == 66) {
            urlPageType = "1";
            url = UrlConfig.onlinePaperItDetailUrl
                    + "pageType=" + urlPageType;
        }
        // Requires a signed-in user: `getUserInfo` is dereferenced for the user id.
        StringBuffer buffer = new StringBuffer(url);
        buffer.append("&clientId=").append(AppConfig.appId);
        long userId = EApplication.getInstance().getUserInfo().getUserId();
        buffer.append("&userId=").append(userId).append("&brandId=").append(EApplication.appId)
                .append("&versionId=").append(contents.getVersionId()).append("&doWorkId=").append(contents.getDoWorkId());
        try {
            String encodeTitle = URLEncoder.encode(contents.getResourceName(), "UTF-8");
            // `URLEncoder` encodes spaces as `+`; replacing them with `%20` keeps them spaces
            // wherever the page decodes the title. For example, "Unit 1" becomes "Unit%201".
            encodeTitle = encodeTitle.replace("+", "%20");
            buffer.append("&title=").append(encodeTitle);
        } catch (UnsupportedEncodingException e) {
            buffer.append("&title=").append("");
        }
        // Every module id reaches this same launcher; only the URL differs.
        ActivityLauncher.startLearnRecordH5(10, this, AppResources.StringRes.go_back, -1, buffer.toString(), contents.getResourceName());
    }

    /**
     * Records the tapped work and content, then opens the menu when online. Offline, it shows a
     * toast, hides the download progress and returns false so the tap is not consumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // `groupPosition` and `childPosition` index `works` and its contents directly, the same
        // list the adapter was built with.
        selectedWork = works.get(groupPosition);

        selectedContents = selectedWork.getWorkContents().get(childPosition);
        selectedGroup = groupPosition;
        selectedChild = childPosition;

        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
            hideDownloadProgress();
            return false;
        } else {

            setSelectedWork(selectedWork, selectedContents, selectedGroup, selectedChild);

            return true;
        }
    }

    /**
     * Entry point for opening a content. It shows the download progress first, then picks one of
     * three routes: video modules go straight to local files, `workTag` 2 starts the exam screen,
     * and everything else needs a server access check before local files are used.
     */
    public void downloadAndOpenWork(final MyWork selectedWork, final WorkContents selectedContents, final int groupPosition, final int childPosition) {

        try {
            showDownloadProgress();

            // Modules 123 and 126 skip the access check entirely.
            if (selectedContents.getModuleId() == 123 || selectedContents.getModuleId() == 126) {
                openLocalWork(selectedContents, groupPosition, childPosition, selectedWork);
            } else {
                // Exam-tagged content is handed to the exam screen without touching local files.
                if (selectedContents.workTag == 2) {
                    ActivityLauncher.startExam(HasDoneHomeWorkActivity.this, 1,
                            selectedWork.getWorkId(), selectedWork.getServiceType(), selectedContents, 1);
                    hideCricleProgress();
                } else {
                    // The access check uses the app id and service type as strings, plus package
                    // and chapter ids; the handler routes the result below.
                    EpaperApi.checkValidity(EApplication.appId + "", selectedWork.getServiceType() + "", selectedContents.getPackageId(),
                            selectedContents.getcId(), null, null, new ServerErrorHandler(HasDoneHomeWorkActivity.this) {

                                @Override
                                public void success(Object obj) {

                                    // A null result counts as a failed permission check: a toast
                                    // is shown and progress is hidden.
                                    if (obj == null) {
                                        ToastUtil.INSTANCE.toastCenterError("检查权限失败!");
                                        hideDownloadProgress();
                                    } else {
                                        CheckValidBean checkValidBean = (CheckValidBean) obj;
                                        // Only `isValid` 1 continues to local files; any other
                                        // value opens the purchase screen with the server's
                                        // message.
                                        if (checkValidBean != null && checkValidBean.isValid == 1) {
                                            openLocalWork(selectedContents, groupPosition, childPosition, selectedWork);
                                        } else {
                                            ActivityLauncher.startBuyService(HasDoneHomeWorkActivity.this, AppResources.StringRes.go_back, selectedWork.getServiceType(), -1, 22, checkValidBean.msg);
                                            hideDownloadProgress();
                                        }
                                    }
                                }

                                @Override
                                public void failed(int code, Object e) {
                                    super.failed(code, e);

                                    hideDownloadProgress();

                                    if (code == 5201) {
                                        ToastUtil.INSTANCE.toastCenterErrorWithErrorCode(e.toString(), code);
                                    } else {
                                        if (e != null) {
                                            if (code != 17 && code != 27) {
                                                ToastUtil.INSTANCE.toastCenterNoNetErrorOrServerError();
                                            }
                                        }
                                    }
                                    ErrorLogReporter.getInstance().logErrorWithFlag(Log.ERROR, e == null ? "" : "失败信息：" + e.toString(), "检查权限失败" + getUrl(), true);
                                }

                                @Override
                                public void failed(Object e) {
                                    ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.server_error);
                                    ErrorLogReporter.getInstance().logErrorWithFlag(Log.ERROR, e == null ? "" : "失败信息：" + e.toString(), "检查权限失败" + getUrl(), true);
                                    hideDownloadProgress();
                                }

                            });
                }
            }
        } catch (Exception e) {
            // Any exception thrown while routing hides the progress dialog so the screen is not
            // left blocked.
            hideDownloadProgress();
            e.printStackTrace();
        }
    }

    /**
     * Decides between opening local files, checking for an update, and downloading. A completed
     * module-level task is looked up by package, chapter, module and version, and a completed
     * package-level task by package and chapter. If neither exists, the content is downloaded. The
     * module-level task takes precedence when both exist.
     */
    private void openLocalWork(WorkContents selectedContents, int groupPosition, int childPosition, MyWork selectedWork) {

        try {
            DownLoadInfo localDownLoadInfo = DownloadManager.getInstance().getCompletedTaskByIds(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId());
            DownLoadInfo localPackageDownLoadInfo = DownloadManager.getInstance().getCompletedTask(selectedContents.getPackageId(), selectedContents.getcId());
            String mainFilePath = EpaperPathUtils.getMainJsonPath(selectedContents.getPackageId(), selectedContents.getcId());
            String localCatalogue = EpaperPathUtils.getCatalogueJsonPath(selectedContents.getPackageId(), selectedContents.getcId());
            String packageResouceDir = EpaperPathUtils.getResourceDir(selectedContents.getPackageId(), selectedContents.getcId());

            // With no completed task of either kind, there is nothing local to open.
            if (localDownLoadInfo == null && localPackageDownLoadInfo == null) {
                startDownload(selectedContents, groupPosition, childPosition);
            } else if (localDownLoadInfo != null) {
                File catalogueDir = new File(EpaperPathUtils.getCatalogueDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()));
                File resourseDir = new File(EpaperPathUtils.getMediaDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()));
                File moduleResourceDir = new File(EpaperPathUtils.getResourceDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()));

                // Module 124 and exam-tagged content need only the catalogue and module resource
                // directories; other modules also need the media directory. If any required
                // directory is missing, the content is downloaded again.
                if (selectedContents.getModuleId() == 124 || selectedContents.workTag == 2) {
                    if (catalogueDir.exists() && moduleResourceDir.exists()) {
                        hideDownloadProgress();
                        openDownloadedWork(selectedContents, localDownLoadInfo, selectedWork);
                    } else {
                        startDownload(selectedContents, groupPosition, childPosition);
                    }
                } else {
                    if (catalogueDir.exists() && resourseDir.exists() && moduleResourceDir.exists()) {
                        hideDownloadProgress();
                        openDownloadedWork(selectedContents, localDownLoadInfo, selectedWork);
                    } else {
                        startDownload(selectedContents, groupPosition, childPosition);
                    }
                }
            } else if (localPackageDownLoadInfo != null) {
                // A package-level task still needs its main JSON, catalogue JSON and resource
                // directory on disk. Only when all three exist does the code check for a newer
                // package before opening.
                if (!new File(mainFilePath).exists() || !new File(localCatalogue).exists() || !new File(packageResouceDir).exists()) {
                    startDownload(selectedContents, groupPosition, childPosition);
                } else {
                    if (new File(mainFilePath).exists() && new File(localCatalogue).exists() && new File(packageResouceDir).exists()) {
                        checkWorkUpdate(selectedWork, selectedContents, localPackageDownLoadInfo, groupPosition, childPosition);
                    } else {
                        startDownload(selectedContents, groupPosition, childPosition);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 检测作业更新
     *
     * @param selectedWork
     * @param selectedContents
     * @param selectedGroup
     * @param selectedChild
     */
    public void checkWorkUpdate(final MyWork selectedWork, final WorkContents selectedContents, DownLoadInfo tempDownload, final int selectedGroup, final int selectedChild) {
        // Asks the server for the package's current info. A different hash deletes the local
        // catalogue directory and downloads again. The same hash, a null result and a failed
        // request all fall through to the local open in `failed(Object)`. Only the failed request
        // passes `isCheckFail` = true there.
        final DownLoadInfo localPackageDownLoadInfo = tempDownload;
        AnswerManager.getInstance().submitByFourStrings(selectedContents.getPackageId(), selectedContents.getcId(), "" + selectedContents.getModuleId(), selectedContents.getVersionId(), new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object obj) {
                try {
                    EpaperQRInfo bean = (EpaperQRInfo) obj;

                    // A null bean or a missing local task is passed on as the failure object; this
                    // takes the local-open path with `isCheckFail` false.
                    if (localPackageDownLoadInfo != null && bean != null) {
                        String hash = bean.getHash();
                        if (!hash.equals(localPackageDownLoadInfo.getHash())) {
                            // Type 1 tasks store their catalogue per module and version, and other
                            // types per package and chapter, so the matching directory is deleted
                            // before the new download starts.
                            FileUtils.delete(localPackageDownLoadInfo.getType() == 1 ?
                                    EpaperPathUtils.getCatalogueDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()) :
                                    EpaperPathUtils.getCatalogueDir(selectedContents.getPackageId(), selectedContents.getcId()));
                            startDownload(selectedContents, selectedGroup, selectedChild);
                        } else {
                            // "No update" is sent through `failed` so the local open lives in one
                            // place.
                            failed("没有更新");
                        }
                    } else {
                        failed(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int code, Object e) {
                failed("检查更新失败");
            }

            @Override
            public void failed(Object e) {
                try {
                    hideDownloadProgress();

                    // With no stored task, a new `DownLoadInfo` is built from the content's ids.
                    // Type 1 is used, with module and version set, only when the content has a
                    // resource URL. Otherwise the stored task itself is used.
                    DownLoadInfo downLoadInfo = new DownLoadInfo();
                    if (localPackageDownLoadInfo == null) {
                        downLoadInfo.setBookId(selectedContents.getPackageId());
                        downLoadInfo.setChapterId(selectedContents.getcId());
                        if (!TextUtils.isEmpty(selectedContents.resourceUrl)) {
                            downLoadInfo.setType(1);
                            downLoadInfo.setModuleId(selectedContents.getModuleId() + "");
                            downLoadInfo.setVersionId(selectedContents.getVersionId());
                        }
                    } else {
                        downLoadInfo = localPackageDownLoadInfo;
                    }

                    // Only the exact string passed by the coded failure above sets `isCheckFail`,
                    // which later decides which re-download toast `openModuleContent` shows.
                    if (e instanceof String && e.toString().equals("检查更新失败")) {
                        loadLocalMain(selectedWork, selectedContents, downLoadInfo, true);
                    } else {
                        loadLocalMain(selectedWork, selectedContents, downLoadInfo, false);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the package's main JSON as `Main`, then hands its catalogue file name and JSON version
     * to `loadLocalModules`. Read failures log and toast; the coded failure also runs the base
     * handler unless the task status is 22.
     */
    private void loadLocalMain(final MyWork selectedWork, final WorkContents selectedContents, final DownLoadInfo downloadInfo, final boolean isCheckFail) {
        try {
            String n = EpaperPathUtils.getMainJsonPath(selectedContents.getPackageId(), selectedContents.getcId());
            AnswerManager.getInstance().readFileAsJson(n, Main.class, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                @Override
                public void success(Object obj) {
                    Main main = (Main) obj;
                    // `getCatalogueFile` gives the file name that `loadLocalModules` joins to the
                    // storage root.
                    loadLocalModules(selectedWork, selectedContents, downloadInfo, main.getCatalogueFile(), main.getJsonVersion(), isCheckFail);
                }

                @Override
                public void failed(Object e) {
                    ErrorLogReporter.getInstance().logError(Log.ERROR, "获取本地Main数据失败", "本地读取资源");
                    ToastUtil.INSTANCE.toastCenterError("获取本地Main数据失败");
                }

                @Override
                public void failed(int code, Object e) {
                    ErrorLogReporter.getInstance().logError(Log.ERROR, "获取本地Main数据失败", "本地读取资源");
                    ToastUtil.INSTANCE.toastCenterError("获取本地Main数据失败");
                    if (downloadInfo.getStatus() != 22) {
                        super.failed(code, e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLocalModules(final MyWork selectedWork, final WorkContents selectedContents, final DownLoadInfo downloadInfo, String catalogueMd5, final String jsonVersion, final boolean isCheckFail) {
        try {
            // The catalogue file lives directly under the storage root, named by the value taken
            // from `Main`.
            String filePath = EpaperPathUtils.getRootDir() + File.separator + catalogueMd5;
            // The anonymous `TypeToken` subclass keeps the generic `List` element type at runtime,
            // so the JSON reader receives the full list-of-modules type.
            final Type type = new TypeToken<List<com.caldario.epaper.modules.epaper.bean.Module>>() {
            }.getType();
            AnswerManager.getInstance().readFileAsJson(filePath, type, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                @Override
                public void success(Object obj) {
                    try {
                        List<com.caldario.epaper.modules.epaper.bean.Module> moduleList = (List<com.caldario.epaper.modules.epaper.bean.Module>) obj;

                        com.caldario.epaper.modules.epaper.bean.Module module = null;
                        module = findMatchingModule(moduleList, selectedContents);

                        // A missing module is only logged. `findModuleIndex` then returns -1, and
                        // `openModuleContent` either shows the offline toast (modules 5 and 9) or
                        // downloads the content again.
                        if (module == null) {
                            String workKey = buildWorkKey(selectedContents);
                            // 如果匹配失败记录错误日志
                            ErrorLogReporter.getInstance().logErrorWithFlag(Log.ERROR, "解压后没有找到指定module", workKey, true);
                        }

                        // 查找对应 moduleContent 的索引
                        int moduleContentIndex = findModuleIndex(module, selectedContents);

                        // `jsonVersion` and `isCheckFail` come from the earlier steps; module 15
                        // uses the version, and a re-download uses the flag to choose its toast.
                        openModuleContent(selectedWork, selectedContents, downloadInfo, module, moduleContentIndex, jsonVersion, isCheckFail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void failed(Object e) {

                    ErrorLogReporter.getInstance().logError(Log.ERROR, "获取本地Modules失败", "本地读取资源");
                    ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                }

                @Override
                public void failed(int code, Object e) {
                    ErrorLogReporter.getInstance().logErrorWithFlag(Log.ERROR, "获取本地Modules失败", "本地读取资源", true);
                    ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                    super.failed(code, e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据 WorkContents 在解压的模块列表中查找匹配的 module（必须与 moduleContent 匹配）
     */
    private com.caldario.epaper.modules.epaper.bean.Module findMatchingModule(List<com.caldario.epaper.modules.epaper.bean.Module> moduleList, WorkContents c) {
        // Searches in two passes and keeps the last match, because the loops never break. The
        // first pass looks only at modules whose id equals the content's module id. The second
        // runs only if nothing matched and scans modules with id 10 or 127. A module whose
        // resource has version "0" and the same parent version is kept as a fallback.
        com.caldario.epaper.modules.epaper.bean.Module module = null;
        com.caldario.epaper.modules.epaper.bean.Module backUpModule = null;
        try {
            for (com.caldario.epaper.modules.epaper.bean.Module m : moduleList) {
                if (m.getModuleInfo().getModuleId() == c.getModuleId()) {
                    if (m != null) {
                        List<ModuleContent> resourceList = m.getResourceList();
                        for (int i = 0; i < resourceList.size(); i++) {
                            ModuleContent mc = resourceList.get(i);
                            // Module 10 prefers an exact version match other than "0". For
                            // example, content version "v5" with parent "p1" and resources
                            // ("0","p1") then ("v5","p1") records that module as the fallback,
                            // then as the match.
                            if (m.getModuleInfo().getModuleId() == 10) {
                                if (mc.getVersionId().equals(c.getVersionId()) && !mc.getVersionId().equals("0")) {
                                    module = m;
                                } else if (mc.getParentVersionId().equals(c.getParentVersionId()) && mc.getVersionId().equals("0")) {
                                    backUpModule = m;
                                }
                            } else {
                                if (mc.getVersionId().equals(c.getVersionId()) && mc.getParentVersionId().equals(c.getParentVersionId())) {
                                    module = m;
                                }
                            }
                        }
                    }
                }
            }

            // The fallback is used only when no exact match was found; the second pass runs only
            // if even the fallback is null.
            if (module == null) {
                module = backUpModule;
            }

            if (module == null) {
                // 再次遍历作为兜底匹配
                for (com.caldario.epaper.modules.epaper.bean.Module m : moduleList) {
                    // The second pass ignores the content's own module id, so module 127 content
                    // can match a module 10 catalogue entry and the other way round.
                    if (m.getModuleInfo().getModuleId() == 127 || m.getModuleInfo().getModuleId() == 10) {
                        if (m != null) {
                            List<ModuleContent> resourceList = m.getResourceList();
                            for (int i = 0; i < resourceList.size(); i++) {
                                ModuleContent mc = resourceList.get(i);
                                if (m.getModuleInfo().getModuleId() == 10) {
                                    if (mc.getVersionId().equals(c.getVersionId()) && !mc.getVersionId().equals("0")) {
                                        module = m;
                                    } else if (mc.getParentVersionId().equals(c.getParentVersionId()) && mc.getVersionId().equals("0")) {
                                        backUpModule = m;
                                    }
                                } else {
                                    if (mc.getVersionId().equals(c.getVersionId()) && mc.getParentVersionId().equals(c.getParentVersionId())) {
                                        module = m;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (module == null) {
                module = backUpModule;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception, such as a null id, is printed and whatever was matched before it is
        // returned.
        return module;
    }

    /**
     * 在已匹配的模块中查找对应 ModuleContent 的索引
     */
    private int findModuleIndex(com.caldario.epaper.modules.epaper.bean.Module module, WorkContents selectedContents) {
        // Uses the same rules as `findMatchingModule` inside the chosen module, and prefers an
        // exact version match (`subIndex`) over a version "0" resource with the same parent
        // (`moduleIndex`). With resources ("0","p1") and ("v5","p1") and content ("v5","p1"),
        // `moduleIndex` becomes 0 and `subIndex` becomes 1, so 1 is returned. A null module
        // returns -1.
        int moduleIndex = -1;
        int subIndex = -1;
        try {
            if (module != null) {
                List<ModuleContent> resourceList = module.getResourceList();
                for (int i = 0; i < resourceList.size(); i++) {
                    ModuleContent mc = resourceList.get(i);
                    // The test uses the module's own id, not the content's, so the version "0"
                    // fallback applies only inside module 10.
                    if (module.getModuleInfo().getModuleId() == 10) {
                        if (mc.getVersionId().equals(selectedContents.getVersionId()) && !mc.getVersionId().equals("0")) {
                            subIndex = i;
                        } else if (mc.getParentVersionId().equals(selectedContents.getParentVersionId())
                                && mc.getVersionId().equals("0")) {
                            moduleIndex = i;
                        }
                    } else {
                        if (mc.getVersionId().equals(selectedContents.getVersionId()) && mc.getParentVersionId().equals(selectedContents.getParentVersionId())) {
                            subIndex = i;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        // 优先使用更精确的 subIndex
        return subIndex != -1 ? subIndex : moduleIndex;
    }

    /**
     * Launches the screen for the content's module id from a matched catalogue entry. When the
     * index is -1 and the module id is neither 5 nor 9, it downloads the content again with
     * positions -1 and a toast chosen by `isCheckFail`.
     */
    private void openModuleContent(final MyWork selectedWork, final WorkContents selectedContents, final DownLoadInfo downloadInfo, final com.caldario.epaper.modules.epaper.bean.Module module, int moduleContentIndex, final String jsonVersion, final boolean isCheckFail) {
        try {
            int moduleId = selectedContents.getModuleId();

            ModuleContent mc = null;
            // 未找到对应内容时索引为 -1，不能取出内容
            if (moduleContentIndex > -1) {
                // The resource file's storage path is written into the shared `DownLoadInfo` so
                // the launched screen reads this content's JSON.
                mc = module.getResourceList().get(moduleContentIndex);
                // 使用本地完整的 Json 文件
                downloadInfo.mJsonResPath = EpaperPathUtils.getStoragePath(mc.getResourceFile());
            }

            // Modules 5 and 9 enter even without an index, because their branches show the
            // offline-answer toast in that case.
            if (moduleContentIndex > -1 || moduleId == 9 || moduleId == 5) {
                if (moduleId == 7) {
                    ActivityLauncher.startTimeNews(AppResources.StringRes.go_back, this, downloadInfo, module, moduleContentIndex);
                } else if (moduleId == 5) {
                    // A hearing content opens only if its resource file is on disk; otherwise the
                    // offline-answer toast is shown.
                    if (moduleContentIndex > -1) {
                        String recordPath = EpaperPathUtils.getStoragePath(module.getResourceList().get(moduleContentIndex).getResourceFile());

                        if (new File(recordPath).exists()) {
                            ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, downloadInfo, module, moduleContentIndex);
                        } else {
                            showToastSuccess(AppResources.StringRes.offline_answer);
                        }
                    } else {
                        showToastSuccess(AppResources.StringRes.offline_answer);
                    }

                } else if (moduleId == 10 || moduleId == 127) {
                    // Storage is checked before any read-aloud screen starts; a full device shows
                    // the dialog and nothing is launched.
                    if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                        DialogUtils.showSdFullDialog(this);
                    } else {
                        // `mc` is set here because modules 10 and 127 reach this branch only with
                        // an index above -1.
                        String resourceType = mc.getResourceType();
                        String requirementString = selectedContents.getRequirementContent();
                        RequirementContent requirement = null;
                        if (!TextUtils.isEmpty(requirementString)) {
                            requirement = new Gson().fromJson(requirementString, RequirementContent.class);
                        }
                        // With no requirement JSON, `ReadChooseDialog` is shown instead of
                        // launching a screen directly.
                        if (requirement == null) {
                            new ReadChooseDialog(this, selectedWork.workId, downloadInfo, module, moduleContentIndex, resourceType, 23, selectedWork.getServiceType(), selectedWork.classId).show();
                        } else {
                            int typeOfSocket = 1;
                            // A fixed resource-type id selects sentence repeat; any other type
                            // goes to word reading.
                            if (resourceType.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {

                                switch (requirement.getSpeekingtype()) {

                                    // `default` sits before `case 1` and falls into it, so any
                                    // unlisted speaking type maps like 1. Here 1→1, 2→11 and 3→21;
                                    // for word reading below, 1→1 and 2→2, and anything else → 1.
                                    default:
                                    case 1:
                                        typeOfSocket = 1;
                                        break;
                                    case 2:
                                        typeOfSocket = 11;
                                        break;
                                    case 3:
                                        typeOfSocket = 21;
                                        break;
                                }
                                ActivityNavigator.startSentenceRepeat(AppResources.StringRes.go_back,
                                        HasDoneHomeWorkActivity.this, selectedWork.workId, downloadInfo, module, requirement,
                                        moduleContentIndex, typeOfSocket, 23, selectedWork.getServiceType(),
                                        selectedWork.classId, selectedContents.contentId, selectedContents);
                            } else {
                                switch (requirement.getSpeekingtype()) {
                                    default:
                                    case 1:
                                        typeOfSocket = 1;
                                        break;
                                    case 2:
                                        typeOfSocket = 2;
                                        break;
                                }
                                ActivityNavigator.startWordRead(AppResources.StringRes.go_back,
                                        HasDoneHomeWorkActivity.this, selectedWork.workId, downloadInfo, module, requirement,
                                        moduleContentIndex, typeOfSocket, 23,
                                        selectedWork.classId, selectedContents.getVersionId(), selectedWork.getServiceType(),
                                        false, selectedContents);
                            }
                        }
                    }
                } else if (moduleId == 15) {
                    // Listen-and-speak also checks storage first and is the only branch that
                    // passes `jsonVersion`.
                    if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                        DialogUtils.showSdFullDialog(this);
                    } else {
                        ActivityNavigator.startListenSpeak(null, AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, selectedWork.workId, downloadInfo, module, moduleContentIndex, selectedWork.classId, jsonVersion, selectedContents.getCheckedResource(), 2, selectedWork.getServiceType(), selectedContents, 0);
                    }
                } else if (moduleId == 9) {
                    // Module 9 always shows the offline-answer toast, whether or not an index was
                    // found.
                    showToastSuccess(AppResources.StringRes.offline_answer);
                } else if (moduleId == 30) {
                    ActivityNavigator.startTheHearing(AppResources.StringRes.go_back,
                            HasDoneHomeWorkActivity.this, downloadInfo, module, moduleContentIndex);
                } else if (moduleId == 123 || moduleId == 126) {

                    // Video modules pass the content's comment and resource name along with the
                    // matched module and index.
                    VideoExplanationLauncher.startVideoExplanation(AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, downloadInfo, module, moduleContentIndex, selectedContents.getCommentContent(), selectedContents.getResourceName(), selectedWork.getServiceType(), null, null, selectedWork.classId);

                }else if(moduleId == 124){
                    // `mc` is non-null here since module 124 needs an index above -1 to get this
                    // far.
                    ActivityLauncher.startOnlineAnswer(this, mc,  module, downloadInfo, moduleContentIndex, 1, selectedWork.getWorkId(), selectedContents.contentId, 1, null, selectedWork.getServiceType(), selectedContents);

    }  else {
                    // Reached by any module id not listed above when an index was found.
                    showToastError(AppResources.StringRes.no_support_work_type);
                }
            } else {
                // Positions -1 tell `fetchDownloadInfo` not to look up the subject id in `works`.
                startDownload(selectedContents, -1, -1);
                if (isCheckFail) {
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
     * Opens content from a completed module-level download, choosing the screen by module id as
     * `openModuleContent` does. Every branch passes a null module and index 0, so the screens rely
     * only on `localDownLoadInfo`. Module ids not listed, such as 9, do nothing.
     */
    private void openDownloadedWork(WorkContents selectedContents, DownLoadInfo localDownLoadInfo, MyWork selectedWork) {
        try {
            int moduleId = selectedContents.getModuleId();

            if (moduleId == 7) {

                // The stored download info object is changed in place to carry this content's
                // version before the news screen starts.
                localDownLoadInfo.setVersionId(selectedContents.getVersionId());
                ActivityLauncher.startTimeNews(AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, localDownLoadInfo, null, 0);
            } else if (moduleId == 5) {
                // The path comes from the download info's own ids, not from the content's.
                String filePath = EpaperPathUtils.getResourceJsonPathForModule(localDownLoadInfo.getBookId(), localDownLoadInfo.getChapterId(), localDownLoadInfo.getModuleId(), localDownLoadInfo.getVersionId());

                if (new File(filePath).exists()) {
                    ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, localDownLoadInfo, null, 0);
                } else {
                    showToastSuccess(AppResources.StringRes.offline_answer);
                }
            } else if (moduleId == 10 || moduleId == 127) {
                if (DialogUtils.isStorageInsufficient(localDownLoadInfo)) {
                    DialogUtils.showSdFullDialog(this);
                } else {
                    // Here the resource type comes from the download info, whereas
                    // `openModuleContent` takes it from the catalogue entry.
                    String resourceType = localDownLoadInfo.getResourceType();
                    String requirementString = selectedContents.getRequirementContent();
                    RequirementContent requirement = null;
                    if (!TextUtils.isEmpty(requirementString)) {
                        requirement = new Gson().fromJson(requirementString, RequirementContent.class);
                    }
                    if (requirement == null) {
                        new ReadChooseDialog(this, selectedWork.workId, localDownLoadInfo, null, 0, resourceType, 23, selectedWork.getServiceType(), selectedWork.classId).show();
                    } else {
                        int typeOfSocket = 1;
                        if (resourceType.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {

                            switch (requirement.getSpeekingtype()) {

                                default:
                                case 1:
                                    typeOfSocket = 1;
                                    break;
                                case 2:
                                    typeOfSocket = 11;
                                    break;
                                case 3:
                                    typeOfSocket = 21;
                                    break;
                            }
                            ActivityNavigator.startSentenceRepeat(AppResources.StringRes.go_back,
                                    HasDoneHomeWorkActivity.this, selectedWork.workId, localDownLoadInfo, null, requirement,
                                    0, typeOfSocket, 23, selectedWork.getServiceType(),
                                    selectedWork.classId, selectedContents.contentId, selectedContents);
                        } else {
                            switch (requirement.getSpeekingtype()) {
                                default:
                                case 1:
                                    typeOfSocket = 1;
                                    break;
                                case 2:
                                    typeOfSocket = 2;
                                    break;
                            }
                            ActivityNavigator.startWordRead(
                                    AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this,
                                    selectedWork.workId, localDownLoadInfo, null, requirement,
                                    0, typeOfSocket, 23, selectedWork.classId, selectedContents.getVersionId(), selectedWork.getServiceType(), false, selectedContents);
                        }
                    }
                }
            } else if (moduleId == 15) {
                if (DialogUtils.isStorageInsufficient(localDownLoadInfo)) {
                    DialogUtils.showSdFullDialog(this);
                } else {
                    // The module-level branch uses the download-specific listen-and-speak
                    // launcher, without a catalogue module or JSON version.
                    ActivityNavigator.startListenSpeakDownload(null, AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, selectedWork.getWorkId(), localDownLoadInfo, selectedWork.classId, selectedContents.getCheckedResource(), 2, selectedWork.getServiceType(), selectedContents, 0);

                }
            } else if (moduleId == 30) {
                ActivityNavigator.startTheHearing(AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, localDownLoadInfo, null, 0);
            } else if (moduleId == 123 || moduleId == 126) {

                VideoExplanationLauncher.startVideoExplanation(AppResources.StringRes.go_back, HasDoneHomeWorkActivity.this, localDownLoadInfo, null, 0, selectedContents.getCommentContent(), selectedContents.getResourceName(), selectedWork.getServiceType(), null, null, selectedWork.classId);

            } else if (moduleId == 124) {
                    // Unlike `openModuleContent`, no catalogue entry is passed to the
                    // online-answer screen.
                    ActivityLauncher.startOnlineAnswer(this, null, null, localDownLoadInfo, 0, 1, selectedWork.getWorkId(), selectedContents.contentId, 1, null,selectedWork.getServiceType(), selectedContents);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cancel button on the progress dialog, then looks for an existing task at the
     * package and chapter save path. With no task, or a task in status 5, the server is asked for
     * new download info. Otherwise the existing task is paused and resumed, and its status then
     * decides whether it is resumed again (4) or re-added (5).
     */
    private void startDownload(final WorkContents selectedContents, final int groupPosition, final int childPosition) {

        try {
            showCancelButtonOfDownloadProgress();
            if (!NetworkUtils.isOnline()) {
            }

            DownLoadInfo info = new DownLoadInfo();
            info.setSavePath(DownloadManager.getInstance().getSavePath(selectedContents.getPackageId(), selectedContents.getcId()));
            DownLoadInfo localDownloadInfo = DownloadManager.getInstance().findTask(info);

            // `findTask` matches only on the save path built from package and chapter ids.
            if (localDownloadInfo == null || localDownloadInfo.getStatus() == 5) {
                fetchDownloadInfo(selectedContents, selectedContents.getcId(), groupPosition, childPosition);
            } else {
                // The status read by the switch below is the one after this pause and resume.
                DownloadManager.getInstance().pauseTask(localDownloadInfo);
                DownloadManager.getInstance().resumeTask(localDownloadInfo);

                switch (localDownloadInfo.getStatus()) {
                    case 4: {
                        DownloadManager.getInstance().resumeTask(localDownloadInfo);
                        break;
                    }
                    case 5: {
                        DownloadManager.getInstance().addTask(localDownloadInfo);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取章节信息及下载地址
     *
     * @param selectedContents
     */
    private void fetchDownloadInfo(final WorkContents selectedContents, final String cId, final int groupPosition, final int childPosition) {
        // Fetches package info for the content, builds a new `DownLoadInfo` from the server values
        // and the content, and starts the download when storage allows and Wi-Fi is on. On mobile
        // data it hides progress and shows the Wi-Fi hint dialog instead.
        try {
            AnswerManager.getInstance().submitByFourStrings(selectedContents.getPackageId(), cId, selectedContents.getModuleId() + "", selectedContents.getVersionId() + "", new ServerErrorHandler(this) {

                @Override
                public void success(Object obj) {
                    try {
                        EpaperQRInfo bean = (EpaperQRInfo) obj;
                        String downLoadUrl = bean.getDownLoadUrl();
                        int tType = bean.getcType();
                        DownLoadInfo downloadInfo = new DownLoadInfo();
                        // -1 means the call did not come from a list tap; `groupPosition` is
                        // otherwise used as an index into the current `works`.
                        if (groupPosition != -1) {
                            downloadInfo.setSubjectId(works.get(groupPosition).subjectId);
                        }
                        downloadInfo.setType(tType);
                        downloadInfo.setResourceName(selectedContents.getResourceName());
                        downloadInfo.setResourceType(selectedContents.getResourceType());
                        downloadInfo.setBookId(bean.getPackageId());
                        downloadInfo.setBookName(bean.getPackageName());
                        downloadInfo.setIconUrl(bean.getPackageCover());
                        downloadInfo.setChapterId(bean.getcId());
                        downloadInfo.setChapterName(bean.getcName());
                        downloadInfo.setResourceName(selectedContents.getResourceName());
                        downloadInfo.setResourceType(selectedContents.getResourceType());
                        downloadInfo.setModuleId(selectedContents.getModuleId() + "");
                        downloadInfo.setVersionId(selectedContents.getVersionId());
                        downloadInfo.setUrl(downLoadUrl);
                        downloadInfo.setSavePath(ShareImageUtil.getSavePathForUrl(downLoadUrl));
                        // The task starts in status 1, one of the two statuses the dismiss
                        // listener pauses.
                        downloadInfo.setStatus(1);
                        String hash = bean.getHash();
                        downloadInfo.setHash(hash);

                        // The list positions travel with the download info, so its later events
                        // carry them.
                        downloadInfo.groupPosition = groupPosition;
                        downloadInfo.childPosition = childPosition;

                        //如果存储不足，则提示存储不足
                        String fileSize = bean.getFileSize();
                        // Only the text before the first space is kept as the size. For example,
                        // "3.2 MB" stores "3.2"; text without a space leaves the size unset.
                        if (!TextUtils.isEmpty(fileSize) && fileSize.contains(" ")) {
                            String sizeUnKB = fileSize.split(" ")[0];
                            downloadInfo.setSize(sizeUnKB);
                        }

                        // The storage check runs first; when space is short, the dialog shows the
                        // needed size and no task is added.
                        if (DialogUtils.isStorageInsufficientForSize(downloadInfo)) {
                            DialogUtils.showSdFullDialogWithMessage(HasDoneHomeWorkActivity.this, downloadInfo.getSize());
                        } else if (NetworkUtils.isWifiOnline()) {
                            DownloadManager.getInstance().addTask(downloadInfo);
                        } else {
                            hideDownloadProgress();
                            DialogUtils.showWifiDownloadHint(HasDoneHomeWorkActivity.this, downloadInfo);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void failed(int code, Object e) {
                    // Both failure overloads hide progress, log the package and chapter ids with
                    // the error text and the URL, and show the same toast.
                    hideDownloadProgress();
                    String errorMsg = e == null ? "" : e.toString();
                    String errorLog = "packageId:" + selectedContents.getPackageId() + ",cId:" + cId + code + ",errorMsg:" + errorMsg;
                    ErrorLogReporter.getInstance().logError(Log.ERROR, errorLog, "获取章节目录信息以及下载地址失败" + getUrl());
                    ToastUtil.INSTANCE.toastCenterError("获取章节目录信息以及下载地址失败");
                }

                @Override
                public void failed(Object e) {
                    hideDownloadProgress();
                    String errorMsg = e == null ? "" : e.toString();
                    String errorLog = "packageId:" + selectedContents.getPackageId() + "mcId:" + cId + ",errorMsg:" + errorMsg;
                    ErrorLogReporter.getInstance().logError(Log.ERROR, errorLog, "获取章节目录信息以及下载地址失败" + getUrl());
                    ToastUtil.INSTANCE.toastCenterError("获取章节目录信息以及下载地址失败");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查下载状态
     */
    private void checkDownloadState(WorkContents selectedContents, MyWork selectedWork) {

        // Called by `onEventMainThread` after a matching download completes. It follows
        // `openLocalWork`'s lookup but never downloads again when files are missing. It only
        // starts a download when no completed task exists at all, and it skips the hash check,
        // going straight to `loadLocalMain` with `isCheckFail` false.
        try {
            DownLoadInfo localDownLoadInfo = DownloadManager.getInstance().getCompletedTaskByIds(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId());
            DownLoadInfo localPackageDownLoadInfo = DownloadManager.getInstance().getCompletedTask(selectedContents.getPackageId(), selectedContents.getcId());
            String mainFilePath = EpaperPathUtils.getMainJsonPath(selectedContents.getPackageId(), selectedContents.getcId());
            String localCatalogue = EpaperPathUtils.getCatalogueJsonPath(selectedContents.getPackageId(), selectedContents.getcId());
            String packageResouceDir = EpaperPathUtils.getResourceDir(selectedContents.getPackageId(), selectedContents.getcId());

            // With neither kind of completed task, the content is downloaded with positions -1.
            if (localDownLoadInfo == null && localPackageDownLoadInfo == null) {
                startDownload(selectedContents, -1, -1);
            } else if (localDownLoadInfo != null) {
                File catalogueDir = new File(EpaperPathUtils.getCatalogueDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()));
                File resourseDir = new File(EpaperPathUtils.getMediaDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()));
                File moduleResourceDir = new File(EpaperPathUtils.getResourceDirForModule(selectedContents.getPackageId(), selectedContents.getcId(), selectedContents.getModuleId() + "", selectedContents.getVersionId()));

                if (selectedContents.getModuleId() == 124 || selectedContents.workTag == 2) {
                    if (catalogueDir.exists() && moduleResourceDir.exists()) {
                        // For module 124 the progress dialog stays visible while the online-answer
                        // screen starts; exam-tagged content of other modules hides it.
                        if (selectedContents.getModuleId() != 124) {
                            hideDownloadProgress();
                        }
                        openDownloadedWork(selectedContents, localDownLoadInfo, selectedWork);
                    }
                } else {
                    if (catalogueDir.exists() && resourseDir.exists() && moduleResourceDir.exists()) {
                        hideDownloadProgress();
                        openDownloadedWork(selectedContents, localDownLoadInfo, selectedWork);
                    }
                }
            } else if (localPackageDownLoadInfo != null) {
                // If any of the three package files is missing, nothing is opened.
                if (new File(mainFilePath).exists() && new File(localCatalogue).exists() && new File(packageResouceDir).exists()) {
                    loadLocalMain(selectedWork, selectedContents, localPackageDownLoadInfo, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        // Returning true consumes the click, so groups stay expanded as `refreshWorkList` left
        // them.
        return true;
    }

    /**
     * A header pull always restarts from page 1.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        reloadData(true);
    }

    /**
     * A footer pull asks for `pageIndex`, which is already one past the last page loaded.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        reloadData(false);
    }

    /**
     * Receives `DownloadEvent` posts through the bus registered in `init` and `onResume`, and
     * keeps the latest task for the dismiss listener. Status 24 hides the cancel button, 3 may
     * open the selected content, and 5 shows a failure toast and hides progress. Other statuses
     * only update `currentDownload`.
     */
    public void onEventMainThread(DownloadEvent event) {

        try {
            DownLoadInfo downloadInfo = event.getDownloadInfo();
            // Stored even when it belongs to another content, so the dismiss listener may pause
            // whichever task reported last.
            currentDownload = downloadInfo;
            if (currentDownload != null) {
                if (currentDownload != null) {
                    if (currentDownload.getStatus() == 24) {
                        hideCancelButtonOfDownloadProgress();
                    } else if (currentDownload.getStatus() == 3) {
                        if (this != null && this instanceof BaseActivity) {
                            if (isTopActivity()) {
                                // All four ids must match the selected content, so completions of
                                // other downloads are ignored while this screen is on top.
                                if (downloadInfo != null && downloadInfo.getBookId().equals(selectedContents.getPackageId())
                                        && downloadInfo.getChapterId().equals(selectedContents.getcId())
                                        && downloadInfo.getModuleId().equals("" + selectedContents.getModuleId())
                                        && downloadInfo.getVersionId().equals(selectedContents.getVersionId())) {
                                    // Opening also requires the progress dialog to still be
                                    // showing; a download that finishes after the user dismissed
                                    // it is not opened automatically.
                                    if (isDownloadProgressShowing()) {
                                        // For module types that `ListenSpeakUtil` marks as
                                        // skippable, the dialog stays up while
                                        // `checkDownloadState` opens the content.
                                        if (!ListenSpeakUtil.isSkippableType(selectedContents.getModuleId())) {
                                            hideDownloadProgress();
                                        }
                                        checkDownloadState(selectedContents, selectedWork);
                                    }
                                }
                            } else {
                                hideDownloadProgress();
                            }
                        } else {
                            hideDownloadProgress();
                        }
                    } else if (currentDownload.getStatus() == 5) {
                        ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.download_fail);
                        hideDownloadProgress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the progress bar has not been created yet.
     */
    public boolean isDownloadProgressShowing() {
        return mDownloadProgressBar != null ? mDownloadProgressBar.isShowing() : false;
    }

    /**
     * Joins chapter and package ids with "_" and then two spaces before the name. For example,
     * "c1", "p9" and "Unit 2" give "c1_p9  Unit 2".
     */
    private String buildWorkKey(WorkContents selectedContents) {
        return selectedContents.getcId() + "_" + selectedContents.getPackageId() + "  " + selectedContents.getResourceName();
    }
}
