/*
 * Serializable holder for an order's fields, filled through setters and read back only through
 * getName(), getPrice(), getNumber() and getSingParms(); it stores values as given, with no
 * checks.
 */
package com.caldario.mobilepay.bean;

import com.caldario.libs.utils.volley.BaseRequest;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the maker's unserved payment library (com.caldario.mobilepay): only the members
 * this app calls. What the payment screen (EMainActivity) is given under the PAY_DETAIL extra:
 * the goods, the price and the signed order.
 */
public class PayDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private BaseRequest.VerifyInfo verifyInfo;
    private long userId;
    private String username;
    private String buymsg;
    private String name;
    private String icon;
    private double price;
    private String desc;
    private int number;
    private String notifyUrl;
    private int buyType;
    private String titleRight;
    private String secondText;
    private SignParms singParms;
    private List<String> buyMsgs;
    private int typeId;
    private int isBuy;

    public void setVerifyInfo(BaseRequest.VerifyInfo verifyInfo) {
        this.verifyInfo = verifyInfo;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setBuymsg(String buymsg) {
        this.buymsg = buymsg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setBuyType(int buyType) {
        this.buyType = buyType;
    }

    public void setTitleRight(String titleRight) {
        this.titleRight = titleRight;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    public SignParms getSingParms() {
        return singParms;
    }

    public void setSingParms(SignParms singParms) {
        this.singParms = singParms;
    }

    public void setBuyMsgs(List<String> buyMsgs) {
        this.buyMsgs = buyMsgs;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setIsBuy(int isBuy) {
        this.isBuy = isBuy;
    }
}
