/*
 * Shows the user's classes and lets a tap make one the default class before opening its detail
 * screen. preCreate must run before init, because init hands the flag type and the caller's class
 * from the intent extras to the adapter. The list is fetched by a teacher phone number if one was
 * passed in; otherwise the cached list is shown first and then replaced from the server.
 * applyClassList keeps the adapter selection, the application default and the cached default in
 * step. An OK result from the detail screen closes this screen with OK as well.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.adapter.ClassListAdapter;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassListActivity extends BaseActivity {

    private ListView classListView;

    private EApplication application;
    private ClassListAdapter adapter;
    /**
     * Read from the intent, and -1 when the extra is absent; only -1 lets item taps select a
     * class, and the adapter also receives it.
     */
    private int flagType;
    /**
     * The class handed in by the caller, passed to the adapter as its last argument and kept apart
     * from the application's default class.
     */
    private Clazz selectedClazz;
    /**
     * Teacher phone number; when present the list is loaded by phone and never read from or
     * written to the shared cache.
     */
    private String intentString;

    @Override
    protected void preCreate() {
        super.preCreate();
        flagType = getIntent().getIntExtra("INTENT_FLAG_TYPE", -1);
        selectedClazz = (Clazz) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
        if (selectedClazz != null) {
            Log.d("acme","########class list page from class id#######"+selectedClazz.getClassId());
        }
        intentString = getIntent().getStringExtra("INTENT_FLAG_STR");
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_class_list;
    }

    @Override
    protected void findViews() {
        classListView = (ListView) findViewById(AppResources.IdRes.class_list);
    }

    @Override
    protected void initEvent() {
        classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Clazz clazz = (Clazz) parent.getItemAtPosition(position);
                // Other flag types ignore taps entirely, so the default class and the detail
                // screen change only in the -1 mode.
                if (clazz != null && flagType == -1) {
                    adapter.setSelectedClazz(clazz);
                    // 设置默认班级
                    application.setDefaultClazz(clazz);
                    //进入班级详情
                    ActivityLauncher.startClassDetail(ClassListActivity.this, AppResources.StringRes.go_back, clazz, 1003);
                }
            }
        });
    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.clazz);

        List<Clazz> classes = new ArrayList<Clazz>();
        application = (EApplication) getBaseApplication();
        // This local shadows the field: it is the application's current default, while the field
        // holds the class that came with the intent.
        Clazz selectedClazz = application.getDefaultClazz();
        // The adapter starts empty and is filled later by applyClassList from the cache or server
        // results.
        adapter = new ClassListAdapter(this, classes, flagType, selectedClazz, this.selectedClazz);
        classListView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        if (intentString != null) {
            loadClassListByPhone(intentString);
        } else {
            loadCachedClassList();
        }
    }

    private void loadCachedClassList() {
        // The progress bar stays up through the cache read and is hidden only when the server
        // request ends.
        showMiddleProgressBar(getTitleText());
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_CLASS_LIST", new RequestCallback() {
            @Override
            public void success(Object result) {
                List<Clazz> clazzs = (List<Clazz>) result;
                applyClassList(clazzs);
                // The cached list is shown at once, and the server is still queried for fresh
                // data; a cache miss or cache error below goes to the server too.
                loadClassListFromServer();
            }

            @Override
            public void failed(Object error) {
                loadClassListFromServer();
            }

            @Override
            public void failed(int flag, Object error) {
                loadClassListFromServer();
            }
        });
    }

    private void loadClassListFromServer() {
        MeDao.getInstance().getClassList(EApplication.appId, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object result) {
                List<Clazz> clazzs = (List<Clazz>) result;
                applyClassList(clazzs);
                // The server list overwrites the cache so the next visit can show it before its
                // own refresh.
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_LIST", (Serializable) clazzs);
                hideMiddleProgressBar();
            }

            @Override
            public void failed(Object error) {
                hideMiddleProgressBar();
            }

            @Override
            public void failed(int flag, Object error) {
                super.failed(flag, error);
                hideMiddleProgressBar();
            }
        });
    }

    private void loadClassListByPhone(String phone){
        MeDao.getInstance().getClassListByTeacherPhoneNum(EApplication.appId, phone, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object result) {
                List<Clazz> clazzs = (List<Clazz>) result;
                applyClassList(clazzs);
                Log.d("acme","########clazzs.size()###########"+clazzs.size());
                hideMiddleProgressBar();
            }

            @Override
            public void failed(Object error) {
                hideMiddleProgressBar();
            }

            @Override
            public void failed(int flag, Object error) {
                super.failed(flag, error);
                hideMiddleProgressBar();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 1003 is the request code used when opening class detail, so an OK from there is
                // passed back to this screen's caller.
                case 1003:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * Replaces the adapter contents and then settles the selection. With no selection, the first
     * item is chosen: list [A, C] selects A. A selection missing from the new list is cleared:
     * selected B with list [A, C] gives null. The contains check depends on Clazz equality.
     */
    private void applyClassList(List<Clazz> classes) {
        adapter.clearClasses();
        adapter.addClasses(classes);

        Clazz currentSelected = (Clazz) adapter.getSelectedClazz();
        if (currentSelected == null) {
            // A null or empty list with nothing selected leaves the selection null.
            if (null != classes && !classes.isEmpty()) {
                currentSelected = (Clazz) adapter.getItem(0);
            }
        } else {
            if (null == classes || !classes.contains(currentSelected)) {
                currentSelected = null;
            }
        }

        adapter.setSelectedClazz(currentSelected);
        application.setDefaultClazz(currentSelected);
        // The result is saved even when it is null, so a cleared selection also clears the cached
        // default.
        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_DEFAULT", currentSelected);
    }

}
