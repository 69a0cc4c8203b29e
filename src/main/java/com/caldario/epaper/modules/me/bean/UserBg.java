/*
 * Holds one background string for the personal page, read only through getBackGround.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 个人中心背景图。
 */
public class UserBg implements Serializable {
    private static final long serialVersionUID = 1L;

    private String backGround;

    public String getBackGround() {
        return backGround;
    }
}
