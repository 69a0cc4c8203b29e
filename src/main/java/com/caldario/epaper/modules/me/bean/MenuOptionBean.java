/*
 * Pairs an icon resource id with label text. Both are set only through the constructor, since no
 * setters exist, so neither changes after construction.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 底部菜单的一项：图标资源和文字。
 */
public class MenuOptionBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int resId;
    private String optionText;

    public int getResId() {
        return resId;
    }

    public String getOptionText() {
        return optionText;
    }

    public MenuOptionBean(int resId, String optionText) {
        this.resId = resId;
        this.optionText = optionText;
    }
}
