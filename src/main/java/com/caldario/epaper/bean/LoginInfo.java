package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 登录返回的用户与令牌信息（MeAction.ACTION_GET_USER_TOKEN）
 */
public class LoginInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String avatar;

    private String nickName;

    private String mobile;

    private String realName;

    private String accessToken;

    private String refreshToken;

    private String expiresIn;

    private int errorcode;

    private String errorinfo;

    public String getUserId() {
        return userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRealName() {
        return realName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public int getErrorcode() {
        return errorcode;
    }

    public String getErrorinfo() {
        return errorinfo;
    }
}
