/*
 * Read-only record of one class member's name, mobile, role code and admin flag. Both codes are
 * plain ints, and nothing in this class sets any field.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 班级中的一员：rote 角色（老师/学生），isAdmin 1 为班主任。
 */
public class Member implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userName;
    private String mobile;
    private int rote;
    private int isAdmin;

    public String getUserName() {
        return userName;
    }

    public String getMobile() {
        return mobile;
    }

    public int getRote() {
        return rote;
    }

    public int getIsAdmin() {
        return isAdmin;
    }
}
