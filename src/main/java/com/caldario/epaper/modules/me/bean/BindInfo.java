/*
 * Holds the mobile number reported as bound to the account, readable only through getMobile.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 账号的手机绑定信息。
 */
public class BindInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
