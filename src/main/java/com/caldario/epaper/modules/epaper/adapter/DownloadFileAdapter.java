/*
 * Shows download tasks in rows, filling each row from its DownLoadInfo. A row has a check box, the
 * book name, the chapter or resource name, a state text from stateText and, for list type 2, a
 * progress bar. The list, showCheck and type are fixed at construction, and changes to the list
 * show only after notifyDataSetChanged.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.download.DownLoadInfo;

import java.util.List;

/**
 * Rows of download tasks: book and chapter (or resource) name, a progress bar and the state
 * (status 0 not started, 1 waiting, 2 loading, 3 done, 4 paused, 5 failed, 24 downloaded and
 * 22 unpacking: DownloadManager). With showCheck each row also shows its check box (DownLoadInfo.isCheck).
 * Type 2 lists tasks still loading, so the bar shows only for them; other types show the size.
 */
public class DownloadFileAdapter extends BaseAdapter {

    private Activity activity;
    private List<DownLoadInfo> downloadInfos;
    private boolean showCheck;
    private int type;

    public DownloadFileAdapter(Activity activity, List<DownLoadInfo> downloadInfos, boolean showCheck, int type) {
        this.activity = activity;
        this.downloadInfos = downloadInfos;
        this.showCheck = showCheck;
        this.type = type;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, AppResources.LayoutRes.item_download_file, null);
        }
        CheckBox checkBox = (CheckBox) convertView.findViewById(AppResources.IdRes.cb_download_file);
        TextView nameView = (TextView) convertView.findViewById(AppResources.IdRes.tv_download_file_name);
        TextView chapterView = (TextView) convertView.findViewById(AppResources.IdRes.tv_download_file_chapter);
        TextView stateView = (TextView) convertView.findViewById(AppResources.IdRes.tv_download_file_state);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(AppResources.IdRes.pb_download_file);

        DownLoadInfo info = downloadInfos.get(position);
        checkBox.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        // Set on every bind, even when the box is hidden, so a recycled row never shows another
        // task's check.
        checkBox.setChecked(info.isCheck());
        nameView.setText(info.getBookName());
        // The resource name is used when present; a null or empty one falls back to the chapter
        // name.
        chapterView.setText(TextUtils.isEmpty(info.getResourceName()) ? info.getChapterName() : info.getResourceName());
        stateView.setText(stateText(info));
        // Every status except 3 counts as loading here. So in type 2, waiting, paused, failed and
        // unpacking tasks also show the bar with their stored progress.
        boolean loading = info.getStatus() != 3;
        if (type == 2 && loading) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(info.getProgress());
        } else {
            progressBar.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Status 2 shows the bare percentage (65 gives "65%"). Status 3 shows the size with "M"
     * appended ("12.5" gives "12.5M"), or the done label when the size is null or empty. Statuses
     * 22 and 24 share the unpack label. Any other value, 0 included, gets the download_state_none
     * label.
     */
    private String stateText(DownLoadInfo info) {
        switch (info.getStatus()) {
            case 1:
                return activity.getString(AppResources.StringRes.download_state_waiting);
            case 2:
                return info.getProgress() + "%";
            case 3:
                return TextUtils.isEmpty(info.getSize()) ? activity.getString(AppResources.StringRes.download_state_done)
                        : info.getSize() + "M";
            case 4:
                return activity.getString(AppResources.StringRes.download_state_paused);
            case 5:
                return activity.getString(AppResources.StringRes.download_state_failed);
            case 22:
            case 24:
                return activity.getString(AppResources.StringRes.download_state_unzip);
            default:
                return activity.getString(AppResources.StringRes.download_state_none);
        }
    }
}
