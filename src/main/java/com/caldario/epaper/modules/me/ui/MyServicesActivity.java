/*
 * Lists the user's opened service records in a swipe-menu list and keeps that list in step across
 * three stores: the application object, SharedPrefCache and the adapter. init takes the cached
 * list from the application, and loadData shows it at once, then asks MeDao for a fresh list that
 * replaces it in every store. A swipe reveals a delete item that only flags a record as deleted,
 * then re-feeds and re-saves the list. Tapping a row stores that record as the current service
 * detail and opens the buy-service screen with request code 22. loadData relies on init having set
 * app and on initEvent having created the adapter.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.adapter.ServiceDetailAdapter;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.widget.ListDividerDecoration;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.ui.BaseActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.Serializable;
import java.util.List;

public class MyServicesActivity extends BaseActivity implements SwipeItemClickListener {

    private SwipeMenuRecyclerView servicesRecyclerView;
    private ServiceDetailAdapter adapter;
    private EApplication         app;
    /**
     * Same list object the application holds; it stays null until the application has one or the
     * server answers.
     */
    private List<ServiceDetail>  serviceDetails;
    /**
     * Last record tapped or deleted; it is also pushed to the application by saveServiceDetail.
     */
    private ServiceDetail        selectedDetail;
    /**
     * Shown whenever the adapter has no items; it is re-checked after every change to the list.
     */
    private View                 emptyView;

    /**
     * Handles the single delete item built by menuCreator, so direction and menu position are read
     * but not needed to pick the action.
     */
    private SwipeMenuItemClickListener menuItemClickListener =
        new SwipeMenuItemClickListener() {

            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                // Closes the swiped row before the adapter is rebuilt underneath it.
                menuBridge.closeMenu();
                int direction = menuBridge.getDirection(); // 左侧还是右侧菜单。
                int adapterPosition = menuBridge.getAdapterPosition(); // RecyclerView的Item的position。
                int menuPosition = menuBridge.getPosition(); // 菜单在RecyclerView的Item中的Position。

                // Maps the adapter row to the full list through indexOf, which uses equals. The
                // record is soft-deleted: it stays in the list with its deleted flag set.
                selectedDetail = adapter.items.get(adapterPosition);
                int index = serviceDetails.indexOf(selectedDetail);
                String name = selectedDetail.getServiceTypeName();
                selectedDetail.setDeleted(true);
                if (serviceDetails != null) {
                    serviceDetails.set(index, selectedDetail);
                    // Clearing first keeps setItems from adding the records on top of the old
                    // ones.
                    adapter.clear();
                    adapter.setItems(serviceDetails);
                    saveServiceDetail(selectedDetail);
                    app.setServiceDetailList(serviceDetails);
                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_LIST",
                        (Serializable) serviceDetails);
                    // Beside the full list, the adapter's existing-services subset is saved under
                    // its own key.
                    List<ServiceDetail> list = adapter.getExistingServices();
                    SharedPrefCache.getInstance().saveSerializable(
                        "SHARE_KEY_SERVICE_DETAIL_EXIST_LIST", (Serializable) list);
                    emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        };


    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Rows of view type 2 get no swipe menu. Every other row gets one red trash item, 70dp
            // wide and as tall as the row.
            if (viewType != 2) {
                int width = getResources().getDimensionPixelSize(AppResources.DimenIds.dp_70);

                SwipeMenuItem deleteItem = new SwipeMenuItem(MyServicesActivity.this)
                    .setBackground(AppResources.DrawableRes.selector_red)
                    .setImage(AppResources.ImageRes.btn_icon_trash)
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                swipeRightMenu.addMenuItem(deleteItem);// 添加菜单到右侧。
            }
        }
    };

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_my_services;
    }

    @Override
    protected void findViews() {
        servicesRecyclerView = (SwipeMenuRecyclerView) findViewById(AppResources.ViewIds.my_services_rv);
        emptyView = findViewById(AppResources.ViewIds.no_data);
    }

    @Override
    protected void initEvent() {
        // 布局的管理器。
        servicesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 改变Item的高度或者大小，会有优化。
        servicesRecyclerView.setHasFixedSize(true);
        // 添加分割线
        servicesRecyclerView.addItemDecoration(new ListDividerDecoration(this,
            LinearLayoutManager.HORIZONTAL, 1, getResources().getColor(AppResources.ColorRes.def_line_color)));
        servicesRecyclerView.setSwipeItemClickListener(this);
        // 菜单创建器。
        servicesRecyclerView.setSwipeMenuCreator(menuCreator);
        // 菜单点击监听。
        servicesRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);

        // Starts with no items; loadData fills it.
        adapter = new ServiceDetailAdapter(this, null);
        servicesRecyclerView.setAdapter(adapter);
    }


    @Override
    protected void init() {
        app = (EApplication) getApplication();
        serviceDetails = app.getServiceDetailList();// 开通服务记录实体
        setTitleText(AppResources.StringRes.my_service_list);
    }

    @Override
    protected void loadData() {
        // Shows the cached list before the request returns, so the empty view is decided on cached
        // data first.
        if (serviceDetails != null) {
            adapter.setItems(serviceDetails);
        }
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        UserInfoBase userInfoBase = app.getUserInfo();// 获取用户信息bean
        if (userInfoBase != null) {
            showMiddleProgressBar(getTitleText());
            // 获取开通服务列表
            MeDao.getInstance().getServiceDetails(app, EApplication.appId,
                userInfoBase.getUserId(), 0,
                new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

                    @Override
                    public void failed(int code, Object msg) {
                        super.failed(code, msg);
                        hideMiddleProgressBar();
                    }

                    @Override
                    public void failed(Object msg) {
                        super.failed(msg);
                        hideMiddleProgressBar();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void success(Object bean) {
                        // The server list replaces the cache in SharedPrefCache, the application,
                        // the adapter and the field, the same set of stores the delete path
                        // updates.
                        List<ServiceDetail> details = (List<ServiceDetail>) bean;
                        SharedPrefCache.getInstance().saveSerializable(
                            "SHARE_KEY_SERVICE_DETAIL_LIST", (Serializable) details);
                        app.setServiceDetailList(details);
                        adapter.clear();
                        adapter.setItems(details);
                        serviceDetails = details;
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                        hideMiddleProgressBar();
                    }
                });
        }
    }

    /**
     * 保存开通服务实体bean类
     */
    public void saveServiceDetail(ServiceDetail detail) {
        app.setServiceDetail(detail);
        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", detail);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 22 is the request code sent by onItemClick. An OK result is passed on to this screen's
        // caller, and the rows are redrawn.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 22:
                    setResult(RESULT_OK);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Makes the tapped record the current service detail before the buy-service screen opens
        // for its service type.
        selectedDetail = adapter.items.get(position);
        saveServiceDetail(selectedDetail);
        int paseServiceType = selectedDetail.getServiceType();
        ActivityLauncher.startBuyService(this, AppResources.StringRes.go_back, paseServiceType, -1,
            22, "");
    }

}
