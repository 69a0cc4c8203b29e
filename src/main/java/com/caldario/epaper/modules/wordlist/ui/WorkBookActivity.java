/*
 * Shows the user's word workbook as a paged two-column grid, filtered by a score range chosen
 * through ScoreRangeDialog, and lets the user pick words to practise. The initial load, retry,
 * restart, range changes and pull gestures all go through fetchWorkBook with currentPage. Its
 * success callback either replaces or appends the adapter's items and then stores them in
 * wordList. Selection is held both in each bean's selected flag and in selectedBeans. Select mode
 * is entered through the practice button and left through the title bar's right button, and the
 * button's text decides which of the two actions a click performs.
 */
package com.caldario.epaper.modules.wordlist.ui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.wordlist.adapter.WordListAdapter;
import com.caldario.epaper.modules.wordlist.net.WordBookService;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.epaper.modules.wordlist.bean.WorkBookBean;
import com.caldario.epaper.modules.wordlist.widget.ItemSpacingDecoration;
import com.caldario.epaper.modules.wordlist.navigation.WordListNavigator;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DensityUtil;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 练习本
 */
public class WorkBookActivity extends BaseActivity implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    private LinearLayout noDataLayout, noNetLayout;
    private Button retryButton;
    private LinearLayout haveDataLayout;
    private TextView checkedNumText;
    private TextView tipsText;
    private TextView checkRangeText;
    private Button practiceButton;
    private RecyclerView wordRecyclerView;
    private PullToRefreshView refreshView;
    private WordListAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Set from adapter.getItems() after each successful fetch that reaches the end of success;
     * null before that, which deselectAll checks for.
     */
    private ArrayList<PageListBean> wordList;
    private ScoreRangeDialog scoreRangeDialog;
    /**
     * Set only by reloadPages: true for a header pull and false for a footer pull. It keeps that
     * value through later fetches started from retry, restart or a range change, where it still
     * picks the finishRefresh branch and, in success, replace versus append.
     */
    private boolean refreshing;
    private String title = "练习册";
    private int columnCount = 2;
    private int itemSpacing = 5;
    // 进入选择模式后默认选中的单词个数
    private int autoSelectCount = 6;
    private int firstPage = 1;
    /**
     * Holds the next page to request. Success sets it to the returned page plus one, and every
     * reload resets it to firstPage.
     */
    private int currentPage = firstPage;
    private int pageSize = 20;
    /**
     * Sent to the server as "low,high"; only the range dialog callback rewrites it.
     */
    private String scoreRange = "0,100";
    /**
     * Keeps the beans in the order they were picked. onWordCheck caps it at maxSelectCount, and
     * startPractice passes it on.
     */
    private LinkedList<PageListBean> selectedBeans = new LinkedList<>();
    private int pageCount = 1;
    private int unusedCount = 0;
    private int maxSelectCount = 50;
    /**
     * Nothing shown here changes it, so entering select mode scrolls the grid back to the first
     * item.
     */
    private int scrollPosition = 0;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_workbook;
    }

    @Override
    protected void findViews() {
        noDataLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_no_data);
        noNetLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_no_net);
        retryButton = (Button) findViewById(AppResources.IdRes.tv_retry);
        haveDataLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_have_data);
        checkedNumText = (TextView) findViewById(AppResources.IdRes.tv_checked_num);
        tipsText = (TextView) findViewById(AppResources.IdRes.tv_tips);
        checkRangeText = (TextView) findViewById(AppResources.IdRes.tv_check_range);
        practiceButton = (Button) findViewById(AppResources.IdRes.tv_practice);
        wordRecyclerView = (RecyclerView) findViewById(AppResources.IdRes.rv_word);
        refreshView = (PullToRefreshView) findViewById(AppResources.IdRes.refresh_workbook);
    }

    /**
     * Used on the first request so that neither the empty layout nor the data layout shows while
     * the spinner runs.
     */
    private void hideContentViews() {
        noDataLayout.setVisibility(View.GONE);
        haveDataLayout.setVisibility(View.GONE);
    }

    /**
     * 有无数据
     */
    private void setDataVisible(boolean hasData) {
        if (hasData) {
            noDataLayout.setVisibility(View.GONE);
            haveDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            haveDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 有无网络
     */
    private void setNetworkState(boolean isOnline) {
        // The online branch makes both content layouts visible; callers follow it with
        // setDataVisible or a fetch to choose one of them.
        if (isOnline) {
            noNetLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            haveDataLayout.setVisibility(View.VISIBLE);
        } else {
            noNetLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            haveDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The prefix "已选择" is three characters, so the number starts at index 3 and the span covers as
     * many characters as it has digits. For example, num 12 gives "已选择12个单词" and colours indices 3
     * to 5, which is "12".
     */
    private void showCheckedCount(TextView numText, int num) {
        numText.setText("已选择" + num + "个单词");
        SpannableStringBuilder builder = new SpannableStringBuilder(numText.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.color_light_green));
        if (num < 10)
            builder.setSpan(colorSpan, 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        else if (num < 100) {
            builder.setSpan(colorSpan, 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (num < 1000) {
            builder.setSpan(colorSpan, 3, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(colorSpan, 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        numText.setText(builder);
    }

    @Override
    protected void initEvent() {
        checkRangeText.setOnClickListener(this);
        practiceButton.setOnClickListener(this);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        // 初始化适配器和布局管理器
        adapter = new WordListAdapter(this);
        layoutManager = new GridLayoutManager(this, columnCount);
        layoutManager.setSmoothScrollbarEnabled(true);
        wordRecyclerView.setLayoutManager(layoutManager);
        wordRecyclerView.addItemDecoration(new ItemSpacingDecoration(DensityUtil.dipToPx(this, itemSpacing)));
        wordRecyclerView.setAdapter(adapter);
        // 设置监听
        adapter.setItemListener(new WordListAdapter.WordItemListener() {
            @Override
            public void onWordClick(WordListAdapter.WordViewHolder holder, PageListBean wordBean, int position) {
                // Once a page has loaded, currentPage already points at the next page, so the last
                // page actually loaded is passed instead. For example, after page 1 loads
                // currentPage is 2 and 1 is sent; before any success it stays 1.
                WordListNavigator.openWordDetail(AppResources.StringRes.go_back, WorkBookActivity.this, adapter.getItems(), position, scoreRange,
                        currentPage > 1 ? currentPage - 1 : currentPage);
            }

            @Override
            public void onWordCheck(WordListAdapter.WordViewHolder holder, PageListBean wordBean, int position) {
                // Toggles the word. If adding it would go past maxSelectCount (50), a toast is
                // shown and the method returns before the flag changes, so the list and the flag
                // stay in step.
                if (wordBean.getSelected()) {
                    selectedBeans.remove(wordBean);
                } else {
                    if (selectedBeans.size() >= maxSelectCount) {
                        ToastUtil.INSTANCE.toastInCenter(WorkBookActivity.this, getResources().getString(AppResources.StringRes.word_check_num_limit_toast), 0);
                        return;
                    }
                    selectedBeans.add(wordBean);
                }
                wordBean.setSelected(wordBean.getSelected() ? false : true);
                adapter.notifyItemChanged(position, "checkview");
                showCheckedCount(checkedNumText, selectedBeans.size());
                // The button turns grey only when nothing is selected while in select mode.
                if (selectedBeans.size() <= 0 && adapter.isSelectMode()) {
                    practiceButton.setBackgroundResource(AppResources.ColorRes.color_AAB2AE);
                } else {
                    practiceButton.setBackgroundResource(AppResources.ColorRes.color_light_green);
                }
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A successful retry starts again from page 1 and replaces the list; when offline
                // it keeps the no-network layout.
                if (NetworkUtils.isOnline()) {
                    setNetworkState(true);
                    currentPage = firstPage;
                    fetchWorkBook(scoreRange, currentPage, true, false);
                } else {
                    setNetworkState(false);
                    ToastUtil.INSTANCE.toastInCenter(WorkBookActivity.this, getResources().getString(AppResources.StringRes.connect_disable5), Toast.LENGTH_LONG);
                }
            }
        });
    }

    @Override
    protected void init() {
        setTitleText(title);
    }

    @Override
    protected void loadData() {
        // Passing true as first request hides both content layouts while loading and suppresses
        // the offline toast.
        fetchWorkBook(scoreRange, currentPage, true, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Leaving select mode first clears every flag and selectedBeans. Page 1 is then reloaded
        // with the current range, replacing the list.
        exitSelectMode();
        currentPage = firstPage;
        fetchWorkBook(scoreRange, currentPage, true, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.IdRes.tv_check_range) {
            showScoreRangeDialog();
        } else if (id == AppResources.IdRes.tv_practice) {
            // exitSelectMode sets this text and enterSelectMode replaces it with "开始练习", so the
            // label tells which mode the screen is in.
            if (practiceButton.getText().equals("去练习")) {
                enterSelectMode();
            } else {
                startPractice();
            }
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        reloadPages(true);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        reloadPages(false);
    }

    /**
     * 刷新加载终止
     */
    private void finishRefresh(boolean until) {
        if (until) {
            refreshView.onHeaderRefreshComplete();
        } else {
            refreshView.onFooterRefreshComplete();
        }
    }

    /**
     * 翻页、刷新
     */
    private void reloadPages(boolean isRefresh) {
        // Header pulls pass true, which restarts from firstPage so the response replaces the list.
        // Footer pulls pass false and append the page at currentPage. The flag also picks the
        // finishRefresh branch when offline or on failure.
        this.refreshing = isRefresh;
        if (refreshing) {
            /**刷新新数据，初始化第一页*/
            currentPage = firstPage;
        }
        fetchWorkBook(scoreRange, currentPage, false, false);
    }

    /**
     * 网络请求查询练习册
     *
     * @param scoreRange  分数区间
     * @param curPage     当前页
     * @param update      是否更新
     * @param fistRequest 是否第一次请求
     */
    private void fetchWorkBook(String scoreRange, int curPage, final boolean update, final boolean fistRequest) {
        // When offline, the pull indicator is stopped and the no-network layout is shown. The
        // toast appears only for requests that are not the first load.
        if (!NetworkUtils.isOnline()) {
            finishRefresh(refreshing);//无网络时终止加载
            setNetworkState(false);
            if (!fistRequest)
                ToastUtil.INSTANCE.toastInCenter(getBaseApplication(), getResources().getString(AppResources.StringRes.connect_disable5), Toast.LENGTH_LONG);
        } else {
            setNetworkState(true);
            setDataVisible(true);
            // Runs after setDataVisible(true), so on the first request both content layouts end up
            // hidden until success chooses one.
            if (fistRequest)
                hideContentViews();
            showCricleProgress(null);
            System.nanoTime();
            WordBookService.getInstance().fetchWordBooks(EApplication.appId, getUserInfoBase().getUserId(), curPage, pageSize, scoreRange, new ServerErrorHandler(WorkBookActivity.this) {
                @Override
                public void failed(Object errorData) {
                    System.nanoTime();
                    super.failed(errorData);
                    CWLog.d(WorkBookActivity.this.TAG, "请求失败 curPage" + currentPage + "：" + errorData);
                    finishRefresh(refreshing);//加载失败时终止加载

                    // A further page that fails leaves the pages shown; a reload had reset currentPage.
                    setDataVisible(!refreshing && !update);
                    hideCricleProgress();
                }

                @Override
                public void failed(int errorCode, Object errorData) {
                    System.nanoTime();
                    super.failed(errorCode, errorData);
                    CWLog.d(WorkBookActivity.this.TAG, "请求失败 curPage" + currentPage + "：" + errorData);
                    finishRefresh(refreshing);//加载失败时终止加载

                    // A failed header pull or replace request shows the no-data layout; a failed
                    // footer pull leaves the data shown.
                    setDataVisible(!refreshing && !update);
                    hideCricleProgress();
                }

                @Override
                public void success(Object obj) {
                    System.nanoTime();
                    hideCricleProgress();
                    finishRefresh(refreshing);
                    WorkBookBean workBookBean = (WorkBookBean) obj;
                    pageCount = workBookBean.getPageCount();
                    // For example, if the server answers with page 3, the next footer pull asks
                    // for page 4.
                    currentPage = workBookBean.getPage() + 1;
                    CWLog.d(WorkBookActivity.this.TAG, "请求成功 curPage" + currentPage + "：" + obj);
                    ArrayList<PageListBean> pageListBeen = (ArrayList) workBookBean.getPageList();
                    // A replace drops the old beans, so the selection is cleared with them and the
                    // footer state is reset.
                    if (refreshing || update) {
                        adapter.setItems(pageListBeen);
                        clearSelection();
                        refreshView.setFooterState(2);
                    } else {
                        // An empty appended page updates only the footer state and returns early,
                        // leaving wordList and the layouts as they were.
                        if (pageListBeen != null && pageListBeen.size() <= 0) {
                            refreshView.setFooterState(5);
                            return;
                        }
                        adapter.addItems(pageListBeen);
                    }
                    wordList = adapter.getItems();
                    // An empty or null list shows the no-data layout even if the request
                    // succeeded.
                    if (wordList != null && wordList.size() > 0) {
                        setDataVisible(true);
                    } else {
                        setDataVisible(false);
                    }
                }
            });
        }
    }

    /**
     * 清除选中的单词
     */
    private void clearSelection() {
        selectedBeans.clear();
        showCheckedCount(checkedNumText, selectedBeans.size());
        // Uses the same colour rule as onWordCheck, so after a replace in select mode the button
        // shows grey.
        if (selectedBeans.size() <= 0 && adapter.isSelectMode()) {
            practiceButton.setBackgroundResource(AppResources.ColorRes.color_AAB2AE);
        } else {
            practiceButton.setBackgroundResource(AppResources.ColorRes.color_light_green);
        }
    }

    /**
     * 开始练习
     */
    private void startPractice() {
        // In debug mode a login prompt is shown instead and nothing is opened.
        if (AppConfig.isDebugMode) {
            LoginPromptHelper helper = new LoginPromptHelper(this);
            helper.showDialog();
            return;
        }
        // With nothing selected a click does nothing; with a selection it also needs the network
        // to open practice.
        if (selectedBeans.size() > 0) {
            if (!NetworkUtils.isOnline()) {
                ToastUtil.INSTANCE.toastInCenter(WorkBookActivity.this, getResources().getString(AppResources.StringRes.connect_disable5), Toast.LENGTH_LONG);
                return;
            }
            WordListNavigator.openPractice(AppResources.StringRes.go_back, this, selectedBeans, 100);
        }
    }

    /**
     * 退出选择模式
     */
    private void exitSelectMode() {
        adapter.setSelectMode(false);
        deselectAll();
        title = "练习册";
        setTitleText(title);
        showBackBar();
        hideRightBtn();

        checkedNumText.setVisibility(View.GONE);
        tipsText.setVisibility(View.VISIBLE);
        checkRangeText.setVisibility(View.VISIBLE);
        practiceButton.setText("去练习");
    }

    /**
     * 进入选择模式
     */
    private void enterSelectMode() {
        // With an empty grid the click leaves the screen in browse mode.
        if (adapter.getItems().size() > 0) {
            adapter.setSelectMode(true);
            selectDefaultItems();
            title = "选择单词";
            setTitleText(title);
            hideBackBar();
            setRightBtnEnable(true);
            setRightBtnText("取消", AppResources.ColorRes.item_nomal);
            setRightBtnListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View v) {
                    exitSelectMode();
                }
            });
            checkedNumText.setVisibility(View.VISIBLE);
            showCheckedCount(checkedNumText, selectedBeans.size());
            tipsText.setVisibility(View.GONE);
            checkRangeText.setVisibility(View.GONE);
            practiceButton.setText("开始练习");

            wordRecyclerView.smoothScrollToPosition(scrollPosition);
        }
    }

    /**
     * 默认选择指定个数的单词
     */
    private void selectDefaultItems() {
        // Selects the first min(autoSelectCount, size) words. For example, a list of 4 words gets
        // all 4 selected, and a list of 20 gets the first 6. It relies on wordList having been set
        // by a successful fetch.
        int defaultSelectCount = autoSelectCount;
        if (wordList.size() < autoSelectCount)
            defaultSelectCount = wordList.size();
        for (int i = 0; i < defaultSelectCount; i++) {
            wordList.get(i).setSelected(true);
            selectedBeans.add(wordList.get(i));
            System.out.println("选中单词：" + i + wordList.get(i).getContent());
        }
    }

    /**
     * 取消所有选中的单词
     */
    private void deselectAll() {
        // Null before the first successful fetch; selectedBeans is cleared either way.
        if (wordList != null) {
            for (int i = 0; i < wordList.size(); i++) {
                wordList.get(i).setSelected(false);
            }
        }
        selectedBeans.clear();
    }

    /**
     * 显示选择范围对话框
     */
    private void showScoreRangeDialog() {
        // One dialog is reused, and each time it is shown its listener is replaced with a new one
        // over the current fields.
        if (scoreRangeDialog == null) {
            scoreRangeDialog = new ScoreRangeDialog();
        }
        scoreRangeDialog.show(getSupportFragmentManager(), " ");
        scoreRangeDialog.setListener(new ScoreRangeDialog.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(int rangeColumn) {
                String rangeDesc = "全部";
                // Maps the dialog's row index to a label and a server range; an index outside 0 to
                // 4 falls back to the full range, the same as index 0.
                switch (rangeColumn) {
                    case 0:
                        rangeDesc = "全部";
                        scoreRange = "0,100";
                        break;
                    case 1:
                        rangeDesc = "低于80分";
                        scoreRange = "0,80";
                        break;
                    case 2:
                        rangeDesc = "低于60分";
                        scoreRange = "0,60";
                        break;
                    case 3:
                        rangeDesc = "高于80分";
                        scoreRange = "80,100";
                        break;
                    case 4:
                        rangeDesc = "高于60分";
                        scoreRange = "60,100";
                        break;
                    default:
                        rangeDesc = "全部";
                        scoreRange = "0,100";
                        break;
                }
                checkRangeText.setText(rangeDesc);
                // After closing, page 1 is fetched with the new range and replaces the list, which
                // also clears any selection.
                scoreRangeDialog.dismiss();
                currentPage = firstPage;
                fetchWorkBook(scoreRange, currentPage, true, false);
            }
        });
    }
}
