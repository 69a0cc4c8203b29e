/*
 * Lists services by binding each EpaperInfo.Server's name to one text row. The list is fixed at
 * construction.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;

import java.util.List;

/**
 * Rows of the service list in the book-list dialog: one service name per row. A null list shows
 * no rows.
 */
public class ServerListAdapter extends BaseAdapter {

    private Activity activity;
    private List<EpaperInfo.Server> servers;

    public ServerListAdapter(Activity activity, List<EpaperInfo.Server> servers) {
        this.activity = activity;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        // With a null list the count is 0, so the list view never calls getItem or getView.
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused, but only the name is bound, so nothing else needs resetting.
            convertView = View.inflate(activity, AppResources.LayoutRes.item_server_list, null);
        }
        TextView name = (TextView) convertView.findViewById(AppResources.IdRes.tv_service_name);
        name.setText(servers.get(position).getName());
        return convertView;
    }
}
