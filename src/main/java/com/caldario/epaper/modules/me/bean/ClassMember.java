/*
 * Read-only pair of user name and avatar for one class member. Nothing here sets either field, so
 * both stay null unless filled externally.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 班级成员（班级详情的头像列表）。
 */
public class ClassMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userName;
    private String avatar;

    public String getUserName() {
        return userName;
    }

    public String getAvatar() {
        return avatar;
    }
}
