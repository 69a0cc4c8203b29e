package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for the unserved Tencent QQ SDK: only the members this app calls. There is no QQ app
 * here, so every share answers "not installed" through IUiListener.onError. Only a test's own call
 * to setQQInstalled(true) makes shares complete; the last shared parameters are then kept in
 * lastShareParams.
 */
public class Tencent {
    /** Error code reported when QQ is not installed. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    private static boolean qqInstalled = false;
    /** The parameters of the last share that was taken (only when QQ counts as installed). */
    public static Bundle lastShareParams;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** For tests only: whether QQ counts as installed. */
    public static void setQQInstalled(boolean installed) {
        qqInstalled = installed;
    }

    public String getAppId() {
        return appId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    /**
     * QQ sign-in. Without QQ it answers "not installed" through IUiListener.onError and returns the
     * same code; nothing else is ever delivered.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ未安装", null));
        }
        return ERROR_QQ_NOT_INSTALLED;
    }

    private void share(Bundle params, IUiListener listener) {
        if (!qqInstalled) {
            if (listener != null) {
                listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ未安装", null));
            }
            return;
        }
        lastShareParams = params;
        if (listener != null) {
            listener.onComplete(new JSONObject());
        }
    }

    /**
     * Hands a result of the QQ share screen to the listener. Without QQ no such screen is ever
     * opened, so there is nothing to hand over and this answers false.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
