/*
 * The list passed in belongs to the caller and is read directly. The constructor takes over the
 * list view's item click, and each tap reads editMode at that moment. getView shows each row's
 * name, an optional size, and the check box from DownLoadInfo.isCheck, so the selection lives in
 * the items. setEditMode does not redraw, so the caller must call notifyDataSetChanged afterwards
 * for check boxes to appear or disappear.
 */
package com.caldario.epaper.modules.me.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.ui.OfflineCatalogActivity;
import com.caldario.epaper.util.ModuleEntryHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.widget.listview.SlideListView;

import java.util.List;

/**
 * Rows of one book's downloaded chapters (OfflineCatalogActivity). In edit mode each row shows its
 * check box, and a tap on a row (the list's item click, set here) goes to the activity's
 * toggleItemCheck, which keeps the selection; otherwise a tap opens the row.
 */
public class DownloadListAdapter extends BaseAdapter {

    private OfflineCatalogActivity activity;
    private List<DownLoadInfo> downloadInfos;
    private SlideListView listView;
    private boolean editMode;

    public DownloadListAdapter(OfflineCatalogActivity activity, List<DownLoadInfo> downloadInfos, SlideListView listView) {
        this.activity = activity;
        this.downloadInfos = downloadInfos;
        this.listView = listView;
        // This replaces any item click listener set on the list before. The position is used
        // directly as an index into downloadInfos.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mode is read per tap, so after setEditMode the tap behaviour changes at
                // once, even before the rows are redrawn.
                if (DownloadListAdapter.this.editMode) {
                    DownloadListAdapter.this.activity.toggleItemCheck(position);
                } else {
                    open(DownloadListAdapter.this.downloadInfos.get(position));
                }
            }
        });
    }

    /**
     * Only stores the flag. Check box visibility changes on the next getView, after
     * notifyDataSetChanged.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public int getCount() {
        return downloadInfos == null ? 0 : downloadInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return downloadInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent. The holder is kept in the view's tag for reuse.
            convertView = View.inflate(activity, AppResources.LayoutRes.item_offline_file, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(AppResources.IdRes.cb_offline_file);
            holder.nameView = (TextView) convertView.findViewById(AppResources.IdRes.tv_offline_file_name);
            holder.sizeView = (TextView) convertView.findViewById(AppResources.IdRes.tv_offline_file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DownLoadInfo info = downloadInfos.get(position);
        String name = info.getChapterName();
        // A type 1 row shows its resource name when one is set. Any other row, or a type 1 row
        // whose resource name is null, shows the chapter name.
        if (info.getResourceName() != null && info.getType() == 1) {
            name = info.getResourceName();
        }
        holder.nameView.setText(name);
        // A null size leaves the text empty. Otherwise the size is formatted into the
        // offline_file_size string.
        holder.sizeView.setText(info.getSize() == null ? "" : activity.getString(AppResources.StringRes.offline_file_size, info.getSize()));
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The box state is set from the item on every bind, so a reused row never keeps another
        // row's check.
        holder.checkBox.setChecked(info.isCheck());
        return convertView;
    }

    /**
     * Outside edit mode a row opens what was downloaded, from the local files: a chapter its contents
     * (NewContentActivity), a single resource its module screen (ModuleEntryHandler checks the right first).
     */
    private void open(DownLoadInfo info) {
        // Progress is shown before the module is opened. Every type other than 1 is treated as a
        // chapter.
        if (info.getType() == 1) {
            activity.showDownloadProgress();
            ModuleEntryHandler.openModuleDownload(activity, info, null, null, null, -1, null, 0, false, null);
        } else {
            ActivityNavigator.startNewContent(AppResources.StringRes.go_back, activity, info, -1, null, null);
        }
    }

    static class ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        TextView sizeView;
    }
}
