/*
 * Renders each DownLoadInfo in a scanned code's download list as a row. The name falls back from
 * the resource name to the chapter name, the size gets an M suffix, and the status code is mapped
 * to a text, with the progress value inserted while downloading. Rows are recycled through
 * convertView.
 */
package com.caldario.epaper.modules.scan.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.List;

/**
 * 扫码得到的下载列表：每行显示资源名、大小和下载状态
 * （0 未下载，1 等待，2 下载中，3 已下载，4 暂停，5 失败）。
 */
public class DownloadListAdapter extends BaseListAdapter<DownLoadInfo> {

	public DownloadListAdapter(Activity activity, List<DownLoadInfo> list) {
		super(activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row already holds its views, so inflation happens only when none is
			// passed in; ViewFinder then looks the views up by id on each call.
			convertView = View.inflate(mActivity, AppResources.LayoutRes.item_loading_file, null);
		}
		TextView nameView = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_file_name);
		TextView sizeView = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_file_size);
		TextView statusView = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_file_status);

		DownLoadInfo info = dataList.get(position);
		// A null or empty resource name falls back to the chapter name, so an entry that has only
		// a chapter shows the chapter title.
		String name = !TextUtils.isEmpty(info.getResourceName()) ? info.getResourceName() : info.getChapterName();
		nameView.setText(name);
		// The size is shown as given plus M, so "2.5" shows as 2.5M, while an empty size leaves
		// the cell blank.
		sizeView.setText(TextUtils.isEmpty(info.getSize()) ? "" : info.getSize() + "M");
		switch (info.getStatus()) {
			case 1:
				statusView.setText(AppResources.StringRes.download_status_waiting);
				break;
			case 2:
				// The progress value fills the placeholder of download_status_progress, so a
				// progress of 40 is shown inside that text as 40.
				statusView.setText(mActivity.getString(AppResources.StringRes.download_status_progress, info.getProgress()));
				break;
			case 3:
				statusView.setText(AppResources.StringRes.download_status_done);
				break;
			case 4:
				statusView.setText(AppResources.StringRes.download_status_paused);
				break;
			case 5:
				statusView.setText(AppResources.StringRes.download_status_failed);
				break;
			// Code 0 and any code outside 1 to 5 show the not-downloaded text.
			default:
				statusView.setText(AppResources.StringRes.download_status_none);
				break;
		}
		return convertView;
	}
}
