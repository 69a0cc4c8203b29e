/*
 * Joins a class by apply code in two server steps. The first looks up the class and asks for
 * confirmation in a dialog showing the class and school names. The second joins the class, sets it
 * as default only if none exists, and refreshes the class list in the cache and the application,
 * falling back to appending the class to the cached list. Depending on the flag type, it then
 * opens the class list or returns OK to the caller, and finishes in both cases.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JoinClassActivity extends BaseActivity {

    private EditText applyCodeInput;
    /**
     * Defaults to 1 when the extra is absent; only 0 opens the class list after a join, and any
     * other value returns RESULT_OK.
     */
    private int flagType;
    private EApplication application;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_join_class;
    }

    @Override
    protected void findViews() {
        applyCodeInput = (EditText) findViewById(AppResources.IdRes.join_class_et);
    }

    @Override
    protected void preCreate() {
        super.preCreate();
        flagType = getIntent().getIntExtra("INTENT_FLAG_TYPE", 1);
    }

    @Override
    protected void initEvent() {
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                String applyCode = applyCodeInput.getText().toString();
                applyCode = applyCode.trim();
                if (TextUtils.isEmpty(applyCode)) {
                    // An empty or all-space code shows the input's hint text as the alert.
                    showToastAlert(applyCodeInput.getHint().toString());
                } else {
                    queryClassByApplyCode(applyCode);
                }
            }
        });
    }

    @Override
    protected void init() {
        setTitleText("加入班级");
        setRightBtnText("加入");
        application = (EApplication) getApplication();
    }

    @Override
    protected void loadData() {
    }

    private void queryClassByApplyCode(final String applyCode) {
        MeDao.getInstance().getClassInfoByApplyCode(EApplication.appId, applyCode, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object result) {
                Clazz clazz = (Clazz) result;
                if (null != clazz) {
                    CustomDialog dialog = new CustomDialog(JoinClassActivity.this);
                    dialog.setTitle(clazz.getClassName());
                    // The message reads the school name from the returned class, so the school
                    // must be set.
                    dialog.setMessage(clazz.getSchool().getSchoolName());
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            joinClassByCode(applyCode);
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, null);
                    // With cancel disabled, the dialog closes only through its buttons; only OK
                    // goes on to the join request.
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // A null class goes through this handler's own single-argument failed, which
                    // hides the progress bar and shows the request error.
                    failed(null);
                }
            }

            @Override
            public void failed(int flag, Object error) {
                super.failed(flag, error);
                hideMiddleProgressBar();
                DialogUtils.showRequestError(JoinClassActivity.this, error);
            }

            @Override
            public void failed(Object error) {
                hideMiddleProgressBar();
                DialogUtils.showRequestError(JoinClassActivity.this, error);
            }
        });
    }

    private void joinClassByCode(String applyCode) {
        // The progress bar is shown only for the join step and is hidden in each of its callbacks.
        showMiddleProgressBar(getTitleText());
        MeDao.getInstance().joinClassByApplyCode(EApplication.appId, applyCode, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object result) {
                Clazz clazz = (Clazz) result;
                if (null != clazz) {
                    hideMiddleProgressBar();
                    showToastSuccess(AppResources.StringRes.join_class_success);
                    saveDefaultClazz(clazz);
                    // The list refresh is asynchronous and is not waited for before this activity
                    // finishes.
                    refreshClassList(clazz);
                    if (0 == flagType) {
                        // Opens the class list screen with the joined class, so after joining the
                        // user lands on the list instead of going back.
                        ActivityLauncher.startClassList(JoinClassActivity.this, AppResources.StringRes.go_back, -1, 0, null, clazz);
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();
                } else {
                    failed(null);
                }
            }

            @Override
            public void failed(int flag, Object error) {
                super.failed(flag, error);
                hideMiddleProgressBar();
                DialogUtils.showRequestError(JoinClassActivity.this, error);
            }

            @Override
            public void failed(Object error) {
                hideMiddleProgressBar();
                DialogUtils.showRequestError(JoinClassActivity.this, error);
            }
        });
    }

    /**
     * On success the server list replaces both the cached list and the application's list. Either
     * failure path falls back to addToClassList, so the joined class still appears locally.
     */
    private void refreshClassList(final Clazz clazz) {
        MeDao.getInstance().getClassList(EApplication.appId, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object result) {
                List<Clazz> clazzs = (List<Clazz>) result;
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_LIST", (Serializable) clazzs);
                application.setClassList(clazzs);
            }

            @Override
            public void failed(Object error) {
                addToClassList(clazz);
            }

            @Override
            public void failed(int flag, Object error) {
                super.failed(flag, error);
                addToClassList(clazz);
            }
        });
    }

    /**
     * Keeps an existing default: if class A is already the default, joining B leaves A; only when
     * no default exists does B become the default and get cached.
     */
    private void saveDefaultClazz(Clazz clazz) {
        EApplication baseApplication = (EApplication) getBaseApplication();
        Clazz defaultClazz = baseApplication.getDefaultClazz();
        if (defaultClazz == null) {
            baseApplication.setDefaultClazz(clazz);
            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_DEFAULT", clazz);
        }
    }


    /**
     * Loads the cached list and appends the class only if it is not already there. If the cache
     * read fails, a new list holding just this class is saved instead.
     */
    private void addToClassList(final Clazz clazz) {
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_CLASS_LIST", new RequestCallback() {
            @Override
            public void success(Object result) {
                List<Clazz> clazzs = (List<Clazz>) result;
                if (clazzs == null) {
                    // A successful read that yields null is treated as an empty list.
                    clazzs = new ArrayList<Clazz>();
                }
                // The check uses Clazz equality; a class already present causes no save and no
                // application update.
                if (!clazzs.contains(clazz)) {
                    clazzs.add(clazz);
                    SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_LIST", (Serializable) clazzs);
                    application.setClassList(clazzs);
                }
            }

            @Override
            public void failed(Object error) {
                // No cached list: start a new one with the joined class
                List<Clazz> clazzs = new ArrayList<Clazz>();
                clazzs.add(clazz);
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_LIST", (Serializable) clazzs);
                application.setClassList(clazzs);
            }

            @Override
            public void failed(int flag, Object error) {
                // Ignores the flag and uses the single-argument failure path, so both failures
                // build the one-item list.
                failed(null);
            }
        });
    }
}
