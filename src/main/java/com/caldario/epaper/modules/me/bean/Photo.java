/*
 * Holds a single image url string, read only through getUrl.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 服务介绍图片。
 */
public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;

    public String getUrl() {
        return url;
    }
}
