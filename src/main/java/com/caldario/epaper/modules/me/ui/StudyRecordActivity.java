/*
 * Shows two lists in one ListView: localRecords from MeDao.queryMyStudyRecord and onlineRecords
 * fetched page by page from getMyStudyRecord. RecordAdapter places all local entries first, with
 * the online ones after them. page, pageCount and loading together gate paging. loadData requests
 * the first page, and onScroll requests the next one whenever the last row becomes visible. Only
 * rows with status 101 open the wrong-question screen.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.me.adapter.HomeWorkAdapter;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 学习记录：先列出本机未提交成功的记录，再分页列出服务器上已提交的记录（滑到底部加载下一页）。
 * 点一条已提交的记录查看它的错题。
 */
public class StudyRecordActivity extends BaseActivity {

    private static final int PAGE_SIZE = 20;

    private ListView recordListView;
    private TextView emptyView;
    private List<Answer> localRecords = new ArrayList<Answer>();
    private List<Answer> onlineRecords = new ArrayList<Answer>();
    private RecordAdapter adapter = new RecordAdapter();
    /**
     * Counts the pages already loaded; the next request asks for page + 1.
     */
    private int page = 0;
    /**
     * Starts at 1 so the first request goes through before the server's count is known.
     */
    private int pageCount = 1;
    /**
     * Set while a request is out. onScroll fires repeatedly at the bottom, and this flag keeps
     * that to one request.
     */
    private boolean loading;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_study_record;
    }

    @Override
    protected void findViews() {
        recordListView = (ListView) findViewById(AppResources.IdRes.lv_study_record);
        emptyView = (TextView) findViewById(AppResources.IdRes.tv_study_record_empty);
    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.study_record);
        recordListView.setAdapter(adapter);
        recordListView.setEmptyView(emptyView);
    }

    @Override
    protected void initEvent() {
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Answer answer = (Answer) adapter.getItem(position);
                // Rows with any other status do nothing on click.
                if (answer.getSubmitStatus() == 101) {
                    ActivityLauncher.startWrongQuestions(StudyRecordActivity.this, AppResources.StringRes.go_back, answer);
                }
            }
        });
        recordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. For example, first 12 plus 8 visible against
                // 20 total gives 20 >= 20 and loads. An empty list never triggers it, so loadData
                // starts the first page instead.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // The local query and the first online page start together and fill separate lists, so
        // their order of arrival does not matter.
        MeDao.getInstance().queryMyStudyRecord(0, new RequestCallback() {
            @Override
            public void success(final Object result) {
                // The callback may arrive off the main thread, so the list is changed and the
                // adapter notified on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        localRecords.clear();
                        localRecords.addAll((List<Answer>) result);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            // Failures leave localRecords empty and show no message.
            @Override
            public void failed(int errorCode, Object error) {
            }

            @Override
            public void failed(Object error) {
            }
        });
        loadNextPage();
    }

    private void loadNextPage() {
        // If the first reply reports 3 pages, page becomes 1 and scrolling fetches pages 2 and 3.
        // At page 3, this check stops any further calls.
        if (loading || page >= pageCount) {
            return;
        }
        loading = true;
        showCricleProgress();
        MeDao.getInstance().getMyStudyRecord(EApplication.appId, 1, page + 1, PAGE_SIZE,
                new ServerErrorHandler(this, EApplication.getInstance().getUserInfoBase().getUserId() + "") {
                    @Override
                    public void success(Object result) {
                        loading = false;
                        hideCricleProgress();
                        BasePaging<Answer> paging = (BasePaging<Answer>) result;
                        // page advances even when paging is null. pageCount then stays as it was,
                        // so a null first reply ends paging.
                        page++;
                        if (paging != null) {
                            pageCount = paging.getPageCount();
                            if (paging.getPageList() != null) {
                                onlineRecords.addAll(paging.getPageList());
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(int errorCode, Object error) {
                        super.failed(errorCode, error);
                        // On failure page is unchanged, so the next scroll to the bottom retries
                        // the same page.
                        loading = false;
                        hideCricleProgress();
                        showToastError(errorCode, error);
                    }

                    @Override
                    public void failed(Object error) {
                        super.failed(error);
                        loading = false;
                        hideCricleProgress();
                        showToastError(AppResources.StringRes.request_failed);
                    }
                });
    }

    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return localRecords.size() + onlineRecords.size();
        }

        @Override
        public Object getItem(int position) {
            // With 2 local and 5 online rows, position 1 is local index 1 and position 3 is online
            // index 1.
            return position < localRecords.size() ? localRecords.get(position)
                    : onlineRecords.get(position - localRecords.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused, and every field is set again for each
            // position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(AppResources.LayoutRes.item_study_record, parent, false);
            }
            Answer answer = (Answer) getItem(position);
            ((TextView) convertView.findViewById(AppResources.IdRes.tv_record_name)).setText(answer.getResourceName());
            ((TextView) convertView.findViewById(AppResources.IdRes.tv_record_score))
                    .setText(getString(AppResources.StringRes.study_record_score, HomeWorkAdapter.formatScore(answer.getActualScore() + "")));
            ((TextView) convertView.findViewById(AppResources.IdRes.tv_record_status)).setText(
                    answer.getSubmitStatus() == 101 ? AppResources.StringRes.study_record_submitted
                            : AppResources.StringRes.study_record_not_submitted);
            return convertView;
        }
    }
}
