/*
 * Lists services from MeDao.getServices in the services field, which the inner ServiceListAdapter
 * reads directly for its count, items and rows. loadData replaces the list as a whole and notifies
 * the adapter, and an empty list shows emptyView. onActivityResult forwards a successful result of
 * request 1004 as this screen's own result.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.ui.mall.ItemServiceBrief;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 微商城：在售的服务（getServices，serviceId 0 表示全部），每行一个 ItemServiceBrief，
 * 点一行打开购买页（请求码 1004）。从购买页买到服务后，结果转给打开商城的页面。
 */
public class ServicesActivity extends BaseActivity {

    private ListView serviceListView;
    private TextView emptyView;
    /**
     * Shared with the adapter. Change it on the main thread and follow each change with
     * notifyDataSetChanged, as ListView requires.
     */
    private List<Service> services = new ArrayList<Service>();
    private ServiceListAdapter adapter = new ServiceListAdapter();

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_services;
    }

    @Override
    protected void findViews() {
        serviceListView = (ListView) findViewById(AppResources.IdRes.lv_services);
        emptyView = (TextView) findViewById(AppResources.IdRes.tv_services_empty);
    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.micro_mall);
        serviceListView.setAdapter(adapter);
        serviceListView.setEmptyView(emptyView);
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void loadData() {
        showCricleProgress();
        MeDao.getInstance().getServices(EApplication.appId, 0,
                new ServerErrorHandler(this, EApplication.getInstance().getUserInfoBase().getUserId() + "") {
                    @Override
                    public void success(Object result) {
                        hideCricleProgress();
                        services.clear();
                        // A null result leaves the list empty, so the empty view appears.
                        if (result != null) {
                            // Unchecked cast: the result is taken to be a List of Service.
                            services.addAll((List<Service>) result);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failed(int errorCode, Object error) {
                        super.failed(errorCode, error);
                        hideCricleProgress();
                        showToastError(errorCode, error);
                    }

                    @Override
                    public void failed(Object error) {
                        super.failed(error);
                        hideCricleProgress();
                        showToastError(AppResources.StringRes.request_failed);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004 && resultCode == RESULT_OK) {
            // Only sets the result. The screen stays open and passes the result on when it
            // finishes.
            setResult(RESULT_OK, data);
        }
    }

    private class ServiceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not stay stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row only if it is an ItemServiceBrief; otherwise it builds a new
            // one.
            ItemServiceBrief item = convertView instanceof ItemServiceBrief
                    ? (ItemServiceBrief) convertView : new ItemServiceBrief(ServicesActivity.this);
            item.bindService(services.get(position));
            return item;
        }
    }
}
