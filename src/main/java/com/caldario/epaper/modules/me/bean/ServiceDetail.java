/*
 * Tracks one service's state for the user. Server fields such as sign, expiry, purchase and VIP
 * flags sit beside the deleted and select flags, which callers toggle through setters. serviceType
 * alone defines equality and hash, so every setter except setServiceType leaves identity
 * unchanged.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 用户对一个服务的开通状态（serviceState 返回，缓存在 SHARE_KEY_SERVICE_DETAIL_LIST）。
 * sign：0 按期购买，1 永久，3 免费获取；isFree 1 为试用。select、deleted 是本地标记。
 * equals 只比较 serviceType（服务 id），所以只设了 serviceType 的对象可用来查找。
 */
public class ServiceDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private int serviceType;
    private String serviceTypeName;
    private int sign;
    /**
     * Named bExpired, so its accessors are isbExpired and setbExpired rather than isExpired.
     */
    private boolean bExpired;
    private boolean isBuy;
    private boolean isVip;
    private int isFree;
    private String expireTime;
    private int surplusData;
    /**
     * isShow has a setter but no getter in this class.
     */
    private int isShow;
    private boolean deleted;
    private boolean select;

    public int getServiceType() {
        return serviceType;
    }

    /**
     * Changing serviceType changes both equals and hashCode. Set it before the object goes into a
     * hashed collection, not after.
     */
    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceTypeName() {
        return serviceTypeName;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public boolean isbExpired() {
        return bExpired;
    }

    public void setbExpired(boolean bExpired) {
        this.bExpired = bExpired;
    }

    public boolean isBuy() {
        return isBuy;
    }

    public boolean isVip() {
        return isVip;
    }

    public int getIsFree() {
        return isFree;
    }

    public String getExpireTime() {
        return expireTime;
    }

    /**
     * 剩余天数。
     */
    public int getSurplusData() {
        return surplusData;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public boolean equals(Object o) {
        // Two details for the same service type are equal even if one is expired and the other
        // selected. contains or indexOf therefore find an outdated entry as readily as a current
        // one.
        return o instanceof ServiceDetail && ((ServiceDetail) o).serviceType == serviceType;
    }

    @Override
    public int hashCode() {
        // The service type doubles as the hash code, matching equals.
        return serviceType;
    }
}
