package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the unserved WeChat SDK: only the members this app calls. A request sent to WeChat
 * through IWXAPI.sendReq.
 */
public abstract class BaseReq {
    public String transaction;
}
