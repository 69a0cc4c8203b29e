/*
 * Lists the stored download records and lets a tap pause, resume or re-add each one. init
 * registers on the default event bus and queries DownloadDao on a background task. Back on the UI
 * thread it replaces the list, shows the empty view when there are no records, and attaches the
 * adapter. DownloadEvent handlers copy status and progress into the matching entry and refresh the
 * adapter. The bus registration lasts from init until onDestroy.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.epaper.adapter.DownloadFileAdapter;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class LoadingFileActivity extends BaseActivity {
    private ListView listView;
    private List<DownLoadInfo> downloadInfos;
    private LinearLayout emptyView;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_loading_files;
    }

    @Override
    protected void findViews() {
        listView = (ListView) findViewById(AppResources.IdRes.loading_files_lv);
        emptyView = (LinearLayout) findViewById(AppResources.IdRes.ll_empty);
        // The empty view stays hidden until the background query returns.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void initEvent() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header count is subtracted to turn the row position into an index in
                // downloadInfos.
                DownLoadInfo info = downloadInfos.get(position - listView.getHeaderViewsCount());

                // Statuses 1 and 2 pause the task, 4 resumes it, and 0 and 5 add it again. Any
                // other status does nothing.
                switch (info.getStatus()) {
                case 1:
                    DownloadManager.getInstance().pauseTask(info);
                    break;

                case 2:
                    DownloadManager.getInstance().pauseTask(info);
                    break;

                case 4:
                    DownloadManager.getInstance().resumeTask(info);
                    break;

                case 0:
                case 5:
                    // When storage is too small for the file's size, a dialog shows that size and
                    // no task is added.
                    if (DialogUtils.isStorageInsufficientForSize(info)) {
                        DialogUtils.showSdFullDialogWithMessage(LoadingFileActivity.this, info.getSize());
                        return;
                    }
                    DownloadManager.getInstance().addTask(info);
                    break;

                default:
                    break;
                }
            }
        });
    }

    @Override
    protected void init() {
        downloadInfos = new ArrayList<DownLoadInfo>();
        EventBusManager.getDefault().register(this);

        setTitleText(AppResources.StringRes.loading_flies);
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // The query runs off the UI thread. The list is replaced and the view is updated
                // back on the UI thread.
                final List<DownLoadInfo> result = DownloadDao.queryAll();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadInfos = result;
                        updateEmptyView();
                        adapter = new DownloadFileAdapter(LoadingFileActivity.this, downloadInfos,
                                false, 2);
                        listView.setAdapter(adapter);
                    }
                });
            }
        }, 10);

    }

    private DownloadFileAdapter adapter;

    /**
     * Matching uses DownLoadInfo equality. Before the query finishes, the list is still the empty
     * one from init, so contains is false and the still-null adapter is never touched.
     */
    public void onEventMainThread(DownloadEvent event) {
        DownLoadInfo info = event.getInfo();
        if (downloadInfos.contains(info)) {
            DownLoadInfo tempInfo = downloadInfos.get(downloadInfos.indexOf(info));
            tempInfo.setStatus(info.getStatus());
            tempInfo.setProgress(info.getProgress());
            adapter.notifyDataSetChanged();
        }
    }

    public void updateEmptyView() {
        // This only ever shows the empty view; nothing here hides it again.
        if (downloadInfos == null || downloadInfos.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.getDefault().unregister(this);
    }
}
