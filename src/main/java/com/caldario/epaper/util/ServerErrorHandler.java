/*
 * Logs each failure with the user id and the request URL. On the listed token codes, or on an
 * authentication failure, it calls ActivityNavigator.startDialogActivity, but only when the
 * context is an Activity that is still live. success is empty, so a subclass that needs the
 * returned data must override it. The context is held for the callback's lifetime.
 */
package com.caldario.epaper.util;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.RequestCallback;

/**
 * 请求回调的默认错误处理：登录失效（错误码17、27、10004或认证失败）时弹出重新登录提示，
 * 其它错误只记录日志，由子类自行提示。
 */
public class ServerErrorHandler extends RequestCallback {

    /**
     * Compared against the error's whole toString(), so this path applies only when the error text
     * matches exactly and the error is not already an AuthFailureError.
     */
    private static final String AUTH_FAILURE_MESSAGE =
            "com.android.volley.NoConnectionError: java.io.IOException: No authentication challenges found";

    private Context context;

    private String userId;

    public ServerErrorHandler(Context context) {
        // With no user id, the log line reads "user null".
        this(context, null);
    }

    public ServerErrorHandler(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    @Override
    public void success(Object data) {
    }

    @Override
    public void failed(int errorCode, Object error) {
        CWLog.e("ServerErrorHandler", "user " + userId + " request" + getUrl() + " failed: " + errorCode + " " + error);
        if (errorCode == 17 || errorCode == 27 || errorCode == 10004) {
            showTokenExpired();
        }
    }

    @Override
    public void failed(Object error) {
        CWLog.e("ServerErrorHandler", "user " + userId + " request" + getUrl() + " failed: " + error);
        if (error instanceof AuthFailureError
                || (error != null && AUTH_FAILURE_MESSAGE.equals(error.toString()))) {
            showTokenExpired();
        }
    }

    private void showTokenExpired() {
        // An application context, or an activity that is already finishing, skips the prompt
        // silently, because no dialog can be shown on top of it.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            ActivityNavigator.startDialogActivity((Activity) context);
        }
    }
}
