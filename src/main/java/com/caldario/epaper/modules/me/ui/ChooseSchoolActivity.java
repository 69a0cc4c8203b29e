/*
 * Screen wired through BaseActivity hooks. findViews fetches the list, init builds a
 * SchoolListAdapter seeded with an empty list and the application's current school, initEvent
 * attaches the row and confirm handlers, and loadData fills the adapter from MeDao. Selection
 * state lives in the adapter. The confirm handler reads it back, stores it in EApplication and
 * SharedPrefCache, and finishes with RESULT_OK.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.adapter.SchoolListAdapter;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择学校：列出学校（getSchoolInfo），点一行勾选或取消，按“确定”把勾选的学校设为当前学校
 * （EApplication.setChosenSchool，缓存在 SHARE_KEY_CHOOSE_SCHOOL）并以 RESULT_OK 返回。
 */
public class ChooseSchoolActivity extends BaseActivity {

    private ListView schoolListView;
    private SchoolListAdapter adapter;
    /**
     * Taken in init and used again on confirm to store the chosen school.
     */
    private EApplication application;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_choose_school;
    }

    @Override
    protected void findViews() {
        schoolListView = (ListView) findViewById(AppResources.IdRes.lv_choose_school);
    }

    @Override
    protected void init() {
        application = (EApplication) getApplication();
        setTitleText(AppResources.StringRes.choose_school);
        setRightBtnText(AppResources.StringRes.str_confirm);
        showRightBtn();
        // Passing the current school lets the adapter mark it before the list arrives.
        adapter = new SchoolListAdapter(this, new ArrayList<SchoolDetail>(), application.getChosenSchool());
        schoolListView.setAdapter(adapter);
    }

    @Override
    protected void initEvent() {
        schoolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling is handed to the adapter, which decides what stays selected.
                adapter.toggleSchool((SchoolDetail) adapter.getItem(position));
            }
        });
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                SchoolDetail school = adapter.getSelectedSchool();
                // With nothing selected, the screen stays open and the previous choice is
                // untouched.
                if (school == null) {
                    showToastError(AppResources.StringRes.please_choose_school);
                    return;
                }
                application.setChosenSchool(school);
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CHOOSE_SCHOOL", school);
                // RESULT_OK carries no Intent data; the choice is only in EApplication and the
                // cache.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void loadData() {
        showCricleProgress();
        MeDao.getInstance().getSchoolInfo(new ServerErrorHandler(this,
                EApplication.getInstance().getUserInfoBase().getUserId() + "") {
            @Override
            public void success(Object result) {
                hideCricleProgress();
                List<SchoolDetail> schools = (List<SchoolDetail>) result;
                // A null result leaves both the shown list and the SHARE_KEY_ALL_SCHOOL cache as
                // they were.
                if (schools != null) {
                    adapter.clearSchools();
                    adapter.addSchools(schools);
                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_ALL_SCHOOL", (Serializable) schools);
                }
            }

            @Override
            public void failed(int errorCode, Object error) {
                // The base handler runs first, then the progress is hidden and a toast is shown.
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
}
