/*
 * Renders each DownLoadInfo of a new-type code as a row with the resource name, the module name
 * and an icon that depends on download state. Rows are recycled through convertView, and the views
 * are looked up with ViewFinder on each call.
 */
package com.caldario.epaper.modules.scan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.List;

/**
 * 新类型二维码的资源列表：每行显示模块图标、资源名和模块名，已下载的资源图标显示为可直接打开。
 */
public class ResourceListAdapter extends BaseListAdapter<DownLoadInfo> {

	public ResourceListAdapter(Activity activity, List<DownLoadInfo> list) {
		super(activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Because recycled rows keep their old content, each call must set every view it
			// shows, as all three are set below.
			convertView = View.inflate(mActivity, AppResources.LayoutRes.item_qr_resource, null);
		}
		ImageView icon = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.item_iocn);
		TextView nameView = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_resource_name);
		TextView moduleView = (TextView) ViewFinder.find(convertView, AppResources.IdRes.tv_module_name);

		DownLoadInfo info = dataList.get(position);
		nameView.setText(info.getResourceName());
		moduleView.setText(info.getModuleName());
		// Only status 3 picks the downloaded icon; every other status, including an item still
		// downloading or paused, keeps the download icon.
		icon.setImageResource(info.getStatus() == 3 ? AppResources.DrawableRes.ic_resource_downloaded
				: AppResources.DrawableRes.ic_resource_download);
		return convertView;
	}
}
