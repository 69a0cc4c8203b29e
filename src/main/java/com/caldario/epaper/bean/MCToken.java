package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 第三方平台令牌
 */
public class MCToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accessToken;

    private String refreshToken;

    private String tokenType;

    private long expiresIn;

    private String openId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getOpenId() {
        return openId;
    }
}
