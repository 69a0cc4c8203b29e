/*
 * Settings menu in which one RepeatClickListener handles every row by view id. It opens screens
 * through ActivityLauncher, or for logout shows a confirmation dialog that calls LogoutHelper.
 * Only the my-info screen's result, request code 21, is forwarded to the caller.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.LogoutHelper;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;

/**
 * 设置：个人信息、清除缓存、网络检测、关于我们，以及退出登录（先确认）。
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_setting;
    }

    /**
     * Views are looked up directly in initEvent, so nothing is kept here.
     */
    @Override
    protected void findViews() {
    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.setting);
    }

    @Override
    protected void initEvent() {
        findViewById(AppResources.IdRes.rl_setting_my_info).setOnClickListener(clickListener);
        findViewById(AppResources.IdRes.rl_setting_wipe_cache).setOnClickListener(clickListener);
        findViewById(AppResources.IdRes.rl_setting_net_test).setOnClickListener(clickListener);
        findViewById(AppResources.IdRes.rl_setting_about).setOnClickListener(clickListener);
        findViewById(AppResources.IdRes.btn_logout).setOnClickListener(clickListener);
    }

    @Override
    protected void loadData() {
    }

    /**
     * Field initializers run at construction, so the listener exists before initEvent attaches it.
     */
    private RepeatClickListener clickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View v) {
            int id = v.getId();
            if (id == AppResources.IdRes.rl_setting_my_info) {
                // 游客没有个人信息
                if (AppConfig.isDebugMode) {
                    // When AppConfig.isDebugMode is true, a login prompt replaces the my-info
                    // screen. Otherwise my-info opens with request code 21, which onActivityResult
                    // matches.
                    new LoginPromptHelper(SettingActivity.this).showDialog();
                } else {
                    ActivityLauncher.startMyInfo(SettingActivity.this, AppResources.StringRes.go_back, 21);
                }
            } else if (id == AppResources.IdRes.rl_setting_wipe_cache) {
                // Request code 1011 is not handled in onActivityResult, so the wipe-cache result
                // is not forwarded.
                ActivityLauncher.startWipeCache(SettingActivity.this, AppResources.StringRes.go_back, 1011);
            } else if (id == AppResources.IdRes.rl_setting_net_test) {
                ActivityLauncher.startNetTest(SettingActivity.this, AppResources.StringRes.go_back);
            } else if (id == AppResources.IdRes.rl_setting_about) {
                ActivityLauncher.startAbout(SettingActivity.this);
            } else if (id == AppResources.IdRes.btn_logout) {
                confirmLogout();
            }
        }
    };

    private void confirmLogout() {
        final CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(AppResources.StringRes.confirm_logout);
        dialog.setNegativeButton(AppResources.StringRes.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Cancel only closes the dialog.
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(AppResources.StringRes.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The dialog is closed before LogoutHelper runs.
                dialog.dismiss();
                LogoutHelper.logout(SettingActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * 个人信息页的改动（INTENT_FLAG_TYPE）转交给打开设置的页面。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21 && resultCode == RESULT_OK) {
            // Only sets the result; this screen does not finish here.
            setResult(RESULT_OK, data);
        }
    }
}
