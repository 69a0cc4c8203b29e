/*
 * Lists a downloaded chapter's resources with one row per ModuleContent. Each row shows the
 * resource name and, when moduleByPosition holds a module for that row's position, the module's
 * name. The ListView recycles rows, so getView rebinds every widget each time.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;

import java.util.List;
import java.util.Map;

/**
 * Rows of a downloaded chapter's contents: each resource's name under the name of the module it
 * belongs to. moduleByPosition maps a row position (0-based) to its module.
 */
public class ContentAdapter extends BaseAdapter {

    private Activity activity;
    private List<ModuleContent> contents;
    private Map<Integer, Module> moduleByPosition;

    public ContentAdapter(Activity activity, List<ModuleContent> contents, Map<Integer, Module> moduleByPosition) {
        this.activity = activity;
        this.contents = contents;
        this.moduleByPosition = moduleByPosition;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list view never asks getItem or getView for any
        // position.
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
        name.setText(contents.get(position).getResourceName());
        // The key is the same 0-based position used for contents, so row 2 looks up key 2. A
        // missing key, a null map or a module without info hides the module name.
        Module module = moduleByPosition == null ? null : moduleByPosition.get(position);
        if (module != null && module.getModuleInfo() != null) {
            moduleName.setText(module.getModuleInfo().getModuleName());
            // Visibility is set in both branches because a recycled row may still be GONE from an
            // earlier binding.
            moduleName.setVisibility(View.VISIBLE);
        } else {
            moduleName.setVisibility(View.GONE);
        }
        return convertView;
    }
}
