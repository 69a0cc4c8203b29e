/*
 * Read-only shop entry for either a service or a book, told apart by salesType; it has getters
 * only, with no setters or constructor arguments. period is text here, whereas EpaperInfo keeps
 * period as an int, so copying between them needs a conversion.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * A service or book in the shop.
 */
public class NewBook implements Serializable {
    private static final long serialVersionUID = 1L;

    private int serviceId;
    private String serviceName;
    /** 0 服务, 1 书 */
    private int salesType;
    private String gradeName;
    private String period;
    private String logo;
    private int buyNum;

    public int getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getSalesType() {
        return salesType;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getPeriod() {
        return period;
    }

    public String getLogo() {
        return logo;
    }

    public int getBuyNum() {
        return buyNum;
    }
}
