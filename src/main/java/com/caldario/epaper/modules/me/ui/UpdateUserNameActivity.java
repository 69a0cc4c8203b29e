/*
 * Lets the user change their real name. The field is pre-filled from the cached user info, and the
 * save button in the title bar checks the trimmed text and the network before sending it. The
 * cached user info is updated and written back to SharedPrefCache only after the server accepts
 * the name. On success the screen finishes with RESULT_OK and the extra isNeedUpdateUserName=true
 * so the caller can refresh; on failure it stays open with a toast. init needs findViews to have
 * run, since nameInput is assigned there.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;

/**
 * 修改姓名（中文名）。保存成功后更新本地的用户信息，并以 isNeedUpdateUserName=true 返回。
 */
public class UpdateUserNameActivity extends BaseActivity {

    private EditText nameInput;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_update_user_name;
    }

    @Override
    protected void findViews() {
        nameInput = (EditText) findViewById(AppResources.IdRes.et_user_name);
    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.update_user_name);
        // The cached user info may be absent, and then the field simply starts empty instead of
        // throwing.
        if (getUserInfoBase() != null) {
            nameInput.setText(getUserInfoBase().getRealName());
        }
        setRightBtnText(AppResources.StringRes.save);
        showRightBtn();
    }

    @Override
    protected void initEvent() {
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                // Trimming first means surrounding spaces are neither judged by the format check
                // nor saved.
                String name = nameInput.getText().toString().trim();
                // Checks run in order: format first, then connectivity, so an invalid name shows
                // the format error even when offline; only when both pass is the keyboard hidden
                // and the request sent.
                if (!DataFormatUtils.isChineseName(name)) {
                    showToastError(AppResources.StringRes.user_name_format_error);
                } else if (!NetworkUtils.isOnline()) {
                    showToastError(AppResources.StringRes.connect_disable);
                } else {
                    hideSoftInput(nameInput);
                    saveName(name);
                }
            }
        });
    }

    @Override
    protected void loadData() {
    }

    private void saveName(final String name) {
        // The progress circle shown here is hidden in the success branch and in both failure
        // overloads below, so any new branch must hide it too.
        showCricleProgress();
        MeDao.getInstance().updateUserName(name,
                new ServerErrorHandler(this, EApplication.getInstance().getUserInfoBase().getUserId() + "") {
                    @Override
                    public void success(Object result) {
                        hideCricleProgress();
                        // The local copy changes only after the server has accepted the name, and
                        // it is then persisted under SHARE_KEY_USER_INFO_BASE so the cached user
                        // info also holds the new name.
                        getUserInfoBase().setRealName(name);
                        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_USER_INFO_BASE",
                                getUserInfoBase(), false);
                        showToastSuccess(AppResources.StringRes.update_user_name_success);
                        Intent intent = new Intent();
                        intent.putExtra("isNeedUpdateUserName", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    // This overload receives a server error code and shows a message derived from
                    // it, while the one below gets only an error object and shows the generic
                    // request_failed text; both call the base handler first.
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
}
