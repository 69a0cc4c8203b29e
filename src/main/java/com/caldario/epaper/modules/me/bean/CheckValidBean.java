/*
 * Public-field result of a permission check. isValid is an int flag rather than a boolean, and
 * services lists openable services.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 资源权限检查结果：isValid 1 表示有权限；否则 msg 为提示，services 为可开通的服务。
 */
public class CheckValidBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int isValid;
    public String msg;
    public List<CheckValidServiceBean> services;
}
