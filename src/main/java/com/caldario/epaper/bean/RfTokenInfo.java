package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 刷新令牌返回的新令牌
 */
public class RfTokenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String accessToken;

    private String refreshToken;

    private String expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }
}
