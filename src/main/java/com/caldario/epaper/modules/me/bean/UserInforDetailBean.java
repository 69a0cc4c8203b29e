/*
 * Read-only user detail: a long userId, real name, avatar string and int level. Nothing here sets
 * a field, so each starts at null or zero.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 用户详细信息：头像、等级、姓名。
 */
public class UserInforDetailBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private long userId;
    private String realName;
    private String avatar;
    private int level;

    public long getUserId() {
        return userId;
    }

    public String getRealName() {
        return realName;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getLevel() {
        return level;
    }
}
