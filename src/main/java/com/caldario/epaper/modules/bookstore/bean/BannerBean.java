package com.caldario.epaper.modules.bookstore.bean;

import java.io.Serializable;

/**
 * 书城轮播广告：图片，点击后打开链接地址（linkType 2）或购买服务（其他类型，serviceId）。
 */
public class BannerBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String photo;
    /** 2 链接地址，其他为服务 */
    private int linkType;
    private String linkAddress;
    private int serviceId;

    public String getPhoto() {
        return photo;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getLinkAddress() {
        return linkAddress;
    }

    public int getServiceId() {
        return serviceId;
    }
}
