/*
 * Checks the entered account and password, hands them to UserLoginHandler, and turns its callbacks
 * into view updates. doLogin writes the global AppConfig appId and secretKey, shows loading, and
 * starts the model login with this presenter as the LoginCallback. onSuccess and both onFailed
 * methods hide loading before they navigate home or show an error.
 */
package com.caldario.epaper.modules.login;

import android.text.TextUtils;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.AppConfig;

public class LoginPresenter implements LoginContract.LoginPresenter, LoginCallback {

    private LoginContract.LoginView view;
    private LoginContract.LoginModel model;
    private EApplication app;

    public LoginPresenter(EApplication app, LoginContract.LoginView view) {
        this.app = app;
        this.view = view;
        this.model = new UserLoginHandler();
    }


    @Override
    public void doLogin(String username, String loginPwd) {
        // Becomes true when the username looks like a phone number; the model uses it to mark the
        // account as a phone login.
        boolean appTag = false;

        // pick the client credentials for the current mode
		if (AppConfig.isDebugMode) {
			// These globals must be set before the model runs, since saveVerifyInfo later reads
			// AppConfig.appId as the client id.
			AppConfig.appId = AppConfig.clientAppId;
			AppConfig.secretKey = AppConfig.clientSecret;
		} else {
			AppConfig.appId = AppConfig.pushEnabled;
			AppConfig.secretKey = AppConfig.channelName;
		}

        // the view's error callbacks return true to stop the login
        if (TextUtils.isEmpty(username)) {
            // The checks form one else-if chain, so the password is only checked when the username
            // is non-empty and valid. When an error callback returns false, the login goes ahead
            // anyway.
            if (view.onAccountError(app.getApplicationContext().getString(
                    AppResources.StringRes.account_null))) {
                return;
            }
        } else if (!view.isValidAccount(username)) {
            if (view.onAccountError(app.getApplicationContext().getString(
                    AppResources.StringRes.account_format_wrong))) {
                return;
            }
        }

        else if (TextUtils.isEmpty(loginPwd)) {
            if (view.onPasswordError(app.getApplicationContext().getString(
                    AppResources.StringRes.password_null))) {
                return;
            }
        }

        // Phone-number detection runs after validation and does not block the login.
        if (DataFormatUtils.isPhoneNumber(username)) {
            appTag = true;
        }

        view.showLoading(true);
        model.login(app, username, loginPwd, this, appTag);
    }

    @Override
    public void onSuccess() {
        view.showLoading(false);
        view.navigateToHome();
    }

    @Override
    public void onFailed(Object error) {
        view.showLoading(false);
        // A failure without an error code shows a fixed string resource rather than the error
        // object.
        view.onLoginFailed(app.getApplicationContext().getString(AppResources.StringRes.connect_disable5));
    }

    @Override
    public void onFailed(int errorType, String errorData) {
        view.showLoading(false);
        // Typed failures show the server's message text unchanged.
        view.onLoginFailed(errorData);
    }
}
