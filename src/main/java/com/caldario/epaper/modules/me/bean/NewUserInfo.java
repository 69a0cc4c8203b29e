/*
 * Serializable type for a user found by phone; it declares no data fields.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 按手机号查询到的用户。
 */
public class NewUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
