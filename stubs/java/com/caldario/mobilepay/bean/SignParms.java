/*
 * Serializable order fields, each with a plain getter and setter that store and return the value
 * unchecked.
 */
package com.caldario.mobilepay.bean;

import java.io.Serializable;

/**
 * Stand-in for the maker's unserved payment library (com.caldario.mobilepay): only the members
 * this app calls. The order fields that the server signs before a payment.
 */
public class SignParms implements Serializable {
    private static final long serialVersionUID = 1L;

    private int brandId;
    private String serviceId;
    private long userId;
    private String userName;
    private double total_fee;
    private int goods_num;

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public double getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(double total_fee) {
        this.total_fee = total_fee;
    }

    public int getGoods_num() {
        return goods_num;
    }

    public void setGoods_num(int goods_num) {
        this.goods_num = goods_num;
    }
}
