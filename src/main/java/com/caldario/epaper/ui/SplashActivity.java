/*
 * Decides at launch whether to open the main screen or the login screen, based on stored
 * credentials. When EApplication.loginType is 1002, it rebuilds verification info and the user
 * profile from the LoginToken content provider. If no row is found it hands off to an external
 * launcher login and resumes in onActivityResult. Otherwise it takes the stored VerifyInfo from
 * ApiRequest and refreshes the tokens over the network. Both paths end in enterMain, which starts
 * the chosen screen and finishes the splash. The verifyInfo field is shared between these paths
 * and the refresh callback, which updates it in place.
 */
package com.caldario.epaper.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.RfTokenInfo;
import com.caldario.epaper.modules.login.loginhd.LoginToken;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.RequestCallback;

import java.io.IOException;

/**
 * 闪屏
 */
public class SplashActivity extends Activity {

    private boolean reLogin;

    private BaseRequest.VerifyInfo verifyInfo;
    private LoginToken loginToken;

    private TextView logTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_layout);
        // A launcher MAIN intent arriving when this activity is not the task root finishes it at
        // once and skips everything below, leaving the existing task in front.
        if (!isTaskRoot()) {
            Intent mIntent = getIntent();
            if (mIntent != null) {
                String action = mIntent.getAction();
                if (mIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        logTitle= (TextView) findViewById(R.id.log_title);
        if (EApplication.appId==570678343) {
            logTitle.setVisibility(View.GONE);
        }else {
            logTitle.setVisibility(View.VISIBLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // When true, restoreLoginFromDb skips restoring even if a token row exists and goes to
            // the launcher login instead.
            reLogin = intent.getBooleanExtra("ACTION_KEY_RELOGIN", false);
        }
        if(EApplication.loginType==1002){
            restoreLoginFromDb();
        }else {
            checkVerifyInfo();
        }
    }

    /**
     * 进入到主界面之前，准备逻辑
     */
    private void checkVerifyInfo() {
        verifyInfo = ApiRequest.getVerifyInfo();
        if (verifyInfo != null) {
            String accessToke = verifyInfo.getAccessToken();
            String refreshToken = verifyInfo.getRefreshToken();
            // Both tokens must be present, but only the refresh token is sent. A missing token
            // counts as not logged in.
            if (!TextUtils.isEmpty(accessToke) && !TextUtils.isEmpty(refreshToken)) {
                refreshUserToken(refreshToken);
            } else {
                // 异常登录情况
                enterMain(false);
            }
        } else {
            // 未登录
            enterMain(false);
        }
    }

    /**
     * 更新token
     */
    private void refreshUserToken(String refreshToken) {
        MeDao.getInstance().updateUserToken(refreshToken, new RequestCallback() {
            @Override
            public void success(Object result) {
                // Updates the shared verifyInfo in place, publishes it to ApiRequest and persists
                // it. A failed write is only logged, and the main screen still opens.
                RfTokenInfo refreshToken = (RfTokenInfo) result;
                String accessToken = refreshToken.getAccessToken();
                String freshToken_new = refreshToken.getRefreshToken();
                String expires_in = refreshToken.getExpiresIn();
                if (verifyInfo != null) {
                    verifyInfo.setAccessToken(accessToken);
                    verifyInfo.setRefreshToken(freshToken_new);
                    verifyInfo.setExpiresIn(expires_in);
                    ApiRequest.setVerifyInfo(verifyInfo);
                    try {
                        CWSys.setSharedSerializable("SHARE_KEY_VERITIFY_INFO", verifyInfo);// 本地保存
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    enterMain(true);
                }else {
                    enterMain(false);
                }
            }

            @Override
            public void failed(int status, Object result) {
                // A status failure drops to the login screen.
                enterMain(false);
            }

            @Override
            public void failed(Object result) {
                // This overload opens the main screen with the tokens already stored.
                enterMain(true);
            }
        });

    }

    /**
     * 进入主界面或登录界面
     */
    private void enterMain(boolean isLogin) {
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // true opens the main screen and false the login screen. Finishing afterwards keeps the
        // splash off the back stack.
        if (isLogin)
            ActivityNavigator.startMainActivity(0, SplashActivity.this);
        else
            ActivityNavigator.startLoginActivity(0, SplashActivity.this);
        finish();
    }

    /**
     * 从LoginToken表中取回登录信息
     */
    private void restoreLoginFromDb() {
        loginToken = LoginToken.queryTokenAndUserInfo(getContentResolver());
        // Restores only when a row exists and no re-login was requested.
        if (loginToken != null && !reLogin) {

            verifyInfo = new BaseRequest.VerifyInfo();

            // Rebuilds the request credentials from the row, with a fixed OAuth version "2.0" and
            // scope "all" plus the stored tokens.
            verifyInfo.setClientId(AppConfig.appId);
            verifyInfo.setClientIp(DeviceUtils.getLocalIpAddress());
            verifyInfo.setOauthVersion("2.0");
            verifyInfo.setScope("all");
            verifyInfo.setAccessToken(loginToken.getToken());
            verifyInfo.setRefreshToken(loginToken.getReftoken());
            verifyInfo.setExpiresIn(loginToken.getExpresin());

            EApplication application = (EApplication) getApplication();
            com.caldario.mobilelib.bean.UserInfoBase userBase = new com.caldario.mobilelib.bean.UserInfoBase();
            // The stored user id must be a decimal string, or Long.parseLong throws
            // NumberFormatException.
            userBase.setUserId(Long.parseLong(loginToken.getUserid()));
            boolean isPhone = DataFormatUtils.isPhoneNumber(loginToken.getUserid());
            userBase.setIsMobile(isPhone);
            userBase.setAvatar(loginToken.getAvatar());
            userBase.setNickName(loginToken.getNickName());
            userBase.setMobile(loginToken.getMobile());
            userBase.setRealName(loginToken.getRealName());
            application.setUserInfoBase(userBase);

            // The in-memory credentials are set before the persistent writes, so they apply for
            // this session even if saving fails.
            ApiRequest.setVerifyInfo(verifyInfo);
            try {
                CWSys.setSharedSerializable("SHARE_KEY_USER_INFO_BASE", userBase);
                CWSys.setSharedLong("SHARE_PRE_CURR_LOGIN_USER", userBase.getUserId());
                // The phone key is suffixed per user, and it is written only when a mobile number
                // exists.
                if (!TextUtils.isEmpty(userBase.getMobile())){
                    CWSys.setSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE" + SharedPrefCache.getInstance().getUserSuffix(true),
                            userBase.getMobile());
                }

                CWSys.setSharedSerializable("SHARE_KEY_VERITIFY_INFO", verifyInfo);// 本地保存
            } catch (IOException e) {
                e.printStackTrace();
            }

            enterMain(true);
        } else {
            Log.d("SplashActivity", "数据库中没有数据");
            // 数据库中没数据
            reLogin = false;
            LoginToken.goToLauncherLogin(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1018 is handled. RESULT_OK retries the restore; any other result
        // closes the splash without opening another screen.
        if (requestCode == 1018) {
            Log.d("SplashActivity", "######launcher 登录成功返回#######");
            if (resultCode == Activity.RESULT_OK) {
                restoreLoginFromDb();
            } else {
                finish();
            }
        }
    }
}
