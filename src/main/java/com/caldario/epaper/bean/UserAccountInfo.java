package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 登录页保存的账号（最近登录的在前）
 */
public class UserAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String phoneNumber;

    private boolean phonelogin;

    private long userId;

    private String userPwd;

    private String avatar;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean getPhonelogin() {
        return phonelogin;
    }

    public void setPhonelogin(boolean phonelogin) {
        this.phonelogin = phonelogin;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
