/*
 * Shows a list of downloaded papers passed in through the intent and lets the user select and
 * delete them in an edit mode. The right title-bar button turns edit mode on and off. It also
 * shows or hides the delete bar and tells the adapter which mode is active. toggleItemCheck,
 * checkAll and delete are public entry points that keep each item's check flag in step with the
 * selectedInfos list. delete removes the selected items from the shown list and then hands a copy
 * of them to DownloadManager to delete their packages. While the activity is alive it stays
 * registered on the event bus, so finished downloads are added to the list.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.modules.me.adapter.DownloadListAdapter;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.listview.SlideListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线试卷
 */
public class OfflineCatalogActivity extends BaseActivity {

    /**
     * Backs the adapter: init replaces it with the intent's list and gives that same object to the
     * adapter, so each change here followed by notifyDataSetChanged refreshes the screen.
     */
    private List<DownLoadInfo> downloadInfos;
    /**
     * Created on the first updateSelection call and null until then, which is why clearSelection
     * and delete check it; holds each checked item at most once.
     */
    private List<DownLoadInfo> selectedInfos;
    private SlideListView listView;
    private DownloadListAdapter adapter;

    /**
     * Falls back to -1 when the intent has no service id.
     */
    private int serviceId;
    private boolean editMode;
    /**
     * Flipped by each checkAll call and reset when edit mode is left, so the next checkAll after
     * re-entering selects everything.
     */
    private boolean allChecked;

    private View deleteLayout;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_offline_files;
    }

    @Override
    protected void findViews() {
        listView = (SlideListView) findViewById(AppResources.IdRes.offline_files_lv);
        deleteLayout = findViewById(AppResources.IdRes.offline_files_del_ll);
    }

    @Override
    protected void initEvent() {
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                editMode = !editMode;
                if (editMode) {
                    setRightBtnText(AppResources.StringRes.cancel);
                    deleteLayout.setVisibility(View.VISIBLE);
                } else {
                    setRightBtnText(AppResources.StringRes.compile);
                    deleteLayout.setVisibility(View.GONE);
                    // Leaving edit mode unchecks and forgets every selected item, so no stale
                    // checks appear the next time edit mode opens.
                    clearSelection();
                    allChecked = false;
                }
                adapter.setEditMode(editMode);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void init() {
        downloadInfos = new ArrayList<DownLoadInfo>();

        // Paired with the unregister in onDestroy.
        EventBusManager.getDefault().register(this);
        setTitleText(getIntent().getStringExtra("INTENT_FLAG_STR"));
        // Replaces the empty list above; if the extra is missing this becomes null, no adapter is
        // created and the right button gets no text.
        downloadInfos = (ArrayList<DownLoadInfo>) getIntent().getSerializableExtra("INTENT_FLAG_OBJ_LIST");
        serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
        if (downloadInfos != null) {
            adapter = new DownloadListAdapter(this, downloadInfos, listView);
            listView.setAdapter(adapter);
            setRightBtnText(AppResources.StringRes.compile);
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

    /**
     * Does nothing outside edit mode. Inside it, the item's flag is inverted and the new state
     * passed on: an unchecked item becomes checked with isChecked true and is added to the
     * selection.
     */
    public void toggleItemCheck(int position) {
        DownLoadInfo downloadInfo = downloadInfos.get(position);
        if (editMode) {
            boolean isChecked = false;
            if (downloadInfo.isCheck()) {
                downloadInfo.setIsCheck(false);
            } else {
                downloadInfo.setIsCheck(true);
                isChecked = true;
            }
            updateSelection(downloadInfo, isChecked);
        }
    }

    private void updateSelection(final DownLoadInfo downloadInfo, boolean isChecked) {
        if (selectedInfos == null) {
            selectedInfos = new ArrayList<DownLoadInfo>();
        }

        if (isChecked) {
            // The contains check stops setAllItemsChecked from adding an item a second time when
            // it was already selected.
            if (!selectedInfos.contains(downloadInfo)) {
                selectedInfos.add(downloadInfo);
            }
        } else {
            selectedInfos.remove(downloadInfo);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the adapter once per item through updateSelection, so n items cause n refreshes,
     * plus one more from checkAll.
     */
    public void setAllItemsChecked(boolean isChecked) {
        for (int i = 0; i < downloadInfos.size(); i++) {
            downloadInfos.get(i).setIsCheck(isChecked);
            updateSelection(downloadInfos.get(i), isChecked);
        }
    }

    public void clearSelection() {
        if (selectedInfos != null) {
            for (DownLoadInfo info : selectedInfos) {
                if (info != null) {
                    info.setIsCheck(false);
                }
            }
            selectedInfos.clear();
        }
    }

    public void onEventMainThread(DownloadEvent event) {
        DownLoadInfo info = event.getDownloadInfo();
        // status 3: download finished
        if (info.getStatus() == 3) {
            // Download events with any other status are ignored.
            downloadInfos.add(info);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 全选
     */
    public void checkAll(View view) {
        allChecked = !allChecked;
        setAllItemsChecked(allChecked);
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除
     */
    public void delete(View view) {
        // With nothing selected the call does nothing.
        if (selectedInfos != null && !selectedInfos.isEmpty()) {
            if (downloadInfos != null) {
                downloadInfos.removeAll(selectedInfos);
            }

            // Emptying the list hides the controls and finishes the screen, but the steps below
            // still run, so the packages are deleted anyway.
            if (downloadInfos.isEmpty()) {
                hideRightBtn();
                deleteLayout.setVisibility(View.GONE);
                finish();
            }
            adapter.notifyDataSetChanged();

            // Passes a copy because selectedInfos is cleared on the next line.
            deleteDownloads(new ArrayList<DownLoadInfo>(selectedInfos));
            selectedInfos.clear();
        }
    }

    public void deleteDownloads(List<DownLoadInfo> downloadInfos) {
        DownloadManager.getInstance().deletePackages(downloadInfos);
    }

}
