package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the unserved WeChat SDK: only the members this app calls. WeChat's answer to a
 * request.
 */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
}
