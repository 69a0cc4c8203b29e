/*
 * Public-field record of one openable service, with an int id, a display name and a logo string.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 可开通某资源的一个服务（CheckValidBean.services 的一项）。
 */
public class CheckValidServiceBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String logo;
}
