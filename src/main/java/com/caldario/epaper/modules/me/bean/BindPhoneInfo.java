/*
 * Carries the mobile number returned after binding. The field is only read here and never set.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 绑定手机的结果。
 */
public class BindPhoneInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
