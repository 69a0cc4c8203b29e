/*
 * Shows a paged list of books or services for one of five page types taken from the intent,
 * optionally filtered by grade and subject. preCreate reads the page type and an optional
 * preselected subject. init turns the page type into a title, filter-bar visibility and the source
 * and list types used by the subject bar. Grade picks, subject picks and pull refreshes all call
 * requestPage, which sends a request of 10 items per page with the default class's school data.
 * The shared requestCallback then fills BookGridAdapter. The isRefreshing flag must be set before
 * each request, because the callback reads it to decide whether to replace or append.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.adapter.BookGridAdapter;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.widget.GradeSelectDialog;
import com.caldario.epaper.widget.ItemSubjectType;
import com.caldario.epaper.widget.ListDividerDecoration;
import com.caldario.epaper.widget.PullToRefreshView;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

import java.util.List;

/**
 * 全部商品、热门推荐、新书上架、精品书籍、优质服务等列表页
 */

public class AllServiceOrBookActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
    public RecyclerView recyclerView;

    private ItemSubjectType subjectTypeView;
    private TextView gradeText;
    private LinearLayout conditionLayout;
    private RelativeLayout emptyLayout;
    private TextView noDataTips;
    private PullToRefreshView refreshView;
    private BookGridAdapter listAdapter;
    private Subject subject;
    /**
     * Current filters, sent with every request; subjectId 0 is used after a grade change and when
     * no subject was passed in.
     */
    private int gradeId;
    private int subjectId;
    private int pageType = 0; // INTENT_FLAG_TYPE：0 全部商品，2 热门推荐，3 新书上架，4 精品书籍，5 优质服务
    /**
     * Both are set in init from pageType and are passed only to the subject bar, never to the list
     * request.
     */
    private int sourceType;
    private int listType;

    @Override
    protected void preCreate() {
        super.preCreate();
        Intent intent = getIntent();
        if(intent != null){
            // pageType falls back to 0 when the extra is missing; a value other than 0 or 2–5
            // matches no case in init or requestPage, so no request is sent.
            pageType = intent.getIntExtra("INTENT_FLAG_TYPE", 0);
            // The optional subject is preselected in the subject bar, and its id becomes the first
            // subject filter.
            subject = (Subject)intent.getSerializableExtra("INTENT_FLAG_OBJ");
        }
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_all_service_orbook;
    }

    @Override
    protected void findViews() {
        recyclerView = (RecyclerView) findViewById(AppResources.IdRes.swipe_target);
        refreshView = (PullToRefreshView) findViewById(AppResources.IdRes.ptr_service_or_book);
        subjectTypeView = (ItemSubjectType) findViewById(AppResources.IdRes.item_subject_type);
        gradeText = (TextView)findViewById(AppResources.IdRes.btn_grade_condition);
        conditionLayout = (LinearLayout)findViewById(AppResources.IdRes.ll_grade_subject_condition);
        emptyLayout = (RelativeLayout)findViewById(AppResources.IdRes.rel_search_empty);
        noDataTips = (TextView)findViewById(AppResources.IdRes.tx_no_data_tips);
    }

    @Override
    protected void initEvent() {
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        findViewById(AppResources.IdRes.btn_select_grade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradeSelectDialog dialog = new GradeSelectDialog(AllServiceOrBookActivity.this, new GradeSelectDialog.GradeSelectListener() {
                    @Override
                    public void onGradeSelected(int code, String name) {
                        // A new grade restarts the list: subject filter back to 0, page 1, count
                        // cleared, and isRefreshing true so the callback replaces the list instead
                        // of appending.
                        gradeText.setText(name);
                        gradeId = code;
                        subjectId = 0;
                        pageNo = 1;
                        totalCount = 0;
                        isRefreshing = true;
                        Clazz clazz = EApplication.getInstance().getDefaultClazz();
                        String schoolLabel = "0";
                        int schoolId = 0;
                        if (clazz != null) {
                            schoolLabel = clazz.getSchoolArea();
                            schoolId = clazz.getSchoolID();
                        }
                        // Reloads the subject bar for the new grade with no preselected subject;
                        // without a default class the school values stay "0" and 0.
                        subjectTypeView.refreshSubjects(gradeId, null, sourceType, schoolLabel, schoolId, listType);
                        requestPage(pageNo, gradeId, subjectId);
                    }
                });
                dialog.show();
            }
        });
        subjectTypeView.setOnSubjectSelectListener(new ItemSubjectType.OnSubjectSelectListener() {
            @Override
            public void onSubjectSelected(int index, Subject obj) {
                // Restarts at page 1 with the picked subject; totalCount is left as is and is
                // overwritten by the next successful response that carries paging data.
                pageNo = 1;
                subjectId = obj.getSubjectId();
                isRefreshing = true;
                requestPage(pageNo, gradeId, subjectId);
            }
        });
    }

    @Override
    protected void loadData() {
        // The first request uses page 1 and the grade and subject ids set in init.
        requestPage(pageNo, gradeId, subjectId);
    }

    @Override
    protected void init() {
        // The filter bar is hidden only for types 2 and 3; type 5 also changes the empty-list
        // message.
        switch (pageType){
            case 0:
                setTitleText("全部商品");
                conditionLayout.setVisibility(View.VISIBLE);
                sourceType = 2;
                listType = 0;
                break;
            case 2:
                setTitleText("热门推荐");
                conditionLayout.setVisibility(View.GONE);
                sourceType = 2;
                listType = 2;
                break;
            case 3:
                setTitleText("新书上架");
                conditionLayout.setVisibility(View.GONE);
                sourceType = 2;
                listType = 3;
                break;
            case 4:
                setTitleText("精品书籍");
                conditionLayout.setVisibility(View.VISIBLE);
                sourceType = 1;
                listType = 4;
                break;
            case 5:
                setTitleText("优质服务");
                conditionLayout.setVisibility(View.VISIBLE);
                noDataTips.setText("该地区暂时没有相关服务哦");
                sourceType = 0;
                listType = 5;
                break;
        }
        // The grade filter starts from the app's current grade, so the first list is already
        // filtered by it.
        gradeText.setText(EApplication.getInstance().getGrade().getGradeName());
        gradeId = EApplication.getInstance().getGrade().getGradeId();
        if (subject != null) {
            subjectId = subject.getSubjectId();
        }
        Clazz clazz = EApplication.getInstance().getDefaultClazz();
        String schoolLabel = "0";
        int schoolId = 0;
        if (clazz != null) {
            schoolLabel = clazz.getSchoolArea();
            schoolId = clazz.getSchoolID();
        }
        subjectTypeView.refreshSubjects(gradeId, subject, sourceType, schoolLabel,schoolId, listType);

        listAdapter = new BookGridAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(listAdapter);
        refreshView.setOnHeaderRefreshListener(this);
        refreshView.setOnFooterRefreshListener(this);
        recyclerView.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.HORIZONTAL, 1, getResources().getColor(AppResources.ColorRes.light_gray15)));
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // pageNo is not reset here; success already moved it past the last loaded page, so this
        // fetches the next page and appends it.
        isRefreshing = false;
        requestPage(pageNo, gradeId, subjectId);
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A pull from the top reloads from page 1 and replaces the whole list.
        isRefreshing = true;
        pageNo = 1;
        requestPage(pageNo, gradeId, subjectId);
    }

    private void requestPage(int pageNo, int gradeId, int subjectId) {
        // When offline, both refresh indicators are stopped and the empty layout is shown, whether
        // this was a refresh or a load-more.
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
            refreshView.onHeaderRefreshComplete();
            refreshView.onFooterRefreshComplete();
            showEmpty();
            return;
        }
        showCricleProgress();
        Clazz clazz = EApplication.getInstance().getDefaultClazz();
        String schoolLabel = "0";
        int schoolId = 0;
        if (clazz != null) {
            schoolLabel = clazz.getSchoolArea();
            schoolId = clazz.getSchoolID();
        }
        // Page size is 10 for every type; type 0 uses a different call with a fixed 2 and a null
        // string, while types 2–5 pass the page type itself as an argument.
        switch (pageType) {
            case 0:
                AnswerManager.getInstance().submitBySevenIntsAndTwoStrings(EApplication.appId, pageNo, 10, schoolId, gradeId, subjectId, 2, schoolLabel, null, requestCallback);
                break;
            case 2:
                AnswerManager.getInstance().submitBySevenIntsAndString(EApplication.appId, 2, pageNo, 10, schoolId, gradeId, subjectId, schoolLabel, requestCallback);
                break;
            case 3:
                AnswerManager.getInstance().submitBySevenIntsAndString(EApplication.appId, 3, pageNo, 10, schoolId, gradeId, subjectId, schoolLabel, requestCallback);
                break;
            case 4:
                AnswerManager.getInstance().submitBySevenIntsAndString(EApplication.appId, 4, pageNo, 10, schoolId, gradeId, subjectId, schoolLabel, requestCallback);
                break;
            case 5:
                AnswerManager.getInstance().submitBySevenIntsAndString(EApplication.appId, 5, pageNo, 10, schoolId, gradeId, subjectId, schoolLabel, requestCallback);
                break;

        }
    }

    /**
     * true means the next response replaces the adapter data, false means it is appended; it
     * starts true for the first load.
     */
    protected boolean isRefreshing = true;
    /**
     * The next page to request; it advances only after a non-empty page arrives.
     */
    private int pageNo = 1;
    /**
     * The total item count reported by the server, compared with the adapter size to decide the
     * footer state.
     */
    private int totalCount = 0;
    /**
     * Decides whether success shows the list or the empty layout.
     */
    protected boolean noMoreData = false;
    /**
     * One callback serves every request, so all results go through the shared fields above.
     */
    ServerErrorHandler requestCallback = new ServerErrorHandler(this) {

        @Override
        public void failed(int error, Object obj) {
            super.failed(error, obj);
            refreshView.onHeaderRefreshComplete();
            refreshView.onFooterRefreshComplete();
            // For error codes 10004, 27 and 17, no toast is shown and the view is not switched;
            // the indicators are still stopped and the spinner hidden.
            if (error != 10004 && error != 27 && error != 17) {
                ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.connect_server_error);
                // A failed refresh shows the empty layout, while a failed load-more keeps the list
                // that is already loaded.
                if (isRefreshing) {
                    showEmpty();
                } else {
                    showList();
                }
            }
            hideCricleProgress();
        }

        @Override
        public void failed(Object obj) {
            super.failed(obj);
            hideCricleProgress();
            refreshView.onHeaderRefreshComplete();
            refreshView.onFooterRefreshComplete();
            ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.connect_server_error);
            if (isRefreshing) {
                showEmpty();
            } else {
                showList();
            }
        }

        @Override
        public void success(Object obj) {

            // A null response counts as an empty page and leaves totalCount unchanged.
            BasePaging basePaging = (BasePaging) obj;
            List list = null;
            if (basePaging != null) {
                list = basePaging.getPageList();
                totalCount = basePaging.getTotalCount();
            }
            refreshView.onHeaderRefreshComplete();
            refreshView.onFooterRefreshComplete();
            // On refresh, the adapter gets the new page even when it is empty or null; a non-empty
            // page advances pageNo, so after 10 items on page 1 the next footer refresh asks for
            // page 2.
            if (isRefreshing) {
                if (list != null && list.size() > 0) {
                    noMoreData = false;
                    pageNo++;
                } else {
                    noMoreData = true;
                }
                listAdapter.setData(list);
            } else {
                // On load-more, only a non-empty page is appended and advances pageNo; an empty
                // one just sets footer state 5, and noMoreData is not changed.
                if (list != null && list.size() > 0) {
                    noMoreData = false;
                    listAdapter.addData(list);
                    pageNo++;
                } else {
                    refreshView.setFooterState(5);
                }
            }
            // Footer state 5 is set when the adapter holds totalCount items or a load-more
            // returned nothing, and 2 otherwise; with a total of 23, after pages of 10, 10 and 3
            // the size is 23, so it becomes 5.
            if(totalCount == listAdapter.getData().size() || (!isRefreshing && (list == null || list.isEmpty()))){
                refreshView.setFooterState(5);
            }else{
                refreshView.setFooterState(2);
            }
            // Only an empty first page leads here, because the load-more path never sets
            // noMoreData to true.
            if(!noMoreData){
                showList();
            } else {
                showEmpty();
            }
            hideCricleProgress();
        }
    };

    public void showList() {
        emptyLayout.setVisibility(View.GONE);
        refreshView.setVisibility(View.VISIBLE);
    }

    public void showEmpty() {
        emptyLayout.setVisibility(View.VISIBLE);
        refreshView.setVisibility(View.GONE);
    }

}
