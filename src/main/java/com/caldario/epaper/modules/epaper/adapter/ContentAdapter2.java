/*
 * Binds chapter resources to rows that show the resource name, the module name and the download
 * state. updateData swaps the content list, the position map and the download records together,
 * then refreshes the list. For each row, getView picks the module at position + 1 and gets the
 * download record from findDownloadInfo. It then chooses the icon and the percentage from that
 * record's status.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.util.download.DownLoadInfo;

import java.util.List;
import java.util.Map;

/**
 * Rows of a chapter whose resources download one by one: each resource's name, its module's name
 * and its download state (item_iocn; progress while it loads). moduleByPosition maps a 1-based
 * row position to its module; a resource's download record is the one of the same module and
 * versionId.
 */
public class ContentAdapter2 extends BaseAdapter {

    private Activity activity;
    private List<ModuleContent> contents;
    private Map<Integer, Module> moduleByPosition;
    /**
     * This is null until updateData first runs, so before then findDownloadInfo returns null and
     * every row shows the default download icon.
     */
    private List<DownLoadInfo> downloadInfos;

    public ContentAdapter2(Activity activity, List<ModuleContent> contents, Map<Integer, Module> moduleByPosition) {
        this.activity = activity;
        this.contents = contents;
        this.moduleByPosition = moduleByPosition;
    }

    public void updateData(List<ModuleContent> contents, Map<Integer, Module> moduleByPosition, List<DownLoadInfo> downloadInfos) {
        this.contents = contents;
        this.moduleByPosition = moduleByPosition;
        this.downloadInfos = downloadInfos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contents == null ? 0 : contents.size();
    }

    @Override
    public Object getItem(int position) {
        return contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, AppResources.LayoutRes.item_new_content, null);
        }
        TextView name = (TextView) convertView.findViewById(AppResources.IdRes.tv_resource_name);
        TextView moduleName = (TextView) convertView.findViewById(AppResources.IdRes.tv_module_name);
        TextView progressText = (TextView) convertView.findViewById(AppResources.IdRes.tv_download_progress);
        ImageView icon = (ImageView) convertView.findViewById(AppResources.IdRes.item_iocn);
        ModuleContent content = contents.get(position);
        name.setText(content.getResourceName());
        // Row 0 reads key 1, row 1 reads key 2, and so on. ContentAdapter uses the position
        // itself, so the two adapters use different keys.
        Module module = moduleByPosition == null ? null : moduleByPosition.get(position + 1);
        if (module != null && module.getModuleInfo() != null) {
            moduleName.setText(module.getModuleInfo().getModuleName());
            moduleName.setVisibility(View.VISIBLE);
        } else {
            moduleName.setVisibility(View.GONE);
        }
        DownLoadInfo info = findDownloadInfo(content, module);
        // A missing record counts as status 0 and falls to the default icon. So info is never null
        // in cases 1, 2 and 4, where getProgress is read.
        int status = info == null ? 0 : info.getStatus();
        // Reset to the plain icon state first, since a recycled row keeps the percentage it showed
        // for another resource.
        progressText.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
        switch (status) {
            case 1:
            case 2:
                icon.setImageResource(AppResources.DrawableRes.icon_downloading);
                // Statuses 1 and 2 share the downloading icon and show the percentage; for
                // example, progress 40 gives "40%".
                progressText.setText(info.getProgress() + "%");
                progressText.setVisibility(View.VISIBLE);
                break;
            case 3:
                icon.setImageResource(AppResources.DrawableRes.icon_download_done);
                break;
            case 4:
                // A paused download keeps its last percentage visible beside the pause icon.
                icon.setImageResource(AppResources.DrawableRes.icon_download_pause);
                progressText.setText(info.getProgress() + "%");
                progressText.setVisibility(View.VISIBLE);
                break;
            default:
                icon.setImageResource(AppResources.DrawableRes.icon_download);
                break;
        }
        return convertView;
    }

    /**
     * Returns the first record whose moduleId string equals the module's numeric id as text
     * (module 12 matches "12") and whose versionId equals the resource's. A record with a null
     * versionId never matches. Returns null when nothing matches, or when the record list, the
     * module or its info is missing.
     */
    private DownLoadInfo findDownloadInfo(ModuleContent content, Module module) {
        if (downloadInfos == null || module == null || module.getModuleInfo() == null) {
            return null;
        }
        String moduleId = String.valueOf(module.getModuleInfo().getModuleId());
        for (DownLoadInfo info : downloadInfos) {
            if (info != null && moduleId.equals(info.getModuleId())
                    && info.getVersionId() != null && info.getVersionId().equals(content.getVersionId())) {
                return info;
            }
        }
        return null;
    }
}
