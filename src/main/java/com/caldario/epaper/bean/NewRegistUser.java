package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 注册成功返回的用户
 */
public class NewRegistUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String mobile;

    public String getMobile() {
        return mobile;
    }
}
