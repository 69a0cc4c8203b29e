package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the unserved WeChat SDK: only the members this app calls. There is no WeChat app
 * here: isWXAppInstalled answers false and sendReq takes nothing. Only a test's own call to
 * setWXAppInstalled(true) makes WeChat count as installed; sendReq then takes the request and
 * keeps it in lastReq.
 */
public class WXAPIFactory {
    private static boolean wxAppInstalled = false;
    /** The last request WeChat took (only when it counts as installed). */
    public static BaseReq lastReq;

    /** For tests only: whether WeChat counts as installed. */
    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return wxAppInstalled;
            }

            @Override
            public boolean isWXAppInstalled() {
                return wxAppInstalled;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!wxAppInstalled) {
                    return false;
                }
                lastReq = req;
                return true;
            }
        };
    }
}
