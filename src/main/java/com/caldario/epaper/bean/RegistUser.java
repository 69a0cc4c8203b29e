package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 注册结果（旧版注册页返回）
 */
public class RegistUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private long userId;

    public long getUserId() {
        return userId;
    }
}
