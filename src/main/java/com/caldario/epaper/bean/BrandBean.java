package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 登录页可选的品牌
 */
public class BrandBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String brandName;

    private int brandId;

    private int iconRes;

    public BrandBean(String brandName, int brandId, int iconRes) {
        this.brandName = brandName;
        this.brandId = brandId;
        this.iconRes = iconRes;
    }

    public String getBrandName() {
        return brandName;
    }

    public int getBrandId() {
        return brandId;
    }

    public int getIconRes() {
        return iconRes;
    }
}
