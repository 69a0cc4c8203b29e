/*
 * Shows a student's homework as an ExpandableListView of work groups and their content rows, where
 * pull-down reloads page 1 and pull-up appends the next page. On creation the cached list appears
 * first and a server page request always follows; each successful refresh rewrites that cache and
 * stores per-user flags that choose the empty-state text. Tapping a row either opens a web report
 * for work already submitted, or runs a chain of validity check, local download lookup, hash-based
 * update check or download, reading of the local main and module JSON, and finally a launch chosen
 * by the row's module id. Download progress arrives as EventBus events, answer results as Answer
 * events, and pushes or status changes as broadcasts; each of these updates the shared workList in
 * place and notifies the adapter. The tapped row is kept in currentWork, currentContents,
 * groupPosition and childPosition so these asynchronous callbacks can find it again.
 */
package com.caldario.epaper.modules.me.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.bookstore.helper.BookstoreHelper;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.me.adapter.HomeWorkAdapter;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.msg.bean.MessageCount;
import com.caldario.epaper.modules.msg.dao.MsgDao;
import com.caldario.epaper.modules.msg.navigation.MessageNavigator;
import com.caldario.epaper.modules.scan.bean.EpaperQRInfo;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.modules.wordlist.navigation.WordListNavigator;
import com.caldario.epaper.ui.BaseFragment;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ClickGuard;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.LoginDialogHelper;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.widget.HomeworkInfoDialog;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.epaper.widget.ReadChooseDialog;
import com.caldario.eventbus.EventBus;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.IndicateText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 我的作业Fragment
 */
