/*
 * Splits the login into three roles. The presenter takes the entered username and password. The
 * view checks the account, reports errors and shows loading, failure or the home screen. The model
 * sends the login for the application and answers through LoginCallback.
 */
package com.caldario.epaper.modules.login;

import com.caldario.epaper.application.EApplication;

/**
 * 登录页（NewLoginActivity、RegisterActivity）与登录逻辑之间的约定
 */
public interface LoginContract {

    interface LoginView {

        boolean isValidAccount(String account);

        /**
         * @return true 时停止登录
         */
        boolean onAccountError(String error);

        /**
         * @return true 时停止登录
         */
        boolean onPasswordError(String error);

        void showLoading(boolean isLoading);

        void onLoginFailed(String error);

        /**
         * 登录成功
         */
        void navigateToHome();
    }

    interface LoginPresenter {
        void doLogin(String username, String loginPwd);
    }

    interface LoginModel {
        void login(EApplication application, String username, String loginPwd, LoginCallback callback, boolean appTag);
    }
}
