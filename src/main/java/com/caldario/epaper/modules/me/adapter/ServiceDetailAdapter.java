package com.caldario.epaper.modules.me.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.ServiceDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the user's opened services (MyServicesActivity). Entries marked deleted are left out, so
 * {@link #items} holds exactly the rows shown. A service still in force gets view type 2, which
 * MyServicesActivity gives no swipe menu: only an expired service can be removed from the list.
 */
public class ServiceDetailAdapter extends RecyclerView.Adapter<ServiceDetailAdapter.ViewHolder> {

    private static final int TYPE_EXPIRED = 1;
    private static final int TYPE_IN_FORCE = 2;

    private Context context;
    /**
     * The rows shown, in order; MyServicesActivity reads it by adapter position.
     */
    public List<ServiceDetail> items = new ArrayList<ServiceDetail>();

    public ServiceDetailAdapter(Context context, List<ServiceDetail> details) {
        this.context = context;
        setItems(details);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps the entries not marked deleted.
     */
    public void setItems(List<ServiceDetail> details) {
        items.clear();
        if (details != null) {
            for (ServiceDetail detail : details) {
                if (detail != null && !detail.isDeleted()) {
                    items.add(detail);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The services still listed (not deleted).
     */
    public List<ServiceDetail> getExistingServices() {
        return new ArrayList<ServiceDetail>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isbExpired() ? TYPE_EXPIRED : TYPE_IN_FORCE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_service_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServiceDetail detail = items.get(position);
        holder.nameView.setText(detail.getServiceTypeName());
        if (detail.isbExpired()) {
            holder.expireView.setText(AppResources.StringRes.service_expired);
            holder.expireView.setTextColor(context.getResources().getColor(AppResources.ColorRes.score_red));
        } else {
            holder.expireView.setText(context.getString(AppResources.StringRes.service_expire_time,
                    detail.getExpireTime() == null ? "" : detail.getExpireTime()));
            holder.expireView.setTextColor(context.getResources().getColor(AppResources.ColorRes.gray));
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView expireView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(AppResources.IdRes.tv_service_name);
            expireView = (TextView) itemView.findViewById(AppResources.IdRes.tv_service_expire);
        }
    }
}