public class MyWorkFragment extends BaseFragment implements
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    private int unreadCount;
    private ImageView msgIcon;
    private TextView workbookText, joinClassText, placeHoldText, moreEarlyText;
    private IndicateText msgCountView;
    private PullToRefreshView refreshView;
    public View headerView, footerView;

    private LinearLayout footerContainer;
    private ExpandableListView listView;
    public HomeWorkAdapter workAdapter;
    private RelativeLayout noDataLayout;
    private TextView uncompletedNumText, completedWorkView, topLeftBgView;

    private Button completedButton;
    private View joinClassHandle, goToBookdeskHandle;
    private TextView noWorkTipText, tvNetTips;

    private Activity activity2;
    private EApplication app;
    /**
     * Last DownLoadInfo delivered by a DownloadEvent; onEventMainThread overwrites it on every
     * event that carries one, and the dismiss listener set in setListeners pauses it when its
     * status is 1 or 2.
     */
    private DownLoadInfo downloadInfo;
    /**
     * Work group of the row last tapped in onChildClick; it is read together with currentContents
     * when a download finishes, so that the same row can be opened.
     */
    private MyWork currentWork;
    /**
     * Content row last tapped; a finished download opens work only if its package, chapter, module
     * and version ids all equal this row's.
     */
    private WorkContents currentContents;
    private final int tabSubmitted = 3;
    private final int tabGraded = 4;
    /**
     * Set by requestPage's success handler once the last page has been reached; finishRefreshing
     * then puts the footer into state 5 as well as stopping the spinner.
     */
    public boolean noMoreData = false;
    /**
     * Backing data for the list, handed to HomeWorkAdapter at creation. The field is never
     * reassigned in this class: every change is an in-place clear, addAll or set followed by
     * notifyDataSetChanged.
     */
    public List<MyWork> workList = new ArrayList<MyWork>();
    private final int firstPage = 1;
    /**
     * Number of the next page to request. refreshData(true) resets it to firstPage and setWorkList
     * increments it after each page arrives, so after pages 1 and 2 it holds 3.
     */
    private int pageIndex = 1;
    /**
     * Total pages reported by the last successful page response, or -1 until one arrives;
     * showEmptyView and the noMoreData test compare pageIndex against it.
     */
    private int pageCount = -1;
    /**
     * True while the current request is a pull-down reload of page 1 and false for a load-more.
     * setWorkList, refreshListView, finishRefreshing and the noMoreData test all read it, so
     * refreshData sets it before requestPage runs.
     */
    private boolean refreshing1 = true;
    private String cachedString = "";
    private boolean firstLoad = true;
    /**
     * onResume reloads message count, class state and user info only while this is true, then sets
     * it back to true, so setting it false skips exactly the next reload.
     */
    private boolean needRefresh = true;
    /**
     * Runs the 500 ms delayed stop of the refresh spinners in finishRefreshing.
     */
    private Handler uiHandler = new Handler();
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the fragment;
     * updateMsgBadge posts to it from a worker thread and startDownload posts what 3, so the view
     * changes run on that thread.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 carries the unread total under "msgNum", where 0 hides the badge. what 4
            // hides the network tip and what 3 shows it. Any other what value is ignored.
            if (msg.what == 1) {
                int msgNum = msg.getData().getInt("msgNum");
                if (msgNum == 0) {
                    msgCountView.setVisibility(View.GONE);
                } else {
                    msgCountView.setVisibility(View.VISIBLE);
                    msgCountView.setText(msgNum + "");
                }
                // 成功后清零
                unreadCount = 0;
            } else if (msg.what == 4) {
                tvNetTips.setVisibility(View.GONE);
            } else if (msg.what == 3) {
                tvNetTips.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Position of the last tapped child, stored by onChildClick and read by the
     * INTENT_BOACK_REF_WORK branch of actionReceiver, which resets both to -1 after use; -1 means
     * no row is pending.
     */
    public int groupPosition = -1, childPosition = -1;
    /**
     * Creates the fragment with no arguments; its state is built later in onAttach and
     * onCreateView.
     */
    public static MyWorkFragment newInstance() {
        MyWorkFragment fragment = new MyWorkFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered test comes first because onStop may have unregistered the fragment
        // while another activity covered the host, and registering twice must be avoided.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (needRefresh) {
            loadCachedMsgCount();
            refreshClassState();
            loadUserInfo();
        }
        needRefresh = true;
        // Runs on every resume; dailySignIn decides for itself whether today's sign-in is already
        // recorded.
        dailySignIn();
    }

    /**
     * Awards the daily check-in points at most once per recorded day for each user. The day of
     * month is stored under a key built from the user id, and only after the server call succeeds,
     * so a failed call leaves the old value and the next resume tries again. Example: stored 14,
     * today 15, the request is sent and on success 15 is stored, so later resumes that day send
     * nothing.
     */
    private void dailySignIn() {
        final UserInfoBase loginUser = app.getUserInfo();
        if (loginUser == null) {
            return;
        }
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (today != CWSys.getSharedInt("SHARE_KEY_DATA_DAY_SIGN_IN"
                + loginUser.getUserId(), -1)) {
            MeDao.getInstance().addPoint(loginUser.getUserId() + "",
                    loginUser.getRealName(), RecordTypes.TYPE_CHECKIN, null,
                    new RequestCallback() {
                        @Override
                        public void success(Object result) {
                            CWSys.setSharedInt(
                                    "SHARE_KEY_DATA_DAY_SIGN_IN"
                                            + loginUser.getUserId(), today);
                            // The span covers the '+' and the whole result after it. For a result of
                            // 5 the text is "签到成功\n+5积分" and "+5" is coloured.
                            String tips = "签到成功\n+" + result + "积分";
                            SpannableString spannableString = new SpannableString(tips);
                            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52CC8F")),
                                    tips.indexOf("+"), tips.indexOf("+") + 1 + String.valueOf(result).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            ToastUtil.INSTANCE.toastCenter(EApplication.getInstance(),
                                    spannableString, Toast.LENGTH_LONG, R.drawable.ic_success);
                        }

                        @Override
                        public void failed(Object result) {
                        }

                        @Override
                        public void failed(int resultCode, Object result) {
                        }
                    });
        }
    }

    /**
     * Builds the view in a fixed order: views are looked up before listeners are attached,
     * initList sets app and the adapter before loadNotificationList fills the list, and the
     * broadcast receiver is registered last.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_work, container, false);

        bindViews(rootView);
        setListeners();
        initList();
        loadNotificationList();
        registerActions();
        return rootView;
    }

    protected void bindViews(View rootView) {
        msgIcon = (ImageView) rootView.findViewById(R.id.iv_msg);
        workbookText = (TextView) rootView.findViewById(R.id.tv_workbook);
        msgCountView = (IndicateText) rootView.findViewById(R.id.my_work_msg_count);
        refreshView = (PullToRefreshView) rootView.findViewById(R.id.my_work_refresh_view);
        new BookstoreHelper();
        listView = (ExpandableListView) rootView.findViewById(R.id.my_work_exlistv);
        // Header and footer are inflated with the list as parent only for layout params, with
        // attach false; initList adds them to the list.
        headerView = activity2.getLayoutInflater().inflate(R.layout.work_header, listView, false);
        footerView = activity2.getLayoutInflater().inflate(R.layout.work_footer, listView, false);
        // The list gets this LinearLayout wrapper as its footer, so showEmptyView and requestPage
        // can hide footerView with GONE while the list keeps its footer entry.
        footerContainer = new LinearLayout(getActivity());
        footerContainer.addView(footerView);
        noDataLayout = (RelativeLayout) footerView.findViewById(R.id.ll_no_data);
        joinClassText = (TextView) footerView.findViewById(R.id.btn_join_class);
        placeHoldText = (TextView) footerView.findViewById(R.id.tv_place_hold);
        completedButton = (Button) footerView.findViewById(R.id.tv_go_to_completed_work);
        moreEarlyText = (TextView) footerView.findViewById(R.id.tv_go_more_early_homework);
        // Paint.setFlags replaces the paint's whole flag set with the underline flag alone.
        moreEarlyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        goToBookdeskHandle = footerView.findViewById(R.id.handle_go_to_bookdesk);
        joinClassHandle = footerView.findViewById(R.id.handle_join_class);
        noWorkTipText = (TextView) footerView.findViewById(R.id.tv_no_work_from_teacher_tip);
        tvNetTips = (TextView) rootView.findViewById(R.id.tv_net_tips);

        // These three views sit in the header; loadNotificationList and requestPage show or hide
        // the counter and its background.
        uncompletedNumText = (TextView) headerView.findViewById(R.id.un_com_work_num);
        completedWorkView = (TextView) headerView.findViewById(R.id.com_work_view);
        topLeftBgView = (TextView) headerView.findViewById(R.id.tv_top_left_bg);
    }

    protected void setListeners() {
        msgIcon.setOnClickListener(clickListener);
        workbookText.setOnClickListener(clickListener);
        joinClassText.setOnClickListener(clickListener);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        completedWorkView.setOnClickListener(clickListener);
        moreEarlyText.setOnClickListener(clickListener);
        completedButton.setOnClickListener(clickListener);
        // When the progress dialog registered through setDismissListener is closed, a tracked
        // download whose status is 1 or 2 is paused; an exception from the download manager is
        // printed and dropped.
        setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (downloadInfo != null) {
                        int status = downloadInfo.getStatus();
                        if (status == 1 || status == 2) {
                            DownloadManager.getInstance().pauseTask(downloadInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dispatches clicks by view id. Message, completed and earlier-work screens open with request
     * code 101, which onActivityResult does not act on beyond dismissing the progress dialog; only
     * code 20 triggers a reload.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_join_class) {
                ActivityLauncher.startJoinClass(R.string.go_back,
                        activity2, 2, 0);
            } else if (id == R.id.iv_msg) {
                MessageNavigator.openMyMessageForResult(activity2, R.string.go_back, 101);
            } else if (id == R.id.tv_workbook) {
                WordListNavigator.startWorkbook(R.string.go_back, activity2);
            } else if (id == R.id.com_work_view || id == R.id.tv_go_to_completed_work) {
                MessageNavigator.openHasDoneWorkForResult(activity2, R.string.go_back, 101);
            } else if (id == R.id.btn_jump_to_jiaofu) {
                ((MainActivity) getActivity()).showFragment(1);
            } else if (id == R.id.tv_go_more_early_homework) {
                MessageNavigator.openEarlierWorkForResult(activity2, R.string.go_back, 101);
            }
        }
    };

    /**
     * Reacts to the actions registered in registerActions. Push messages refetch the unread count
     * and reload page 1, a home-work status change reloads page 1, and a package delete only
     * redraws rows. An action with no branch here, such as
     * BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG, has no effect.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (intent != null
                    && "ACTION_PACKAGE_DELETE".equals(intent
                    .getAction())) { // 安装包删除action
                if (workAdapter != null) {
                    workAdapter.notifyDataSetChanged();
                }
            } else if ("BROADCAST_JPUSH_GET_CUSTOM_MSG".equals(intent
                    .getAction())) {
                CWLog.d("MyWorkFragment", "[MyWorkFragment] 接收到推送下来的自定义消息:");
                fetchMsgCount();
                refreshData(true);
            } else if ("BROADCAST_JPUSH_GET_NOTICE_MSG".equals(intent
                    .getAction())) {
                CWLog.d("MyWorkFragment", "[MyWorkFragment] 接收到推送下来的通知:");
                fetchMsgCount();
                refreshData(true);
            } else if ("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"
                    .equals(intent.getAction())) {
                refreshData(true);
            } else if ("INTENT_BOACK_REF_WORK".equals(intent.getAction())) {

                //刷新某一条作业的状态，条目选择状态
                if (childPosition > -1 && groupPosition > -1) {
                    // The tapped row is found by the stored positions; if the list changed since
                    // the tap, the lookup can throw IndexOutOfBoundsException, which is caught and
                    // ignored because a full reload follows. Status 16 or 17 is written as given;
                    // any other status applies the returned score and redraws.
                    try {
                        try {
                            float actualScore = intent.getFloatExtra(
                                    "INTENT_FLAG_ACTUAL_SCORE", 0);
                            int workStatus = intent.getIntExtra(
                                    "INTENT_FLAG_WORK_STATUS", 0);
                            WorkContents workContents = workList.get(groupPosition).getWorkContents().get(childPosition);
                            if (workStatus == 16) {
                                workContents.setWorkStatus(16);
                            } else if (workStatus == 17) {
                                workContents.setWorkStatus(17);
                            } else {
                                int count = workContents.getSubmitCount();
                                workContents.setSubmitCount(count);
                                workContents.setActualScore(actualScore);

                                workAdapter.notifyDataSetChanged();
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }
                    } catch (Exception e) {
                    }
                }
                // Positions are cleared whether or not the update succeeded, so a later broadcast
                // cannot write into a row that belongs to another tap.
                groupPosition = -1;
                childPosition = -1;

                // The reload of page 1 runs for every INTENT_BOACK_REF_WORK, so the local edit
                // above only covers the time until the server answers.
                refreshData(true);
            }
        }
    };

    protected void initList() {
        // app must be set here, before onResume, because dailySignIn, fetchMsgCount and
        // refreshClassState read it.
        app = (EApplication) activity2.getApplication();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The fragment is also registered on EventBus.getInstance(); onDestroy unregisters it from
        // both getDefault() and getInstance().
        EventBus.getInstance().register(this);
        listView.addFooterView(footerContainer);
        listView.addHeaderView(headerView);
        // The adapter receives the fragment itself along with the shared workList.
        workAdapter = new HomeWorkAdapter(activity2, this, workList, true);
        listView.setAdapter(workAdapter);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pull-down reload starts again from page 1 and replaces the list.
        refreshData(true);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // A pull-up asks for pageIndex, the page after the last one loaded, and appends it.
        refreshData(false);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning true marks the click as handled, so ExpandableListView never expands or
        // collapses a group on tap; refreshListView expands every group after each data change.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 点了作业条目：已提交的作业打开结果页面，否则检查权限和下载后打开作业
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // ClickGuard.canClick filters rapid repeated taps; a filtered tap does nothing and still
        // returns false.
        if (ClickGuard.canClick()) {
            // The progress indicator goes up before any check, so each later path must dismiss it:
            // the offline branch here, the report branch below, and the download and error
            // callbacks further on.
            showCircleProgress("玩命加载中,请耐心等待......");
            currentWork = workList.get(groupPosition);
            currentContents = currentWork.getWorkContents().get(childPosition);
            // Positions are kept for the INTENT_BOACK_REF_WORK broadcast, which edits this row
            // when the opened work reports back.
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            if (!NetworkUtils.isOnline()) {
                ToastUtil.INSTANCE.toastCenterNoNetError();
                dismissCircleProgress();
            } else {
                String requirementContent = currentContents.requirementContent;
                // Modules 10 and 127 with a requirement JSON take the required number of reads
                // from it; any other row counts as done after one submission.
                int readTimes = (currentContents.getModuleId() == 10 || currentContents.getModuleId() == 127)
                        && !TextUtils.isEmpty(requirementContent)
                        ? new Gson().fromJson(requirementContent, RequirementContent.class).getReadtimes() : 1;
                // && binds tighter than ||, so the test reads: (other module and submitted at
                // least once) or (module 10/127 and submitted at least readTimes). Example: module
                // 10 with readtimes 3 and submitCount 2 goes to openIfDownloaded, and with
                // submitCount 3 opens the report; module 124 with submitCount 1 opens the report.
                if (currentContents.getModuleId() != 10 && currentContents.getModuleId() != 127
                        && currentContents.getSubmitCount() > 0
                        || (currentContents.getModuleId() == 10 || currentContents.getModuleId() == 127)
                        && currentContents.getSubmitCount() >= readTimes) {
                    dismissCircleProgress();
                    openWebResource(currentContents);
                } else {
                    openIfDownloaded(currentWork, currentContents, groupPosition, childPosition);
                }
            }
        }
        return false;
    }

    /**
     * Builds the report URL for a submitted row and opens it in the learning-record web page
     * titled with the resource name. The base URL and its pageType depend on the module id;
     * client, user, brand, version and do-work ids are then appended.
     */
    private void openWebResource(WorkContents work) {
        String baseUrl = "";
        if (work.moduleId == 15) {
            baseUrl = UrlConfig.listenSpeakReportUrl;
        } else if (work.moduleId == 10 || work.moduleId == 127) {
            String v = "";
            // The resource type is compared with a fixed id string: a match gives pageType 1,
            // anything else pageType 3.
            if (work.getResourceType().equals(
                    "a7527f97-14e6-44ef-bf73-3039033f128e")) {
                v = "1";
            } else {
                v = "3";
            }
            baseUrl = UrlConfig.readReportUrl + "pageType=" + v + "&parentVersionId="
                    + work.parentVersionId;
        } else if (work.moduleId == 124) {
            String v = "1";
            baseUrl = UrlConfig.onlineAnswerReportUrl + "pageType=" + v;
        } else if (work.moduleId == 66) {
            baseUrl = UrlConfig.onlinePaperItDetailUrl + "pageType=1";
        }
        // Query parameters are appended after the module's base URL. A module other than 15, 10,
        // 127, 124 or 66 leaves the base empty, so the result starts with "&clientId=".
        StringBuffer str = new StringBuffer(baseUrl);
        str.append("&clientId=").append(AppConfig.appId);
        long userId = EApplication.getInstance().getUserInfo().getUserId();
        str.append("&userId=").append(userId);
        str.append("&brandId=").append(EApplication.appId);
        str.append("&versionId=").append(work.getVersionId());
        str.append("&doWorkId=").append(work.getDoWorkId());
        String title;
        try {
            title = URLEncoder.encode(work.getResourceName(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this empty-title fallback is
            // not expected to run.
            title = "";
        }
        // URLEncoder uses form encoding, which turns a space into '+', while a literal '+' is
        // already %2B; the replace rewrites only the spaces as %20. Example: "Unit 1+2" becomes
        // "Unit+1%2B2" and then "Unit%201%2B2".
        title = title.replace("+", "%20");
        str.append("&title=").append(title);

        ActivityLauncher.startLearnRecordH5(10,
                getActivity(), R.string.go_back, -1, str.toString(),
                work.getResourceName());
    }

    /**
     * Receives download progress on the main thread, and each event's DownLoadInfo becomes the
     * tracked download. Status 24 hides the progress view and status 5 shows the download-failed
     * toast. Status 3 opens the tapped row through openWorkAfterCheck only when the host activity
     * is on top, the ids match currentContents and the circle progress is still showing, so once
     * that progress is gone nothing opens automatically. Other statuses are ignored and any
     * exception is printed.
     */
    public void onEventMainThread(DownloadEvent e) {
        try {
            DownLoadInfo downloadInfo = e.getDownloadInfo();
            if (downloadInfo != null) {
                this.downloadInfo = downloadInfo;
                if (this.downloadInfo != null) {
                    if (this.downloadInfo.getStatus() == 24) {
                        hideCircleProgressView();
                    } else if (this.downloadInfo.getStatus() == 3) {
                        if (activity2 != null && activity2 instanceof BaseActivity) {
                            if (((BaseActivity) activity2).isTopActivity()) {
                                // A download for another row may finish first; the four-id
                                // comparison keeps that from opening the tapped row.
                                if (downloadInfo.getBookId().equals(currentContents.getPackageId())
                                        && downloadInfo.getChapterId().equals(
                                        currentContents.getcId()) &&
                                        downloadInfo.getModuleId().equals("" + currentContents.getModuleId())
                                        && downloadInfo.getVersionId().equals(
                                        currentContents.getVersionId())) {
                                    if (isCircleProgressShowing()) {
                                        // Module ids accepted by ListenSpeakUtil.isSkippableType
                                        // keep the indicator up while openWorkAfterCheck runs.
                                        if (!ListenSpeakUtil.isSkippableType(currentContents.getModuleId())) {
                                            dismissCircleProgress();
                                        }
                                        openWorkAfterCheck(currentContents, currentWork);
                                    }
                                }
                            } else {
                                // With the host covered by another activity the work is not
                                // opened; only the indicator is removed.
                                dismissCircleProgress();
                            }
                        } else {
                            dismissCircleProgress();
                        }
                    } else if (this.downloadInfo.getStatus() == 5) {
                        ToastUtil.INSTANCE.toastCenterError(R.string.download_fail);
                        dismissCircleProgress();
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Each flag becomes true once its source has answered, the cache in loadNotificationList or
     * the server in requestPage; updateEmptyHint shows the no-homework state only after one is
     * true, so the empty view does not appear before any data has been read.
     */
    private boolean notificationLoaded = false, pagingLoaded = false;

    /**
     * Shows the cached list from the last refresh at once, then asks the server for page 1 in
     * every outcome: cache success, failure or null.
     */
    private void loadNotificationList() {
        showProgress();
        SharedPrefCache.getInstance().loadSerializable(
                "SHARE_KEY_NOTIFICATION_LIST", new RequestCallback() {
                    @SuppressWarnings({"unchecked"})
                    @Override
                    public void success(Object result) {
                        notificationLoaded = true;
                        if (result != null) {
                            List<MyWork> myworks = (List<MyWork>) result;
                            workList.clear();
                            workList.addAll(myworks);
                            // For an empty cached list, the per-user flags stored by requestPage
                            // choose the empty-state text, so it is correct before the server
                            // answers.
                            if (workList.size() == 0) {
                                boolean hasAssign = CWSys.getSharedBoolean("SHARE_KEY_HAS_ASSIGN_HOMEWORK" + EApplication.getInstance().getUserInfo().getUserId(), false);
                                boolean hasOld = CWSys.getSharedBoolean("SHARE_KEY_HAS_OLD_HOMEWORK" + EApplication.getInstance().getUserInfo().getUserId(), false);

                                updateEmptyState(hasAssign, hasOld);
                            }
                            // The header counter and its background follow whether the cache held
                            // any work; requestPage later sets them again from the server's total
                            // count.
                            if (myworks.size() > 0) {
                                uncompletedNumText.setVisibility(View.VISIBLE);
                                topLeftBgView.setVisibility(View.VISIBLE);

                            } else {
                                uncompletedNumText.setVisibility(View.GONE);
                                topLeftBgView.setVisibility(View.GONE);
                            }

                            refreshListView();
                        }
                        // The progress shown at the start is dismissed here on the cache-success
                        // path; on the failure paths the dismissal comes from requestPage's
                        // handlers.
                        dismissProgressDialog();
                        refreshData(true);
                    }

                    @Override
                    public void failed(int resultCode, Object result) {
                        refreshData(true);
                    }

                    @Override
                    public void failed(Object result) {
                        refreshData(true);
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateView, where bindViews and initList use it to inflate the header
        // and footer and to reach the application.
        activity2 = activity;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistration happens only when the host is not the top activity, and the indicator
        // goes with it; onResume registers again, so download events sent while another activity
        // covers the host are not received here.
        if (EventBus.getDefault().isRegistered(this)
                && activity2 != null
                && !((BaseActivity) activity2).isTopActivity()) {
            EventBus.getDefault().unregister(this);
            dismissCircleProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both event buses and the broadcast receiver are released here, pairing with initList,
        // onResume and registerActions.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EventBus.getInstance().unregister(this);
        unregisterActions();
    }

    /**
     * Starts a page request: true resets pageIndex to firstPage and later replaces the list, false
     * keeps pageIndex and appends. Example: with pages 1 and 2 loaded pageIndex is 3, so false
     * requests page 3 and true requests page 1.
     */
    public void refreshData(boolean refreshing) {
        this.refreshing1 = refreshing;
        if (refreshing1) {
            pageIndex = firstPage;
        }
        // When a reload starts while rows are shown and the device is online, the footer is hidden
        // at once; showEmptyView and the noMoreData branch show it again if the new data calls for
        // it.
        if (refreshing && workList.size() > 0 && NetworkUtils.isOnline()) {
            if (listView.getFooterViewsCount() > 0) {
                footerView.setVisibility(View.GONE);
            }
        }
        requestPage();
    }

    /**
     * Applies an answer result to its row without a server round trip. Rows are found with indexOf
     * on probe objects holding only the work id, and the package, chapter, version and parent
     * version ids, so a match depends on those classes' equals comparing these fields.
     */
    public void onEventMainThread(Answer answer) {
        MyWork work = new MyWork();
        work.setWorkId(answer.getWorkId());
        int index = workList.indexOf(work);
        if (index != -1) {
            work = workList.get(index);
            boolean work_need_update = false;
            List<WorkContents> workcs = work.getWorkContents();
            WorkContents workc = new WorkContents();
            workc.setPackageId(answer.getPackageId());
            workc.setcId(answer.getcId());
            workc.setVersionId(answer.getVersionId());
            workc.setParentVersionId(answer.getParentVersionId());
            int contentIndex = workcs.indexOf(workc);
            if (contentIndex != -1) {
                float actualScore = answer.getActualScore();
                workc = workcs.get(contentIndex);
                // Submit status 101 counts one more submission and takes the new do-work package
                // URL.
                if (answer.getSubmitStatus() == 101) {
                    workc.setSubmitCount(workc.getSubmitCount() + 1);
                    workc.setDoWorkPackageUrl(answer.getDoWorkPackageUrl());
                    work_need_update = true;
                }
                // Only a higher score replaces the stored one, so the best attempt is kept.
                // Example: stored 80, an answer of 75 leaves 80 and an answer of 90 stores 90.
                if (actualScore > workc.getActualScore()) {
                    workc.setActualScore(actualScore);
                    work_need_update = true;
                }

                // 刷新界面
                if (work_need_update) {
                    // The adapter is notified only when a field changed; the set calls write back
                    // the same objects that were edited.
                    workcs.set(contentIndex, workc);
                    work.setWorkContents(workcs);
                    workList.set(index, work);
                    workAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Merges one server page into workList. A reload or first page clears the list first, then
     * pageIndex moves to the next page. Only a reload writes the list to the cache, so the cache
     * holds page 1 alone. Example: a reload with 20 rows leaves 20 rows, pageIndex 2 and a 20-row
     * cache; the next load-more appends page 2, sets pageIndex 3 and leaves the cache as it was.
     */
    private void setWorkList(List<MyWork> listTmp) {
        if (refreshing1 || pageIndex == firstPage) {
            workList.clear();
        }
        pageIndex++;
        workList.addAll(listTmp);
        refreshListView();

        if (refreshing1) {
            SharedPrefCache.getInstance().saveSerializable(
                    "SHARE_KEY_NOTIFICATION_LIST", (Serializable) workList);
        }
    }

    /**
     * Redraws and re-expands every group, since onGroupClick blocks expansion by tap, then lets
     * refreshClassState choose the empty or footer state for the new data.
     */
    private void refreshListView() {
        workAdapter.notifyDataSetChanged();
        refreshView.setVisibility(View.VISIBLE);

        for (int i = 0; i < workAdapter.getGroupCount(); i++)
            listView.expandGroup(i);

        refreshClassState();

        // Pull-up loading is enabled again after a reload that produced rows.
        if (!workList.isEmpty() && refreshing1) {
            refreshView.setEnablePullLoadMoreDataStatus(true);
        }
    }

    private void loadUserInfo() {
        EApplication.getInstance().getUserInfo();
    }

    /**
     * Requests page pageIndex, 20 rows per page, for the logged-in user; with no user nothing is
     * sent. Success fills the list and decides noMoreData; failure chooses between the login
     * dialog and a no-network toast. Both paths set pagingLoaded and end with finishRefreshing.
     */
    private void requestPage() {
        refreshView.setEnablePullLoadMoreDataStatus(true);
        if (EApplication.getInstance().getUserInfo() != null) {
            EpaperApi.getMyWorkPage(EApplication.appId,
                    pageIndex, 20,
                    1,
                    new ServerErrorHandler(activity2, EApplication.getInstance()
                            .getUserInfo().getUserId() + "") {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void success(Object result) {
                            try {
                                pagingLoaded = true;
                                dismissProgressDialog();
                                tvNetTips.setVisibility(View.GONE);
                                BasePaging paging = (BasePaging) result;
                                pageCount = paging.getPageCount();
                                //标记作业发布的数量或之前有没有发布
                                updateEmptyState(paging.isHasWork(), paging.isHasOldWork());
                                // The flags are stored per user so loadNotificationList can set
                                // the empty-state text from them on the next start.
                                CWSys.setSharedBoolean("SHARE_KEY_HAS_ASSIGN_HOMEWORK" + EApplication.getInstance().getUserInfo().getUserId(), paging.isHasWork());
                                CWSys.setSharedBoolean("SHARE_KEY_HAS_OLD_HOMEWORK" + EApplication.getInstance().getUserInfo().getUserId(), paging.isHasOldWork());
                                // Copying into a CopyOnWriteArrayList lets the loop below remove
                                // deleted rows (isDel 1) while iterating, because its iterator
                                // walks a snapshot and never throws
                                // ConcurrentModificationException.
                                List<MyWork> listTmp = new CopyOnWriteArrayList<MyWork>(paging.getPageList());

                                if (listTmp != null) {
                                    for (MyWork w : listTmp) {
                                        if (w.getIsDel() == 1) {
                                            listTmp.remove(w);

                                        }
                                    }
                                    // The header counter follows the server's total count rather
                                    // than the size of this page.
                                    if (paging.getTotalCount() > 0) {
                                        uncompletedNumText.setVisibility(View.VISIBLE);
                                        topLeftBgView.setVisibility(View.VISIBLE);

                                    } else {
                                        uncompletedNumText.setVisibility(View.GONE);
                                        topLeftBgView.setVisibility(View.GONE);
                                    }
                                    setWorkList(listTmp);

                                    // pageIndex has already been advanced by setWorkList. Example
                                    // with pageCount 3: a load-more returning page 2 leaves
                                    // pageIndex 3, and 3 <= 3 keeps loading enabled; page 3 leaves
                                    // pageIndex 4, so without refreshing the else branch shows the
                                    // footer and placeholder and sets noMoreData. A pageCount of 1
                                    // or 0 always reaches the else branch, even on a reload.
                                    if ((listTmp.size() != 0 && pageIndex <= pageCount || refreshing1)
                                            && pageCount != 1 && pageCount != 0) {
                                        noMoreData = false;
                                    } else {
                                        footerView.setVisibility(View.VISIBLE);
                                        placeHoldText.setVisibility(View.VISIBLE);
                                        noMoreData = true;
                                    }
                                    // Download states are filled in for the new page's rows only.
                                    syncDownloadStatus(listTmp);
                                }

                                finishRefreshing();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception while handling the page shows the server-error
                                // toast, and the spinner is still stopped.
                                ToastUtil.INSTANCE.toastCenterError(R.string.server_error);
                                finishRefreshing();
                            }
                        }

                        @Override
                        public void failed(int resultCode, Object result) {
                            // The base handler runs first, then both failure forms share the
                            // handling in failed(Object).
                            super.failed(resultCode, result);
                            failed(result);
                        }

                        @Override
                        public void failed(Object result) {
                            pagingLoaded = true;
                            dismissProgressDialog();
                            refreshClassState();
                            // An AuthFailureError, or a volley error whose text equals the string
                            // below exactly, opens the login dialog; otherwise a no-network toast
                            // appears only when offline.
                            if (result instanceof AuthFailureError) {
                                LoginDialogHelper.startDialogActivity(activity2);
                            } else if ("com.android.volley.NoConnectionError: java.io.IOException: No authentication challenges found"
                                    .equals(result.toString())) {
                                LoginDialogHelper.startDialogActivity(activity2);
                            } else if (!NetworkUtils.isOnline()) {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                            String error = result == null ? "" : "失败信息：" + result.toString();
                            // getUrl() supplies the request URL for the error log.
                            ErrorLogReporter.getInstance().logErrorWithFlag(5, error, "获取未完成作业失败" + getUrl(), true);
                            finishRefreshing();

                        }
                    });
        }
    }

    /**
     * Sets the empty-state footer text and buttons from two server flags. No assigned work: the
     * not-yet-assigned text with both buttons hidden. Assigned and older work: the last-30-days
     * text, the completed button and the earlier-work link. Assigned work only: the completed text
     * with the completed button and no earlier link.
     */
    private void updateEmptyState(boolean hasAssignHomework, boolean hasOldHomework) {
        if (hasAssignHomework) {
            completedButton.setVisibility(View.VISIBLE);
            if (hasOldHomework) {
                noWorkTipText.setText(getResources().getString(R.string.rectenly_30days_homework_compelted));
                moreEarlyText.setVisibility(View.VISIBLE);
            } else {
                noWorkTipText.setText(getResources().getString(R.string.homework_compelted));
                moreEarlyText.setVisibility(View.GONE);
            }
        } else {
            noWorkTipText.setText(getResources().getString(R.string.no_assign_homework_yet));
            moreEarlyText.setVisibility(View.GONE);
            completedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies stored download statuses onto the given rows. Each row's package and chapter ids are
     * matched against all saved downloads through an indexOf probe marked with
     * setIsEqualsWork(true), and the ids are compared again before the status is copied. The rows
     * are the same objects setWorkList added to workList, so the adapter shows the change once
     * notified.
     */
    private void syncDownloadStatus(final List<MyWork> listTmp) {
        // The scan is posted to TaskExecutor with a 10 ms delay, and the adapter is notified
        // through runOnUiThread so the redraw happens on the UI thread.
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<DownLoadInfo> downloadInfos = DownloadDao.getAllDownloads();

                if (downloadInfos != null && !downloadInfos.isEmpty()) {
                    //listTmp 当前布置作业
                    for (MyWork tmp : listTmp) {
                        List<WorkContents> works = tmp.getWorkContents();
                        for (WorkContents work : works) {
                            DownLoadInfo info = new DownLoadInfo();
                            info.setIsEqualsWork(true);
                            info.setBookId(work.getPackageId());
                            info.setChapterId(work.getcId());
                            int index = downloadInfos.indexOf(info);
                            if (index != -1) {
                                DownLoadInfo downloadInfo = downloadInfos.get(index);
                                if (work.getcId().equals(
                                        downloadInfo.getChapterId())
                                        && work.getPackageId().equals(
                                        downloadInfo.getBookId())) {
                                    work.setDownloadStatus(downloadInfo
                                            .getStatus());
                                }
                            }
                        }
                    }
                    // The adapter is notified only when at least one saved download exists.
                    activity2.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            workAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        }, 10);

    }

    /**
     * Stops the header or footer spinner 500 ms later. refreshing1 and noMoreData are read when
     * the delayed task runs, not when it is posted, so a request started within that time decides
     * which spinner stops. Footer state 5 is set only when noMoreData is true.
     */
    private void finishRefreshing() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshing1) {
                    if (noMoreData) {
                        refreshView.stopHeaderRefresh();
                        refreshView.setFooterState(5);
                    } else {
                        refreshView.stopHeaderRefresh();
                    }
                } else {
                    if (noMoreData) {
                        refreshView.stopFooterRefresh();
                        refreshView.setFooterState(5);
                    } else {
                        refreshView.stopFooterRefresh();
                    }
                }
            }
        }, 500L);
    }

    /**
     * Reports the work id to the server through checkWorkIds; success is ignored and failures get
     * the default ServerErrorHandler handling. openWork and jumpToAction call it before opening a
     * work.
     */
    private void markWorkRead(String workId) {
        EpaperApi.checkWorkIds(workId,
                new ServerErrorHandler(activity2, EApplication.getInstance()
                        .getUserInfo().getUserId() + "") {
                    @Override
                    public void success(Object result) {
                    }

                    @Override
                    public void failed(int resultCode, Object result) {
                        super.failed(resultCode, result);
                    }

                    @Override
                    public void failed(Object result) {
                        super.failed(result);
                    }
                });
    }

    /**
     * Compares the server's hash for the row's module with the hash of the completed catalog
     * download. A different hash deletes the local copy and downloads again; an equal hash, a null
     * download or info, and any request failure all end in failed(Object), which opens the local
     * copy through loadLocalMain.
     */
    public void checkUpdate(final MyWork work, final WorkContents workContent,
                            final DownLoadInfo downloadInfo, final int groupPosition,
                            final int childPosition) {
        EpaperApi.getModuleQRInfo(
                workContent.getPackageId(),
                workContent.getcId(),
                workContent.getModuleId() + "",
                workContent.getVersionId(),
                new ServerErrorHandler(activity2, EApplication.getInstance()
                        .getUserInfo().getUserId() + "") {
                    @Override
                    public void success(Object result) {
                        try {
                            EpaperQRInfo info = (EpaperQRInfo) result;
                            if (downloadInfo != null && info != null) {
                                // Example: local hash A and server hash B delete the directory and
                                // run startDownload; A on both sides calls failed with the
                                // no-update text and opens the local files.
                                if (!info.getHash().equals(downloadInfo.getHash())) {
                                    // 删除本地资源,再重新下载

                                    String deletePath;
                                    // A type 1 download lives in the module-level directory for
                                    // package, chapter, module and version; any other type uses
                                    // the whole catalog directory.
                                    if (downloadInfo.getType() == 1) {
                                        deletePath = EpaperPathUtils.getCatalogueDirForModule(workContent.getPackageId(),
                                                workContent.getcId(), workContent.getModuleId() + "", workContent.getVersionId());
                                    } else {
                                        deletePath = EpaperPathUtils.getCatalogueDir(workContent.getPackageId(), workContent.getcId());
                                    }
                                    FileUtils.delete(deletePath);
                                    startDownload(workContent, groupPosition, childPosition);
                                } else {
                                    failed("没有更新");
                                }
                            } else {
                                failed(result);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(int resultCode, Object result) {
                        // A coded failure passes a fixed marker string so failed(Object) can tell
                        // a failed check from the no-update case.
                        failed("检查更新失败");
                    }

                    @Override
                    public void failed(Object result) {
                        try {
                            String error = result == null ? "" : "失败信息：" + result.toString();
                            ErrorLogReporter.getInstance().logError(5, error, "检查更新失败" + getUrl());
                            if (!ListenSpeakUtil.isSkippableType(workContent.getModuleId())) {
                                dismissCircleProgress();
                            }
                            // Without a download record a fresh DownLoadInfo is built from the
                            // row's ids; type 1, module and version are set only when the row has
                            // a resourceUrl.
                            DownLoadInfo dl = new DownLoadInfo();
                            if (downloadInfo == null) {
                                dl.setBookId(workContent.getPackageId());
                                dl.setChapterId(workContent.getcId());
                                if (!TextUtils.isEmpty(workContent.resourceUrl)) {
                                    dl.setType(1);
                                    dl.setModuleId(workContent.getModuleId() + "");
                                    dl.setVersionId(workContent.getVersionId());
                                }
                            } else {
                                dl = downloadInfo;
                            }
                            // Only the marker string from failed(int, Object) sets
                            // isReadLocalCatalog, which makes jumpToAction's re-download toast say
                            // the update check failed.
                            if (result instanceof String && result.toString().equals("检查更新失败")) {
                                loadLocalMain(work, workContent, dl, true);
                            } else {
                                loadLocalMain(work, workContent, dl, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Opens a row backed by a module-level download, passing its DownLoadInfo with a null Module
     * and index 0. The work is marked read first, and module ids not listed below open nothing.
     */
    private void openWork(WorkContents workContent, DownLoadInfo downloadInfo,
                          MyWork work) {
        try {
            markWorkRead(work.workId);
            int moduleId = workContent.getModuleId();
            if (moduleId == 7) {
                // Modules 7 and 5 launch only while the progress dialog is still showing.
                if (isProgressDialogShowing()) {
                    downloadInfo.setVersionId(workContent.getVersionId());
                    ActivityLauncher.startTimeNews(R.string.go_back, activity2,
                            downloadInfo, null, 0);
                }
            } else if (moduleId == 5) {
                // Module 5 also needs its resource JSON on disk; without it the offline-answer
                // toast appears.
                String path = EpaperPathUtils.getResourceJsonPathForModule(
                        downloadInfo.getBookId(), downloadInfo.getChapterId(),
                        downloadInfo.getModuleId(), downloadInfo.getVersionId());
                File file = new File(path);
                if (file.exists()) {
                    if (isProgressDialogShowing()) {
                        ActivityNavigator.startTheHearing(R.string.go_back,
                                activity2, downloadInfo, null, 0);
                    }
                } else {
                    showSuccessToast(R.string.offline_answer);
                }
            } else if (moduleId == 10
                    || moduleId == 127) {
                // Modules 10, 127 and 15 first check free storage for the download and show the
                // storage-full dialog when it falls short.
                if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                    DialogUtils.showSdFullDialog(activity2);
                } else {
                    String resourceType = downloadInfo.getResourceType();
                    String reqContent = workContent.getRequirementContent();
                    RequirementContent requirement = null;
                    if (!TextUtils.isEmpty(reqContent)) {
                        requirement = new Gson().fromJson(reqContent,RequirementContent.class);
                    }
                    // Without a requirement JSON the student picks in ReadChooseDialog; with one,
                    // speekingtype chooses the mode.
                    if (requirement == null) {
                        new ReadChooseDialog(activity2, work.workId,
                                downloadInfo, null, 0, resourceType,
                                23,
                                work.getServiceType(), work.classId).show();
                    } else {
                        if (resourceType
                                .equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) {
                            // Speaking type maps to repeat type 1→1, 2→11 and 3→21; any other
                            // value keeps 1.
                            int repeattype = 1;
                            int streatype = requirement.getSpeekingtype();
                            switch (streatype) {
                                case 1:
                                    repeattype = 1;
                                    break;
                                case 2:
                                    repeattype = 11;
                                    break;
                                case 3:
                                    repeattype = 21;
                                    break;
                            }
                            CWLog.e("MyWorkFragment", "jumpToWork: 句子");
                            ActivityNavigator.startSentenceRepeat(
                                    R.string.go_back, activity2,
                                    work.workId, downloadInfo, null,
                                    requirement, 0, repeattype,
                                    23,
                                    work.getServiceType(), work.classId,
                                    workContent.contentId, workContent);
                        } else {
                            // Speaking type 1 or 3 gives read type 1 and 2 gives 2; any other
                            // value keeps 1. Example: speekingtype 3 opens sentence repeat with 21
                            // but word read with 1.
                            int readtype = 1;
                            int ratype = requirement.getSpeekingtype();
                            switch (ratype) {
                                case 1:
                                case 3:
                                    readtype = 1;
                                    break;
                                case 2:
                                    readtype = 2;
                                    break;
                            }
                            CWLog.e("MyWorkFragment", "jumpToWork: 单词");
                            ActivityNavigator.startWordRead(R.string.go_back,
                                    activity2, work.workId, downloadInfo, null,
                                    requirement, 0, readtype,
                                    23,
                                    work.classId, workContent.getVersionId(),
                                    work.getServiceType(), false, workContent);
                        }
                    }
                }
            } else if (moduleId == 123
                    || moduleId == 126) {
                CWLog.e("MyWorkFragment", "jumpToWork: 视频讲解");
                VideoExplanationLauncher.startVideoExplanation(R.string.go_back,
                        getActivity(), downloadInfo, null, 0,
                        workContent.getCommentContent(),
                        workContent.getResourceName(), work.getServiceType(),
                        null, null, work.classId);
            } else if (moduleId == 15) {
                if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                    DialogUtils.showSdFullDialog(activity2);
                } else {
                    CWLog.e("MyWorkFragment", "jumpToWork: 听说模考");
                    ActivityNavigator.startListenSpeakDownload(this,
                            R.string.go_back,
                            (BaseActivity) getActivity(), work.getWorkId(),
                            downloadInfo, work.classId, workContent.getCheckedResource(),
                            2, work.getServiceType(), workContent, 0);
                }
            } else if (moduleId == 30) {
                ActivityNavigator.startTheHearing(R.string.go_back,
                        activity2, downloadInfo, null, 0);
            } else if (moduleId == 124) {
                CWLog.e("MyWorkFragment", "jumpToWork: 在线作答");
                ActivityLauncher.startOnlineAnswer(activity2, null, null,
                        downloadInfo, 0,
                        1,
                        work.getWorkId(), workContent.contentId,
                        1, this, work.getServiceType(), workContent);
            } else if (moduleId == 66) {
                CWLog.e("MyWorkFragment", "jumpToWork: 互动教程");
                ActivityLauncher.startInteractiveTutorial(null,
                        (BaseActivity) activity2, null, null,
                        downloadInfo, 0,
                        work.getServiceType(),
                        1, work.getWorkId(),
                        workContent.contentId,
                        23);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry for a row not yet submitted. Modules 123 and 126 go straight to checkDownloadAndOpen,
     * and a row with workTag 2 opens the exam screen at once. Every other row first asks the
     * server whether the user's service covers the package and chapter: isValid 1 continues to
     * checkDownloadAndOpen, anything else opens the buy-service page with the server's message.
     */
    public void openIfDownloaded(final MyWork work, final WorkContents workContent,
                                 final int groupPosition, final int childPosition) {
        try {
            // 123、126类型跳过权限校验
            if (workContent.getModuleId() != 123 &&
                    workContent.getModuleId() != 126) {
                if (workContent.workTag == 2) {
                    ActivityLauncher.startExam(activity2,
                            1,
                            work.getWorkId(), work.getServiceType(), workContent, 1);
                    dismissProgressDialog();
                } else {
                    EpaperApi.checkValidity(EApplication.appId + "",
                            work.getServiceType() + "", workContent.getPackageId(),
                            workContent.getcId(), null, null,
                            new ServerErrorHandler(getActivity()) {
                                @Override
                                public void failed(int resultCode, Object result) {
                                    super.failed(resultCode, result);
                                    dismissCircleProgress();
                                    // Result code 5201 shows the server's own text with the code;
                                    // other codes show a generic error unless the result is null
                                    // or the code is 17 or 27, which leave only the base handler's
                                    // reaction.
                                    if (resultCode == 5201) {
                                        ToastUtil.INSTANCE.toastCenterErrorWithErrorCode(result.toString(), resultCode);
                                    } else if (result != null && resultCode != 17 && resultCode != 27) {
                                        ToastUtil.INSTANCE.toastCenterNoNetErrorOrServerError();
                                    }
                                    String error = result == null ? "" : "失败信息：" + result.toString();
                                    ErrorLogReporter.getInstance().logErrorWithFlag(5, error, "检查权限失败" + getUrl(), true);
                                }

                                @Override
                                public void failed(Object result) {
                                    ToastUtil.INSTANCE.toastCenterError(R.string.server_error);
                                    String error = result == null ? "" : "失败信息：" + result.toString();
                                    ErrorLogReporter.getInstance().logErrorWithFlag(5, error, "检查权限失败" + getUrl(), true);

                                    dismissCircleProgress();
                                }

                                @Override
                                public void success(Object result) {
                                    if (result == null) {
                                        ToastUtil.INSTANCE.toastCenterError("检查权限失败!");
                                        dismissCircleProgress();
                                    } else {
                                        CheckValidBean checkValidBean = (CheckValidBean) result;
                                        if (checkValidBean == null || checkValidBean.isValid != 1) {
                                            ActivityLauncher.startBuyService(activity2, R.string.go_back, work.getServiceType(), -1, 22, checkValidBean.msg);
                                            dismissCircleProgress();
                                        } else {
                                            checkDownloadAndOpen(workContent, groupPosition, childPosition, work);
                                        }
                                    }
                                }
                            });
                }

            } else {
                checkDownloadAndOpen(workContent, groupPosition, childPosition, work);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between opening local files and downloading. A completed module-level download,
     * matched on package, chapter, module and version, is preferred over a catalog-level one
     * matched on package and chapter. The module case opens directly once its directories exist;
     * the catalog case, with main JSON, catalogue JSON and resource directory present, goes
     * through checkUpdate. Missing records or files start a download.
     */
    private void checkDownloadAndOpen(final WorkContents workContent,
                                      int groupPosition, int childPosition, MyWork work) {
        try {
            DownLoadInfo downloadInfoModule = DownloadManager.getInstance()
                    .getCompletedTaskByIds(workContent.getPackageId(),
                            workContent.getcId(), workContent.getModuleId() + "",
                            workContent.getVersionId());
            DownLoadInfo downloadInfoCatalog = DownloadManager.getInstance()
                    .getCompletedTask(workContent.getPackageId(),
                            workContent.getcId());
            String mainJsonPath = EpaperPathUtils.getMainJsonPath(
                    workContent.getPackageId(), workContent.getcId());
            String catalogueJsonPath = EpaperPathUtils.getCatalogueJsonPath(
                    workContent.getPackageId(), workContent.getcId());
            String path = EpaperPathUtils.getResourceDir(
                    workContent.getPackageId(), workContent.getcId());

            if (downloadInfoModule == null && downloadInfoCatalog == null) {
                startDownload(workContent, groupPosition, childPosition);
            } else if (downloadInfoModule != null) {
                String moduleResPath = EpaperPathUtils.getCatalogueDirForModule(workContent.getPackageId(),
                        workContent.getcId(), workContent.getModuleId() + "", workContent.getVersionId());
                String moduleMediaPath = EpaperPathUtils.getMediaDirForModule(workContent.getPackageId(),
                        workContent.getcId(), workContent.getModuleId() + "", workContent.getVersionId());
                String resPath = EpaperPathUtils.getResourceDirForModule(workContent.getPackageId(), workContent.getcId(),
                        workContent.getModuleId() + "", workContent.getVersionId());
                File moduleFile = new File(moduleResPath);
                File moduleMediaFile = new File(moduleMediaPath);
                File resFile = new File(resPath);

                //在线作答跳过媒体存档
                if (workContent.getModuleId() == 124 || workContent.workTag == 2) {
                    // Module 124 and workTag 2 rows need no media directory, so only the module
                    // and resource directories are checked for them.
                    if (moduleFile.exists() && resFile.exists()) {
                        if (!ListenSpeakUtil.isSkippableType(workContent.getModuleId())) {
                            dismissCircleProgress();
                        }
                        openWork(workContent, downloadInfoModule, work);
                    } else {
                        startDownload(workContent, groupPosition, childPosition);
                    }
                } else {
                    if (moduleFile.exists() && moduleMediaFile.exists() && resFile.exists()) {
                        if (!ListenSpeakUtil.isSkippableType(workContent.getModuleId())) {
                            dismissCircleProgress();
                        }
                        openWork(workContent, downloadInfoModule, work);
                    } else {
                        startDownload(workContent, groupPosition, childPosition);
                    }
                }
            } else if (downloadInfoCatalog != null) {
                File mainFile = new File(mainJsonPath);
                File catalogueFile = new File(catalogueJsonPath);
                File file = new File(path);
                if (mainFile.exists() && catalogueFile.exists() && file.exists()) {
                    if (!(mainFile.exists() && catalogueFile.exists() && file
                            .exists())) {
                        startDownload(workContent, groupPosition, childPosition);
                    } else {
                        // With all three catalog files present, the server hash decides between
                        // opening and re-downloading.
                        checkUpdate(work, workContent, downloadInfoCatalog,
                                groupPosition, childPosition);
                    }
                } else {
                    startDownload(workContent, groupPosition, childPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a download reports status 3 for the tapped row. It repeats the lookup of
     * checkDownloadAndOpen, but a catalog download is opened through loadLocalMain with no hash
     * check, and missing directories for a module download leave the row unopened.
     */
    private void openWorkAfterCheck(final WorkContents workContent, final MyWork work) {
        try {
            DownLoadInfo downloadInfoModule = DownloadManager.getInstance()
                    .getCompletedTaskByIds(workContent.getPackageId(),
                            workContent.getcId(), workContent.getModuleId() + "",
                            workContent.getVersionId());
            DownLoadInfo downloadInfoCatalog = DownloadManager.getInstance()
                    .getCompletedTask(workContent.getPackageId(),
                            workContent.getcId());
            String mainJsonPath = EpaperPathUtils.getMainJsonPath(
                    workContent.getPackageId(), workContent.getcId());
            String catalogueJsonPath = EpaperPathUtils.getCatalogueJsonPath(
                    workContent.getPackageId(), workContent.getcId());
            String path = EpaperPathUtils.getResourceDir(
                    workContent.getPackageId(), workContent.getcId());

            if (downloadInfoModule == null && downloadInfoCatalog == null) {
                // With neither download record a new download starts without list positions, so
                // fetchCatalogAndDownload sets no subject id.
                startDownload(workContent, -1, -1);
            } else if (downloadInfoModule != null) {
                String moduleResPath = EpaperPathUtils.getCatalogueDirForModule(workContent.getPackageId(),
                        workContent.getcId(), workContent.getModuleId() + "", workContent.getVersionId());
                String moduleMediaPath = EpaperPathUtils.getMediaDirForModule(workContent.getPackageId(),
                        workContent.getcId(), workContent.getModuleId() + "", workContent.getVersionId());
                String resPath = EpaperPathUtils.getResourceDirForModule(workContent.getPackageId(), workContent.getcId(),
                        workContent.getModuleId() + "", workContent.getVersionId());
                File moduleFile = new File(moduleResPath);
                File moduleMediaFile = new File(moduleMediaPath);
                File resFile = new File(resPath);

                //在线作答跳过媒体存档
                if (workContent.getModuleId() == 124 || workContent.workTag == 2) {
                    if (moduleFile.exists() && resFile.exists()) {
                        if (workContent.getModuleId() != 124) { //在线作答时打开html，不需要隐藏进度条
                            this.dismissCircleProgress();
                            CWLog.e("MyWorkFragment", "jumpToDoWorkAfterDownload: hideDownloadProgress()");
                        }
                        openWork(workContent, downloadInfoModule, work);
                    }
                } else {
                    if (moduleFile.exists() && moduleMediaFile.exists() && resFile.exists()) {
                        dismissCircleProgress();
                        openWork(workContent, downloadInfoModule, work);
                    }
                }
            } else if (downloadInfoCatalog != null) {
                File mainFile = new File(mainJsonPath);
                File catalogueFile = new File(catalogueJsonPath);
                File file = new File(path);
                if (mainFile.exists() && catalogueFile.exists() && file.exists()) {
                    loadLocalMain(work, workContent, downloadInfoCatalog, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or resumes the download for the row's package and chapter while the circle progress
     * stays up. Offline, the network tip is shown through msgHandler and the attempt still goes
     * on.
     */
    private void startDownload(WorkContents workContent,
                               int groupPosition, int childPosition) {
        try {
            showCircleProgressView();
            if (!NetworkUtils.isOnline()) {
                msgHandler.sendEmptyMessage(3);
            }
            // The existing task is looked up by the save path derived from the package and chapter
            // ids.
            DownLoadInfo tmpDownInfo = new DownLoadInfo();
            tmpDownInfo.setSavePath(DownloadManager.getInstance().getSavePath(workContent.getPackageId(), workContent.getcId()));
            DownLoadInfo downLoadInfo = DownloadManager.getInstance().findTask(tmpDownInfo);

            // No task, or a task in status 5, fetches a fresh download URL; any other task is
            // paused and resumed, and its status afterwards picks a further resume (4) or a re-add
            // (5).
            if (downLoadInfo == null || downLoadInfo.getStatus() == 5) {
                fetchCatalogAndDownload(workContent, workContent.getcId(), groupPosition, childPosition);
            } else {
                DownloadManager.getInstance().pauseTask(downLoadInfo);
                DownloadManager.getInstance().resumeTask(downLoadInfo);
                switch (downLoadInfo.getStatus()) {
                    case 4:
                        DownloadManager.getInstance().resumeTask(downLoadInfo);
                        break;
                    case 5:
                        DownloadManager.getInstance().addTask(downLoadInfo);
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the row's download URL, hash and size and builds the DownLoadInfo to
     * queue. On Wi-Fi the task is added at once; otherwise the progress is removed and
     * DialogUtils.showWifiDownloadDialog asks first, with the fragment passed along. Failures log
     * the ids and show a toast.
     */
    private void fetchCatalogAndDownload(final WorkContents workContent,
                                         String mcId, final int groupPosition, final int childPosition) {
        try {
            EpaperApi.getModuleQRInfo(
                    workContent.getPackageId(),
                    mcId,
                    workContent.getModuleId() + "",
                    workContent.getVersionId() + "",
                    new ServerErrorHandler(activity2) {
                        @Override
                        public void success(Object result) {
                            try {
                                EpaperQRInfo downloadInfo = (EpaperQRInfo) result;
                                String downloadUrl = downloadInfo
                                        .getDownLoadUrl();
                                DownLoadInfo info = new DownLoadInfo();
                                // The subject id is taken only for a valid group position; callers
                                // without a tapped row pass -1.
                                if (groupPosition != -1 && groupPosition < workList.size()) {
                                    info.setSubjectId(workList.get(groupPosition).subjectId);
                                }
                                info.setType(downloadInfo.getcType());
                                info.setResourceName(workContent.getResourceName());
                                info.setResourceType(workContent.getResourceType());
                                info.setBookId(downloadInfo.getPackageId());
                                info.setBookName(downloadInfo.getPackageName());
                                info.setIconUrl(downloadInfo.getPackageCover());

                                info.setChapterId(downloadInfo.getcId());
                                info.setChapterName(downloadInfo.getcName());
                                info.setResourceName(workContent.getResourceName());
                                info.setResourceType(workContent.getResourceType());
                                info.setModuleId(workContent.getModuleId() + "");
                                info.setVersionId(workContent.getVersionId());

                                info.setUrl(downloadUrl);
                                // The save path is derived from the download URL.
                                info.setSavePath(ShareImageUtil
                                        .getSavePathForUrl(downloadUrl));
                                info.setStatus(1);
                                info.setHash(downloadInfo.getHash());
                                String size = downloadInfo.getFileSize();
                                info.groupPosition = groupPosition;
                                info.childPosition = childPosition;
                                // Only the text before the first space is kept as size. Example:
                                // "12.5 MB" stores "12.5"; a value with no space leaves size
                                // unset.
                                if (!TextUtils.isEmpty(size) && size.contains(" ")) {
                                    info.setSize(size.split(" ")[0]);
                                }
                                //检查剩余空间
                                if (DialogUtils.isStorageInsufficientForSize(info)) {
                                    // A shortage against the parsed size shows the storage-full
                                    // dialog with that size, and nothing is queued.
                                    DialogUtils.showSdFullDialogWithMessage(activity2, info.getSize());
                                } else {
                                    if (NetworkUtils.isWifiOnline()) {
                                        DownloadManager.getInstance().addTask(info);
                                    } else {
                                        dismissCircleProgress();
                                        DialogUtils.showWifiDownloadDialog(getActivity(), info, MyWorkFragment.this);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(int resultCode, Object result) {
                            dismissCircleProgress();
                            String errorMsg = result == null ? "" : result.toString();
                            String errorInfo = "packageId:" + workContent.getPackageId() + ",cId:" + mcId + resultCode + ",errorMsg:" + errorMsg;
                            ErrorLogReporter.getInstance().logError(
                                    5,
                                    errorInfo, "获取章节目录信息以及下载地址失败" + getUrl());
                            ToastUtil.INSTANCE.toastCenterError("获取章节目录信息以及下载地址失败");
                        }

                        @Override
                        public void failed(Object result) {
                            dismissCircleProgress();
                            String errorMsg = result == null ? "" : result.toString();
                            String errorInfo = "packageId:" + workContent.getPackageId() + "mcId:" + mcId + ",errorMsg:" + errorMsg;
                            ErrorLogReporter.getInstance().logError(
                                    5,
                                    errorInfo, "获取章节目录信息以及下载地址失败" + getUrl());
                            ToastUtil.INSTANCE.toastCenterError("获取章节目录信息以及下载地址失败");

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the catalog's main JSON and hands its catalogue file name and JSON version to
     * loadLocalModules; isReadLocalCatalog passes through unchanged for jumpToAction's toast.
     */
    private void loadLocalMain(final MyWork work, final WorkContents workContent, final DownLoadInfo downloadInfo, final boolean isReadLocalCatalog) {
        try {
            String mainFile = EpaperPathUtils.getMainJsonPath(
                    workContent.getPackageId(), workContent.getcId());
            AnswerManager.getInstance().readFileAsJson(
                    mainFile,
                    Main.class,
                    new ServerErrorHandler(activity2, "" + EApplication.getInstance().getUserInfo().getUserId()) {
                        @Override
                        public void failed(Object result) {
                            ErrorLogReporter
                                    .getInstance()
                                    .logError(
                                            5,
                                            "获取本地Main数据失败",
                                            "本地读取资源");
                            ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                            dismissCircleProgress();
                        }

                        @Override
                        public void failed(int resultCode, Object result) {
                            dismissCircleProgress();
                            ErrorLogReporter
                                    .getInstance()
                                    .logError(
                                            5,
                                            "获取本地Main数据失败",
                                            "本地读取资源");
                            ToastUtil.INSTANCE.toastCenterError("获取本地Main数据失败");
                            // The base failure handling is skipped when the download status is 22.
                            if (downloadInfo.getStatus() != 22) {
                                super.failed(resultCode, result);
                            }
                        }

                        @Override
                        public void success(Object result) {
                            Main main = (Main) result;
                            loadLocalModules(work, workContent, downloadInfo,
                                    main.getCatalogueFile(),
                                    main.getJsonVersion(), isReadLocalCatalog);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLocalModules(final MyWork work, final WorkContents workContent, final DownLoadInfo downloadInfo, final String catalogueFile
            , final String catalogVersionId, final boolean isReadLocalCatalog) {
        try {
            // The modules file is looked up by name in the shared JSON directory.
            String moduleFile = EpaperPathUtils.getJsonDir() + File.separator + catalogueFile;
            // A TypeToken subclass keeps the element type Module, which a plain List.class would
            // lose to erasure.
            Type type = new TypeToken<List<Module>>() {
            }.getType();
            AnswerManager.getInstance().readFileAsJson(
                    moduleFile,
                    type,
                    new ServerErrorHandler(activity2, "" + EApplication.getInstance().getUserInfo().getUserId()) {
                        @Override
                        public void failed(Object result) {
                            ErrorLogReporter
                                    .getInstance()
                                    .logError(
                                            5,
                                            "获取本地Modules失败",
                                            "本地读取资源");
                            ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                            dismissCircleProgress();
                            CWLog.e("MyWorkFragment", result.toString());
                        }

                        @Override
                        public void failed(int resultCode, Object result) {
                            dismissCircleProgress();
                            ErrorLogReporter.getInstance()
                                    .logErrorWithFlag(
                                            5,
                                            "获取本地Modules失败",
                                            "本地读取资源", true);
                            ToastUtil.INSTANCE.toastCenterError("获取本地Modules失败");
                            super.failed(resultCode, result);
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public void success(Object result) {
                            try {
                                List<Module> modules = (List<Module>) result;
                                Module module = null;
                                // A missing module is logged and jumpToAction still runs:
                                // findModuleIndex returns -1 for a null module, which makes
                                // jumpToAction re-download unless the module id is 9 or 5.
                                module = findModule(modules, workContent);
                                if (module == null) {
                                    ErrorLogReporter.getInstance().logErrorWithFlag(
                                            5,
                                            "解压后没有找到指定module", describeContent(workContent), true);
                                }
                                int index = findModuleIndex(module, workContent);
                                jumpToAction(work, workContent, downloadInfo,
                                        module, index, catalogVersionId, isReadLocalCatalog);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: cId "c1", packageId "p9" and name "Lesson" give "c1_p9  Lesson", with two spaces.
     */
    private String describeContent(WorkContents workContent) {
        return workContent.getcId() + "_" + workContent.getPackageId() + "  "
                + workContent.getResourceName();
    }

    /**
     * Finds the module holding the row's resource. The first pass counts only modules with the
     * row's module id; for module 10 an entry with the row's version id (not "0") is a full match
     * and an entry with version "0" and the row's parent version is a fallback, while other
     * modules need both ids to match. Later matches replace earlier ones. The second pass runs
     * only if nothing was found and searches modules 10 and 127 whatever the row's id.
     */
    private Module findModule(final List<Module> modules, final WorkContents workContent) {
        Module result = null, result2 = null;
        try {
            for (Module module : modules) {
                if (module.getModuleInfo().getModuleId() == workContent.getModuleId()) {
                    if (module != null) {
                        List<ModuleContent> ids = module.getResourceList();
                        for (int i = 0; i < ids.size(); i++) {
                            ModuleContent id = ids.get(i);
                            if (module.getModuleInfo().getModuleId() == 10) {
                                if (id.getVersionId().equals(
                                        workContent.getVersionId())
                                        && !id.getVersionId().equals("0")) {
                                    result = module;
                                } else if (id.getParentVersionId().equals(workContent.getParentVersionId()) && id.getVersionId().equals("0")) {
                                    result2 = module;
                                }
                            } else {
                                if (id.getVersionId().equals(
                                        workContent.getVersionId())
                                        && id.getParentVersionId().equals(workContent.getParentVersionId())) {
                                    result = module;
                                }
                            }
                        }
                    }
                }
            }

            if (result == null) {
                result = result2;
            }

            // Example: a module 127 row whose catalog has only a module 10 entry with version "0"
            // and the same parent version finds nothing in the first pass and gets that module 10
            // here through the fallback.
            if (result == null) {
                for (Module module : modules) {
                    if ((module.getModuleInfo().getModuleId() == 127 || module.getModuleInfo().getModuleId() == 10)) {
                        if (module != null) {
                            List<ModuleContent> ids = module.getResourceList();
                            for (int i = 0; i < ids.size(); i++) {
                                ModuleContent id = ids.get(i);
                                if (module.getModuleInfo().getModuleId() == 10) {
                                    if (id.getVersionId().equals(workContent.getVersionId()) && !id.getVersionId().equals("0")) {
                                        result = module;
                                    } else if (id.getParentVersionId().equals(workContent.getParentVersionId()) && id.getVersionId().equals("0")) {
                                        result2 = module;
                                    }
                                } else {
                                    if (id.getVersionId().equals(workContent.getVersionId()) && id.getParentVersionId().equals(workContent.getParentVersionId())) {
                                        result = module;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (result == null) {
                result = result2;
            }
        } catch (Exception e) {
            // After an exception the result found so far is returned without the fallback step.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives the index of the matching entry in the chosen module by the same rules as findModule:
     * the last full match, else for module 10 the last version-"0" entry with the row's parent
     * version, else -1. A null module or an exception also gives -1.
     */
    private int findModuleIndex(Module module, WorkContents workContent) {
        int result = -1;
        try {
            int result2 = -1;
            if (module != null) {
                List<ModuleContent> contents = module.getResourceList();
                for (int i = 0; i < contents.size(); i++) {
                    ModuleContent content = contents.get(i);
                    if (module.getModuleInfo().getModuleId() == 10) {
                        if (content.getVersionId().equals(workContent.getVersionId()) && !content.getVersionId().equals("0")) {
                            result = i;
                        } else if (content.getParentVersionId().equals(workContent.getParentVersionId())
                                && content.getVersionId().equals("0")) {
                            result2 = i;
                        }
                    } else {
                        if (content.getVersionId().equals(workContent.getVersionId()) && content.getParentVersionId().equals(workContent.getParentVersionId())) {
                            result = i;
                        }
                    }
                }
            }
            if (result == -1) {
                result = result2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 跳转到具体作业
     *
     * @param work       访问后台接口用的数据
     * @param workContent 作业列表显示的Item数据
     * @param downloadInfo
     * @param module
     * @param index
     * @param catalogVersionId
     */
    private void jumpToAction(final MyWork work, final WorkContents workContent,
                              final DownLoadInfo downloadInfo, final Module module, final int index,
                              final String catalogVersionId, boolean isReadLocalCatalog) {
        try {
            // Opens the row from its Module and entry index. Index -1 re-downloads for every
            // module except 9 and 5, with a toast chosen by isReadLocalCatalog; otherwise the work
            // is marked read and launched by module id, with the unsupported-type toast for
            // unknown ids.
            int moduleId = workContent.getModuleId();
            ModuleContent content = index > -1 ? module.getResourceList().get(index) : null;
            // The entry's resource file path is stored on the shared DownLoadInfo before
            // launching, and the launched screen receives that object.
            if (content != null) downloadInfo.mJsonResPath = EpaperPathUtils.getStoragePath(content.getResourceFile());

            if (index <= -1 && moduleId != 9
                    && moduleId != 5) {
                startDownload(workContent, -1, -1);
                if (isReadLocalCatalog) {
                    ToastUtil.INSTANCE.toastCenterError("检查更新失败，正在重新下载！");
                } else {
                    ToastUtil.INSTANCE.toastCenterError("获取资源失败，正在重新下载！");
                }
                dismissProgressDialog();
            } else {
                markWorkRead(work.workId);
                if (moduleId == 7) {
                    ActivityLauncher.startTimeNews(R.string.go_back,
                            activity2, downloadInfo, module, index);
                } else if (moduleId == 5) {
                    // Module 5 reached with index -1 has a null path and shows the offline-answer
                    // toast, as when the file is missing.
                    String path = index > -1 ? EpaperPathUtils.getStoragePath(((ModuleContent) module.getResourceList().get(index)).getResourceFile()) : null;
                    File file = path == null ? null : new File(path);
                    if (file == null || !file.exists()) {
                        showSuccessToast(R.string.offline_answer);
                    } else {
                        ActivityNavigator.startTheHearing(R.string.go_back,
                                activity2, downloadInfo, module, index);
                    }
                } else if (moduleId == 10
                        || moduleId == 127) {
                    if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                        DialogUtils.showSdFullDialog(activity2);
                    } else {
                        // Unlike openWork, the resource type here comes from the module entry
                        // rather than the download record; the speaking-type mappings are the
                        // same.
                        String resourceType = ((ModuleContent) module.getResourceList().get(index)).getResourceType();
                        String reqContent = workContent.getRequirementContent();
                        RequirementContent requirement = null;
                        if (!TextUtils.isEmpty(reqContent)) {
                            requirement = new Gson().fromJson(reqContent, RequirementContent.class);
                        }

                        if (requirement == null) {
                            new ReadChooseDialog(activity2, work.workId,
                                    downloadInfo, module, index, resourceType,
                                    23,
                                    work.getServiceType(), work.classId).show();
                        } else {
                            if (resourceType.equals("992a5055-e9d0-453f-ab40-666b4d7030bb")) { //同步句子
                                int repeattype = 1;
                                int streatype = requirement.getSpeekingtype();
                                switch (streatype) {
                                    case 1:
                                        repeattype = 1;
                                        break;
                                    case 2:
                                        repeattype = 11;
                                        break;
                                    case 3:
                                        repeattype = 21;
                                        break;
                                }
                                CWLog.e("MyWorkFragment", "jumpToAction: 同步句子");
                                ActivityNavigator.startSentenceRepeat(
                                        R.string.go_back, activity2,
                                        work.workId, downloadInfo, module,
                                        requirement, index, repeattype,
                                        23,
                                        work.getServiceType(), work.classId,
                                        workContent.contentId, workContent);
                            } else { //单词
                                int readtype = 1;
                                int ratype = requirement.getSpeekingtype();
                                switch (ratype) {
                                    case 1:
                                    case 3:
                                        readtype = 1;
                                        break;
                                    case 2:
                                        readtype = 2;
                                        break;
                                }
                                CWLog.e("MyWorkFragment", "jumpToAction: 同步单词");
                                ActivityNavigator.startWordRead(
                                        R.string.go_back, activity2,
                                        work.workId, downloadInfo, module,
                                        requirement, index, readtype,
                                        23,
                                        work.classId, workContent.getVersionId(),
                                        work.getServiceType(), false, workContent);
                            }
                        }
                    }
                } else if (moduleId == 123
                        || moduleId == 126) { //视频讲解
                    CWLog.e("MyWorkFragment", "jumpToAction: 视频讲解");
                    VideoExplanationLauncher.startVideoExplanation(R.string.go_back,
                            getActivity(), downloadInfo, module, index,
                            workContent.getCommentContent(),
                            workContent.getResourceName(),
                            work.getServiceType(), null, null, work.classId);
                } else if (moduleId == 9) {
                    // Module 9 always shows the offline-answer toast.
                    showSuccessToast(R.string.offline_answer);
                } else if (moduleId == 30) {
                    CWLog.e("MyWorkFragment", "jumpToAction: 报听写");
                    ActivityNavigator.startTheHearing(R.string.go_back,
                            activity2, downloadInfo, module, index);
                } else if (moduleId == 124) { //在线作答
                    CWLog.e("MyWorkFragment", "jumpToAction: 在线作答");
                    ActivityLauncher.startOnlineAnswer(activity2, content, module,
                            downloadInfo, index,
                            1,
                            work.getWorkId(), workContent.contentId,
                            1, this, work.getServiceType(), workContent);
                } else if (moduleId == 66) {
                    CWLog.e("MyWorkFragment", "jumpToAction: 互动教程");
                    ActivityLauncher.startInteractiveTutorial(this,
                            (BaseActivity) activity2, content, module, downloadInfo,
                            index, work.getServiceType(),
                            1, work.getWorkId(),
                            workContent.contentId, 23);
                } else if (moduleId == 15) {
                    if (DialogUtils.isStorageInsufficient(downloadInfo)) {
                        DialogUtils.showSdFullDialog(activity2);
                    } else {
                        // Module 15 is launched from a task posted to TaskExecutor with a 10 ms
                        // delay and moved onto the UI thread with runOnUiThread.
                        TaskExecutor.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity2.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CWLog.e("MyWorkFragment", "jumpToAction: 听说模考");
                                        ActivityNavigator.startListenSpeak(MyWorkFragment.this,
                                                R.string.go_back,
                                                (BaseActivity) activity2, work.workId,
                                                downloadInfo, module, index, work.classId,
                                                catalogVersionId, workContent.getCheckedResource(),
                                                2, work.getServiceType(), workContent, 0);
                                    }
                                });
                            }
                        }, 10);
                    }
                } else {
                    showToast(R.string.no_support_work_type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读取数据库未读消息
    private void loadCachedMsgCount() {
        // Cached counts fill the badge at once when present; the server is asked in every outcome.
        SharedPrefCache.getInstance().loadSerializable(
                "SHARE_KEY_NO_READ_MSG_COUNT", new RequestCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Object result) {
                        if (result != null) {
                            List<MessageCount> messageCounts = (List<MessageCount>) result;
                            updateMsgBadge(messageCounts);
                        }
                        // 请求消息数量
                        fetchMsgCount();
                    }

                    @Override
                    public void failed(int resultCode, Object result) {
                        // 请求消息数量
                        fetchMsgCount();
                    }

                    @Override
                    public void failed(Object result) {
                        // 请求消息数量
                        fetchMsgCount();
                    }
                });
    }

    // 获取服务器未读消息
    private void fetchMsgCount() {
        // With no logged-in user nothing is requested.
        final UserInfoBase loginUser = app.getUserInfo();
        if (loginUser == null) {
            return;
        }
        MsgDao.getInstance().getNetMsgCount(EApplication.appId,
                loginUser.getUserId(),
                new ServerErrorHandler(activity2, EApplication.getInstance()
                        .getUserInfo().getUserId() + "") {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Object result) {
                        List<MessageCount> messageCounts = null;
                        if (result != null) {
                            messageCounts = (List<MessageCount>) result;
                            // A non-null result updates the badge and replaces the cached counts
                            // read by loadCachedMsgCount; a null result changes neither.
                            updateMsgBadge(messageCounts);

                            // 存储到缓存
                            SharedPrefCache.getInstance().saveSerializable(
                                    "SHARE_KEY_NO_READ_MSG_COUNT",
                                    (Serializable) messageCounts);
                        }
                    }

                    @Override
                    public void failed(Object result) {
                    }

                    @Override
                    public void failed(int resultCode, Object result) {
                        super.failed(resultCode, result);
                        // A coded failure shows a toast with the code; the plain failure form is
                        // silent.
                        ToastUtil.INSTANCE.toastCenterErrorWithErrorCode("获取未读消息失败", resultCode);
                    }
                });
    }

    /**
     * 更新未读消息小红点
     *
     * @param messageCounts
     */
    private void updateMsgBadge(List<MessageCount> messageCounts) {
        // The total is summed from the given list on each call, and that value is what the
        // handler shows.
        int count = 0;
        for (MessageCount messageCount : messageCounts) {
            count += messageCount.getMsgCount();
        }
        final int msgNum = count;
        // The total goes to msgHandler from a short-lived thread under what 1, so the badge is set
        // on the handler's thread. Example: counts 2, 0 and 3 show "5"; all zero hides the badge.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                Bundle b = new Bundle();
                b.putInt("msgNum", msgNum);
                msg.setData(b);
                msgHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 注册广播
     */
    private void registerActions() {
        // The receiver is registered on the host activity during onCreateView and removed in
        // onDestroy through unregisterActions.
        IntentFilter it = new IntentFilter();
        it.addAction("ACTION_PACKAGE_DELETE");
        it.addAction("BROADCAST_JPUSH_GET_CUSTOM_MSG");
        it.addAction("BROADCAST_JPUSH_GET_NOTICE_MSG");
        it.addAction("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG");
        it.addAction("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG");
        it.addAction("INTENT_BOACK_REF_WORK");
        getActivity().registerReceiver(actionReceiver, it);
    }

    /**
     * 取消广播
     */
    private void unregisterActions() {
        if (actionReceiver != null)
            getActivity().unregisterReceiver(actionReceiver);
    }

    /**
     * With no default class and the device online, fetches the class list, picks the default,
     * stores both in the cache and the application, then updates the empty hint; otherwise updates
     * the hint directly. A failed fetch is only logged and leaves the hint as it was.
     */
    private void refreshClassState() {
        if (app.getDefaultClazz() == null && NetworkUtils.isOnline()) {
            CWLog.e("MyWorkFragment", "refreshNoClassOrHomeworkHint   checkClass(): 没加班");
            MeDao.getInstance().getClassList(EApplication.appId, new RequestCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void success(Object result) {
                    List<Clazz> classes = (List<Clazz>) result;
                    Clazz defaultClass = app.getDefaultClazz();
                    if (null != classes && !classes.isEmpty()) {
                        // The previous default is kept when the list contains it, else the first
                        // class is used. Example: a null previous default gives index -1, so the
                        // first class becomes default; an empty or null list stores null.
                        int index = classes.indexOf(defaultClass);
                        index = index < 0 ? 0 : index;
                        defaultClass = classes.get(index);
                    } else {
                        defaultClass = null;
                    }
                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_DEFAULT", defaultClass);
                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_LIST",
                            (Serializable) classes);
                    app.setClassList(classes);
                    app.setDefaultClazz(defaultClass);

                    updateEmptyHint();
                }

                @Override
                public void failed(int resultCode, Object result) {
                    CWLog.d("MyWorkFragment", "拉取班级列表失败:" + resultCode);
                }

                @Override
                public void failed(Object result) {
                    CWLog.d("MyWorkFragment", "拉取班级列表失败:" + result);
                }
            });
        } else {
            updateEmptyHint();
            CWLog.e("MyWorkFragment", "refreshNoClassOrHomeworkHint   checkClass(): 加班了");
        }
    }

    /**
     * Picks the footer state: 3 when rows exist; 1 when the list is empty, no class is set and the
     * device is online; 2 for an empty list otherwise, but only after the cache or a page request
     * has answered, so nothing shows before the first load.
     */
    private void updateEmptyHint() {
        if (app.getDefaultClazz() == null && NetworkUtils.isOnline()) {
            if (workList != null && workList.size() > 0) {
                showEmptyView(3);
                CWLog.e("MyWorkFragment", "checkClass null:没有作业记录 hide");
            } else {
                showEmptyView(1);
            }
        } else {
            if (workList != null && workList.size() > 0) {
                showEmptyView(3);
                CWLog.e("MyWorkFragment", "checkClass not null:没有作业记录 hide");
            } else {
                if (pagingLoaded || notificationLoaded) {
                    showEmptyView(2);
                }
                CWLog.e("MyWorkFragment", "checkClass not null:没有作业记录 ");
            }
        }
    }

    /**
     * @param state 1: 未加班级且没有作业
     *              2: 没有作业
     *              3: 有作业
     */
    private void showEmptyView(int state) {
        //断网情况下或者直接拉倒尾：pageIndex>pageCount显示空视图
        if (workList != null && workList.size() == 0 || (pageCount > 0 && (pageIndex > pageCount))) {
            // The footer shows for an empty list or once paging is past the end (pageCount > 0 and
            // pageIndex > pageCount). Example: pageCount 2 with both pages loaded leaves pageIndex
            // 3, so the footer shows with both handles hidden because rows exist. For an empty
            // list, state 1 shows the join-class handle and 2 the bookdesk handle; state 3 leaves
            // them as they were.
            footerView.setVisibility(View.VISIBLE);
            if (workList != null && workList.size() == 0) {
                if (state == 1) {
                    joinClassHandle.setVisibility(View.VISIBLE);
                    goToBookdeskHandle.setVisibility(View.GONE);
                } else if (state == 2) {
                    joinClassHandle.setVisibility(View.GONE);
                    goToBookdeskHandle.setVisibility(View.VISIBLE);
                }
            } else {
                joinClassHandle.setVisibility(View.GONE);
                goToBookdeskHandle.setVisibility(View.GONE);
            }

        } else {
            // Here rows exist and paging is not past the end: the handles are hidden, the
            // placeholder is hidden while more pages remain or pageCount is 0, and the footer goes
            // only when all three are gone.
            if (workList != null && workList.size() > 0) { //有作业隐藏空视图
                joinClassHandle.setVisibility(View.GONE);
                goToBookdeskHandle.setVisibility(View.GONE);
            }
            if (pageCount == 0 || (pageIndex <= pageCount)) { //没有倒底就隐藏占位视图
                placeHoldText.setVisibility(View.GONE);
            }

            if (joinClassHandle.getVisibility() == View.GONE && goToBookdeskHandle.getVisibility() == View.GONE && placeHoldText.getVisibility() == View.GONE) {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Places HomeworkInfoDialog near the given ImageView with offsets measured from the screen
     * centre; measure(0, 0) uses an UNSPECIFIED spec both ways to get the content's natural size.
     * Example: screen 1080×1920, content 600×400, view at (900, 500) sized 60×60, status bar 60:
     * xOff = 540 − 300 − 180 + 30 = 90 and yOff = −(960 − 200 − 500 + 30 − 60) = −230.
     */
    public void showHintPopup(View anchor, ImageView view, String courseName, String taskName, String deadlineText) {
        //实例化布局文件
        View contentView = LayoutInflater.from(activity2).inflate(
                R.layout.dialog_home_work_hint, null);

        int[] viewLocation = new int[2];
        //获取固定显示的view在屏幕上的坐标
        view.getLocationOnScreen(viewLocation);
        int btWidth = view.getWidth();
        int btHeight = view.getHeight();
        int screenW = ScreenUtils.getScreenWidth(activity2);
        int screenH = ScreenUtils.getScreenHeight(activity2);

        contentView.measure(0, 0);

        int contentW = contentView.getMeasuredWidth();
        int contentH = contentView.getMeasuredHeight();

        //计算X轴偏移量
        int xOff = screenW / 2 - contentW / 2 - (screenW - viewLocation[0]) + (btWidth / 2);
        //计算Y轴偏移量
        int yOff = -(screenH / 2 - contentH / 2 - viewLocation[1] + (ScreenUtils.getStatusBarHeight(activity2) / 2) - btHeight);
        CWLog.i("X轴的偏移量", "" + xOff);
        CWLog.i("Y轴的偏移量", "" + yOff);

        final HomeworkInfoDialog homeworkInfoDialog = new HomeworkInfoDialog(activity2, contentView, courseName, taskName, deadlineText, xOff, yOff, true);
        homeworkInfoDialog.show();
        // Tapping the popup's group head closes it.
        contentView.findViewById(R.id.rll_group_head).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeworkInfoDialog.dismiss();
            }
        });
    }

    /**
     * Opens the ranking page for the row's content id, titled with its resource name.
     */
    public void openContentDetail(MyWork work, WorkContents workContent, int groupPosition, int childPosition) {
        ActivityLauncher.startRanking(R.string.go_back, activity2, workContent.contentId + "",
                workContent.getResourceName());
    }

    /**
     * The progress dialog is dismissed for every returning activity; only RESULT_OK with request
     * code 20 reloads page 1, so the 101 codes used by clickListener cause no reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dismissProgressDialog();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 20:
                    refreshData(true);
                    break;
                default:
                    break;
            }
        }
    }

}
