package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 旧版登录页保存的账号
 */
public class LoginAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long userId;

    private String userPwd;

    /**
     * 1：记住密码
     */
    public int remenberPassword;

    public long getUserId() {
        return userId;
    }

    public String getUserPwd() {
        return userPwd;
    }
}
