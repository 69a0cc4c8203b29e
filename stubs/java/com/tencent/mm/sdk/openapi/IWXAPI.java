package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the unserved WeChat SDK: only the members this app calls. The link to the WeChat
 * app, made by WXAPIFactory.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** Sends a share or sign-in request to WeChat; false when WeChat did not take it. */
    boolean sendReq(BaseReq req);
}
