/*
 * Serializable holder for the three values read from the QQ authorization response, all kept as
 * strings, including expires_in. The fields are set only in the constructor and have no setters,
 * so a built instance does not change.
 */
package com.caldario.epaper.modules.otherlogin.bean;

import java.io.Serializable;

/**
 * QQ授权返回的 openid、access_token、expires_in
 */
public class QQLoginParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String openid;

    private String access_token;

    private String expires_in;

    public QQLoginParam(String openid, String access_token, String expires_in) {
        this.openid = openid;
        this.access_token = access_token;
        this.expires_in = expires_in;
    }

    public String getOpenid() {
        return openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getExpires_in() {
        return expires_in;
    }
}
