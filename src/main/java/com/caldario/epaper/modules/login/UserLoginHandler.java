/*
 * Runs the token request through MeDao and, on success, persists the session before telling the
 * caller. saveLoginState builds the in-memory user, writes it and the current-user keys to shared
 * storage, resets cached school and class choices, and merges the account into the saved account
 * list. saveVerifyInfo then stores the OAuth tokens and installs them on HttpRequest. Only after
 * both steps does callback.onSuccess run, so the presenter navigates home with the session already
 * in place, while failures go straight to the callback.
 */
package com.caldario.epaper.modules.login;

import android.text.TextUtils;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.LoginInfo;
import com.caldario.epaper.bean.UserAccountInfo;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserLoginHandler implements LoginContract.LoginModel {

    @Override
    public void login(final EApplication application, final String username, final String loginPwd,
                      final LoginCallback callback, final boolean appTag) {
        MeDao.getInstance().getUserToken(application, username, loginPwd, new RequestCallback() {
            @Override
            public void success(Object data) {
                // The request's data must be a LoginInfo; any other type fails this cast.
                final LoginInfo loginInfo = (LoginInfo) data;
                saveLoginState(loginInfo, application, appTag, loginPwd);

                saveVerifyInfo(loginInfo);

                callback.onSuccess();
            }

            @Override
            public void failed(int errorType, Object data) {
                // String.valueOf turns a null payload into the text null rather than passing null
                // on.
                callback.onFailed(errorType, String.valueOf(data));
            }

            @Override
            public void failed(Object error) {
                callback.onFailed(error);
            }
        });
    }

    /**
     * UserInfoBase and UserAccountInfo are both filled from the same LoginInfo, and only the
     * account entry keeps the password.
     */
    private void saveLoginState(final LoginInfo loginInfo, EApplication application,
                                boolean appTag, final String loginPwd) {
        final UserInfoBase user = new UserInfoBase();
        // The response's user id must be a decimal long string, since Long.parseLong throws
        // NumberFormatException otherwise.
        user.setUserId(Long.parseLong(loginInfo.getUserId()));
        user.setIsMobile(appTag);
        user.setAvatar(loginInfo.getAvatar());
        user.setNickName(loginInfo.getNickName());

        user.setMobile(loginInfo.getMobile());
        user.setRealName(loginInfo.getRealName());

        application.setUserInfoBase(user);

        // A static field, so the mobile number is visible app-wide until the next login overwrites
        // it.
        EApplication.appTag = loginInfo.getMobile();

        final UserAccountInfo userAccountInfo = new UserAccountInfo();
        userAccountInfo.setPhoneNumber(loginInfo.getMobile());
        userAccountInfo.setPhonelogin(appTag);
        userAccountInfo.setUserId(Long.parseLong(loginInfo.getUserId()));
        userAccountInfo.setUserPwd(loginPwd);
        userAccountInfo.setAvatar(loginInfo.getAvatar());

        try {
            // Writes the new user and its id, then writes null over this user's chosen school and
            // the shared default class and class list. The same three values are cleared in the
            // application, so no choice from an earlier session remains.
            CWSys.setSharedSerializable("SHARE_KEY_USER_INFO_BASE", user);
            CWSys.setSharedLong("SHARE_PRE_CURR_LOGIN_USER", user.getUserId());
            CWSys.setSharedSerializable("SHARE_KEY_CHOOSE_SCHOOL"
                            + user.getUserId(), null);
            SharedPrefCache.getInstance()
                    .saveSerializable("SHARE_KEY_CLASS_DEFAULT", (Serializable) null);
            SharedPrefCache.getInstance()
                    .saveSerializable("SHARE_KEY_CLASS_LIST", (Serializable) null);
            application.setChosenSchool(null);
            application.setDefaultClazz(null);
            application.setClassList(null);

            // The phone key carries SharedPrefCache's user suffix, and it is written only when the
            // mobile number is non-empty.
            if (!TextUtils.isEmpty(user.getMobile())) {
                CWSys.setSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE"
                        + SharedPrefCache.getInstance().getUserSuffix(true), user.getMobile());
            }
        } catch (IOException e) {
            // An IOException here is only printed; the account list merge below still runs.
            e.printStackTrace();
        }

        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_USER_ACCOUNT_LIST",
                new RequestCallback() {
                    @Override
                    public void success(Object data) {
                        List localList = null;
                        // Anything that is not a List, including null, starts a new empty list.
                        if (data instanceof List<?>) {
                            localList = (ArrayList<?>) data;
                        } else {
                            localList = new ArrayList<Object>();
                        }

                        // In debug mode the account list is neither updated nor saved.
                        if (!AppConfig.isDebugMode) {
                            // Removes every earlier entry with the same user id, and i-- steps
                            // back after a removal so the element that shifted into slot i is also
                            // checked. For user 7, ids [7, 3, 7] become [3], and the insert below
                            // gives [7 (new), 3].
                            for (int i = 0; i < localList.size(); i++) {
                                if (((UserAccountInfo) localList.get(i)).getUserId() == userAccountInfo
                                        .getUserId()) {
                                    localList.remove(i--);
                                }
                            }
                            // When appId equals this literal, earlier accounts are dropped and
                            // only the new one is kept.
                            if ("YOUR_CLIENT_ID".equals(AppConfig.appId)) {
                                localList.clear();
                            }
                            // The newest login goes first in the saved list.
                            localList.add(0, userAccountInfo);
                            SharedPrefCache.getInstance()
                                    .saveSerializable("SHARE_KEY_USER_ACCOUNT_LIST",
                                            (Serializable) localList, false);
                        }
                    }

                    @Override
                    public void failed(int errorType, Object data) {
                        // A load failure replaces the stored list with a one-entry list holding
                        // only the new account.
                        saveAccountList(userAccountInfo);
                    }

                    @Override
                    public void failed(Object error) {
                        saveAccountList(userAccountInfo);
                    }
                }, false);
    }

    private void saveAccountList(UserAccountInfo userAccountInfo) {
        if (!AppConfig.isDebugMode) {
            List<UserAccountInfo> accountList = new ArrayList<>();
            accountList.add(userAccountInfo);
            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_USER_ACCOUNT_LIST", (Serializable) accountList, false);
        }
    }

    public void saveVerifyInfo(LoginInfo result) {
        // The token fields come from the login response, and the client id is whatever doLogin
        // last placed in AppConfig.appId.
        BaseRequest.VerifyInfo verifyInfo = new BaseRequest.VerifyInfo();
        verifyInfo.setAccessToken(result.getAccessToken());
        verifyInfo.setClientId(AppConfig.appId);
        verifyInfo.setClientIp(DeviceUtils.getLocalIpAddress());

        verifyInfo.setOauthVersion("2.0");
        verifyInfo.setScope("all");
        verifyInfo.setRefreshToken(result.getRefreshToken());
        verifyInfo.setExpiresIn(result.getExpiresIn());

        try {
            CWSys.setSharedSerializable("SHARE_KEY_VERITIFY_INFO", verifyInfo);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block installs the tokens on HttpRequest even when saving them throws,
            // so later requests in this session still carry them.
            HttpRequest.setVerifyInfo(verifyInfo);
        }
    }
}
