/*
 * Shows the user's books as a paged, pull-to-refresh list filtered by a grade and a service, with
 * pickers for both, a search entry and a shop entry. init derives the starting gradeId from the
 * application's default class, loadData fetches the service list and the first page of books, and
 * every filter change or header refresh resets currentPage to 1 and calls loadBooks again.
 * loadBooks and loadServers share the gradeId, serverId, currentPage and servers fields with the
 * two dialog click listeners. Screens opened from here report back through onActivityResult, which
 * reloads page 1 on any RESULT_OK.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.BookListAdapter;
import com.caldario.epaper.modules.epaper.adapter.ServerListAdapter;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.BookCaseBean;
import com.caldario.epaper.modules.epaper.bean.ChooseGradeBean;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo.Server;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ClickGuard;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the grade, service and search rows, and as both the header
 * and footer refresh listener of the pull-to-refresh view.
 */
public class AddBookActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    private ListView bookListView, dialogBookListView;
    private EApplication app;
    private BookListAdapter bookAdapter;
    private ServerListAdapter dialogAdapter;
    private LinearLayout searchLayout, serviceChooseLayout, gradeChooseLayout;
    private Handler handler = new Handler();

    private PullToRefreshView refreshView;
    /**
     * loadBooks clears the adapter, and may show the empty view, only when the requested page
     * equals this value.
     */
    private final int firstPage = 1;
    /**
     * Page last requested: set back to 1 by every filter change and header refresh, and raised by
     * one on each online footer refresh.
     */
    private int currentPage = 1;
    private boolean fromBookShop = false;
    private boolean jumpToService = false;
    private View noNetView, noDataView;
    private TextView gradeText, yesText, refreshBookdeskButton,
            goToBookdeskButton, serviceNameText, noWorkTipText, noWorkTipText2;
    private View headView, footView, dialogView;
    private boolean listMode = true;
    private boolean closeActivityFlag = false;
    private ServiceChooseDialog serviceDialog;
    private GradeChooseDialog gradeDialog;
    private Clazz clazz;
    private Service service;
    private List<ServiceDetail> serviceDetails;
    public String logTag = "AddBookActivity";

    @Override
    protected void preCreate() {
        Intent intent = getIntent();
        fromBookShop = intent.getBooleanExtra("fromBookShop", false);
        jumpToService = intent.getBooleanExtra("jumpToService", false);
        // Each extra falls back to its default when absent: false for the two flags, null for
        // service.
        service = (Service) intent.getSerializableExtra("service");
    }

    @Override
    protected int setView() {
        // 初始化View
        return R.layout.activity_add_book;
    }

    @Override
    protected void findViews() {
        bookListView = (ListView) findViewById(R.id.add_book_lv);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        noDataView = findViewById(R.id.no_data);
        noNetView = findViewById(R.id.ll_no_net);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        refreshView = (PullToRefreshView) findViewById(R.id.add_book_refresh_view);
        gradeChooseLayout = (LinearLayout) findViewById(R.id.ll_grade_choose);
        serviceChooseLayout = (LinearLayout) findViewById(R.id.ll_service_choose);
        goToBookdeskButton = (TextView) findViewById(R.id.btn_go_to_bookdesk);
        noWorkTipText = (TextView) findViewById(R.id.tv_no_work_from_teacher_tip);
        noWorkTipText2 = (TextView) findViewById(R.id.tv_no_work_from_teacher_tip2);
        refreshBookdeskButton = (TextView) findViewById(R.id.btn_ref_bookdesk);


        // The dialog list gets a footer and a header added with isSelectable false, so tapping the
        // header does not count as an item click.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_booklist, null);
        dialogBookListView = (ListView) dialogView.findViewById(R.id.dialog_booklist_list);
        footView = View.inflate(this, R.layout.list_foot_booklist, null);
        headView = View.inflate(this, R.layout.list_top_booklist, null);
        yesText = (TextView) headView.findViewById(R.id.yes_tv);
        dialogBookListView.addFooterView(footView);
        dialogBookListView.addHeaderView(headView, null, false);
        serviceNameText = (TextView) findViewById(R.id.tv_service_name);

    }

    /**
     * Stays true until loadBooks first finds the network online; while it is true, an offline load
     * shows the full no-network view instead of a toast.
     */
    private boolean firstLoad = true;

    @Override
    protected void initEvent() {
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        gradeChooseLayout.setOnClickListener(this);
        serviceChooseLayout.setOnClickListener(this);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // ClickGuard.canClick drops rapid repeat taps, so a double tap opens one catalog
                // screen instead of two.
                if (ClickGuard.canClick()) {
                    EpaperInfo info = (EpaperInfo) bookAdapter.getItem(position);

                    // Passes the tapped item's server id, or -1 when the adapter returns null for
                    // that position.
                    ActivityNavigator.startCatalog(
                            R.string.go_back,
                            AddBookActivity.this,
                            (EpaperInfo) bookAdapter.getItem(position),
                            1,
                            1, info == null ? -1 : info.getServerId());
                }

            }
        });


        // The right title button, labelled 微商城 in init, and goToBookdeskButton both open the
        // services screen with the number 2, the same value that onActivityResult checks as
        // requestCode 2.
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                ActivityLauncher.startServices(
                        R.string.go_back,
                        AddBookActivity.this, 2);
            }
        });
        goToBookdeskButton.setOnClickListener(
                new RepeatClickListener() {
                    @Override
                    public void avertRepeatOnClick(View v) {
                        ActivityLauncher.startServices(R.string.go_back,
                                AddBookActivity.this, 2);
                    }
                });

        refreshBookdeskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When online, reloads the service list without opening its dialog and restarts
                // the book list at page 1; when offline, it only shows a toast.
                if (NetworkUtils.isOnline()) {
                    loadServers(false);
                    currentPage = 1;
                    loadBooks(currentPage);
                } else {
                    toastInTop("当前网络不可用，请检查你的网络设置！");
                }
            }
        });
        searchLayout.setOnClickListener(this);
    }

    @Override
    protected void init() {


        app = (EApplication) getApplication();
        bookAdapter = new BookListAdapter(this, 2, null, listMode);
        bookListView.setAdapter(bookAdapter);
        setTitleText("我的书籍");
        setRightBtnText("微商城");
        dialogAdapter = new ServerListAdapter(this, null);
        dialogBookListView.setAdapter(dialogAdapter);
        serviceDetails = new ArrayList<ServiceDetail>();

        // The grade filter comes from the default class. Example: a grade id of 1105 becomes
        // "1105", shows 五年级 and is sent as the filter; any id outside 1101–1109 becomes "333333"
        // and shows 其他, the same code that fillGradeList uses for that entry.
        clazz = app.getDefaultClazz();
        if (clazz != null) {
            gradeId = clazz.getGradeId() + "";
            if (TextUtils.isEmpty(gradeId)) {
                gradeId = "0";
                gradeText.setText("全部年级");
            } else {
                if (gradeId.equals("1101")) {
                    gradeText.setText("一年级");
                } else if (gradeId.equals("1102")) {
                    gradeText.setText("二年级");
                } else if (gradeId.equals("1103")) {
                    gradeText.setText("三年级");
                } else if (gradeId.equals("1104")) {
                    gradeText.setText("四年级");
                } else if (gradeId.equals("1105")) {
                    gradeText.setText("五年级");
                } else if (gradeId.equals("1106")) {
                    gradeText.setText("六年级");
                } else if (gradeId.equals("1107")) {
                    gradeText.setText("七年级");
                } else if (gradeId.equals("1108")) {
                    gradeText.setText("八年级");
                } else if (gradeId.equals("1109")) {
                    gradeText.setText("九年级");
                } else if (gradeId.equals("1107") || gradeId.equals("1108") || gradeId.equals("1109")) {
                } else {
                    gradeId = "333333";
                    gradeText.setText("其他");
                }
            }
        }
        else {
            // With no default class the filter is "0", the same code as the 全部年级 entry in
            // fillGradeList.
            gradeId = "0";
            gradeText.setText("全部年级");
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reloads with the current filters; currentPage is not reset here, so the reload requests
        // whichever page was requested last.
        super.onNewIntent(intent);
        CWLog.d("lzh==>> ", "onNewIntent");
        loadData();
    }

    @Override
    protected void loadData() {
        // Both branches still load services and books afterwards; the else branch clears the
        // first-login flag stored under a key suffixed with the current user.
        if (jumpToService) {
            ActivityLauncher.startServices(R.string.go_back,
                    AddBookActivity.this, 2);
        } else {
            CWSys.setSharedBoolean("SHARE_KEY_IS_FIRST_LOGIN" + SharedPrefCache.getInstance().
                    getUserSuffix(true), false);
        }
        loadServers(false);//加载服务列表
        loadBooks(currentPage);
    }

    private void loadServers(final boolean showDialog) {
        // When offline, only a toast is shown and servers keeps its previous contents.
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        } else {
            showCricleProgress();
            EpaperApi.getServers(
                    EApplication.appId + "", new ServerErrorHandler(
                            this, getUserInfoBase().getUserId() + "") {
                        @Override
                        public void success(Object result) {
                            if (result != null) {
                                // Clearing and refilling replaces the contents of the same list
                                // object, so code holding the servers field sees the new entries.
                                servers.clear();
                                servers.addAll((List<Server>) result);
                                // several services: prepend an "all books" entry
                                if (servers.size() > 1) {
                                    Server allServer = new Server();
                                    allServer.setId(0);
                                    allServer.setName("全部书籍");
                                    allServer.setLogo(servers.get(0).getLogo());
                                    servers.add(0, allServer);
                                }
                                hideCricleProgress();
                                // showDialog is true only when onClick found no servers, so the
                                // dialog opens once data arrives; it is built on first use and
                                // reused after that.
                                if (showDialog) {
                                    if (serviceDialog == null) {
                                        serviceDialog = new ServiceChooseDialog(
                                                AddBookActivity.this, servers, serverItemClickListener);
                                    }
                                    serviceDialog.show();
                                }
                            }
                        }

                        // Both failure overloads hide the progress indicator before delegating to
                        // ServerErrorHandler's own handling.
                        @Override
                        public void failed(Object result) {
                            hideCricleProgress();
                            super.failed(result);
                        }

                        @Override
                        public void failed(int what, Object result) {
                            hideCricleProgress();
                            super.failed(what, result);
                        }

                    });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result reloads the first page before the request-code-specific handling
        // below.
        if (resultCode == RESULT_OK) {
            currentPage = 1;
            loadBooks(currentPage);
        }
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Under request code 1, only closeActivityFlag is taken from the result.
                EpaperInfo ep = (EpaperInfo) data.getSerializableExtra("INTENT_FLAG_OBJ");
                closeActivityFlag = data.getBooleanExtra("CLOSE_ADDBOOKACTIVITY", false);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                // Replaces service with the returned one only when the result is OK and carries
                // data.
                service = (Service) data.getSerializableExtra("INTENT_FLAG_OBJ");
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                Log.d(logTag, "####搜索书籍而来########");
                // A successful search result is passed on as RESULT_OK to the screen that started
                // this activity.
                AddBookActivity.this.setResult(RESULT_OK);
            }
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // When offline, stops the footer animation and returns without raising currentPage, so the
        // next pull asks for the same page.
        if (!NetworkUtils.isOnline()) {
            CWToast.makeText(this, getString(R.string.connect_disable), 1).setToastType(0).show();
            refreshView.onFooterRefreshComplete();
            return;
        }
        currentPage += 1;
        loadBooks(currentPage);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Restarting at page 1 makes a successful load clear the adapter, so the refresh replaces
        // the list rather than appending to it.
        currentPage = 1;
        loadBooks(currentPage);

    }

    /**
     * Dialog positions index straight into servers, so serverItemClickListener relies on the
     * dialog showing this same list in the same order.
     */
    private List<Server> servers = new ArrayList<Server>();
    private List<ChooseGradeBean> gradeList = new ArrayList<ChooseGradeBean>();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_service_choose) {
            // With no services loaded yet, the dialog is shown only after loadServers succeeds;
            // otherwise the dialog built on first use is shown again.
            if (servers.size() < 1) {
                loadServers(true);
            } else {
                if (serviceDialog == null) {
                    serviceDialog = new ServiceChooseDialog(this, servers,
                            serverItemClickListener);
                }
                serviceDialog.show();
            }

        } else if (id == R.id.ll_grade_choose) {
            // gradeList is filled only once, on the first tap, and the grade dialog is built once
            // over that list.
            if (gradeList.size() < 1) {
                fillGradeList();
            }
            if (gradeDialog == null) {
                gradeDialog = new GradeChooseDialog(this, gradeList,
                        gradeItemClickListener);
            }
            gradeDialog.show();
        } else if (id == R.id.ll_search) {
            ActivityNavigator.startSearchBook(
                    R.string.go_back,
                    this, 3);
        }
    }

    private AdapterView.OnItemClickListener gradeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The chosen entry's grade code becomes the filter and its title is shown; the list
            // then reloads from page 1.
            ChooseGradeBean grade = gradeList.get(position);
            gradeId = grade.grade;
            gradeText.setText(grade.title);
            currentPage = 1;
            loadBooks(currentPage);
            if (gradeDialog != null && gradeDialog.isShowing()) {
                gradeDialog.dismiss();
            }
        }
    };


    /**
     * Default "0" matches the id 0 given to the 全部书籍 entry in loadServers.
     */
    private String serverId = "0";

    private AdapterView.OnItemClickListener serverItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The id is turned into a string because getBookCasePage takes the server filter as a
            // string.
            String tempServerId = servers.get(position).getId() + "";
            serverId = tempServerId;
            serviceNameText.setText(servers.get(position).getName());
            currentPage = 1;
            loadBooks(currentPage);
            if (serviceDialog != null) {
                serviceDialog.dismiss();
            }
        }
    };

    /**
     * Sent as the grade filter to getBookCasePage; init overwrites this default with a value based
     * on the default class.
     */
    private String gradeId = "0";

    private void loadBooks(int page) {
        // Offline: only the header animation is stopped, then either the no-network view (before
        // any online load) or a toast.
        if (!NetworkUtils.isOnline()) {
            refreshView.onHeaderRefreshComplete();
            if (firstLoad) {
                showNoNetView();
            } else {
                toastInTop("网络不可用，请连接网络后重试!");
            }
        } else {
            firstLoad = false;
            // Requests one page of at most 30 books for the current grade and server filters, with
            // an empty string in the fourth argument.
            EpaperApi.getBookCasePage(
                    EApplication.appId + "", gradeId, serverId, "", page, 30, new RequestCallback() {
                        @Override
                        public void success(Object result) {
                            hideCricleProgress();
                            refreshView.onHeaderRefreshComplete();
                            refreshView.onFooterRefreshComplete();
                            if (result != null) {
                                BookCaseBean productList = (BookCaseBean) result;
                                // Clearing only for the first page lets later pages append to what
                                // is already listed.
                                if (page == firstPage) {
                                    bookAdapter.clearItems();
                                }
                                // An empty first page shows the empty view; an empty later page
                                // appends nothing and keeps the list visible.
                                if (productList.product.size() < 1 && page == firstPage) {
                                    showEmptyView();
                                } else {
                                    bookAdapter.addItems(productList.product);
                                    showListView();
                                }
                                // Example: after pages of 30 and 10 items the adapter holds 40; if
                                // pageCount is 40 the footer is set to state 5, otherwise to state
                                // 2.
                                if (bookAdapter.getCount() == productList.pageCount) {
                                    refreshView.setFooterState(5);
                                } else {
                                    refreshView.setFooterState(2);
                                }
                            }
                        }

                        @Override
                        public void failed(int what, Object result) {
                            // Either failure overload stops both refresh animations and swaps the
                            // whole list for the no-network view, whatever page was requested.
                            refreshView.onHeaderRefreshComplete();
                            refreshView.onFooterRefreshComplete();
                            hideCricleProgress();
                            showNoNetView();
                        }

                        @Override
                        public void failed(Object result) {
                            refreshView.onHeaderRefreshComplete();
                            refreshView.onFooterRefreshComplete();
                            hideCricleProgress();
                            showNoNetView();

                        }

                    });
        }

    }

    /**
     * Each of the three show methods makes exactly one of the empty, list and no-network views
     * visible and hides the other two.
     */
    private void showEmptyView() {
        noDataView.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    private void showListView() {
        noDataView.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
        noNetView.setVisibility(View.GONE);
    }

    private void showNoNetView() {
        noDataView.setVisibility(View.GONE);
        refreshView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
    }


    /**
     * Codes here match those in init, so a grade picked in the dialog and one derived from the
     * default class send the same filter strings; entries run from 全部年级 through nine down to one,
     * ending with 其他.
     */
    private void fillGradeList() {
        gradeList.add(new ChooseGradeBean("全部年级", "全", "0"));
        gradeList.add(new ChooseGradeBean("九年级", "9", "1109"));
        gradeList.add(new ChooseGradeBean("八年级", "8", "1108"));
        gradeList.add(new ChooseGradeBean("七年级", "7", "1107"));
        gradeList.add(new ChooseGradeBean("六年级", "6", "1106"));
        gradeList.add(new ChooseGradeBean("五年级", "5", "1105"));
        gradeList.add(new ChooseGradeBean("四年级", "4", "1104"));
        gradeList.add(new ChooseGradeBean("三年级", "3", "1103"));
        gradeList.add(new ChooseGradeBean("二年级", "2", "1102"));
        gradeList.add(new ChooseGradeBean("一年级", "1", "1101"));
        gradeList.add(new ChooseGradeBean("其他", "其", "333333"));

    }

}
