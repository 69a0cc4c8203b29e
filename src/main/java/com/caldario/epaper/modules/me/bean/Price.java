/*
 * Read-only price entry pairing a float amount with an int unit count. Nothing here sets either
 * field.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 服务价格：price 元，unit 为购买单位（月数）。
 */
public class Price implements Serializable {
    private static final long serialVersionUID = 1L;

    private float price;
    private int unit;

    public float getPrice() {
        return price;
    }

    public int getUnit() {
        return unit;
    }
}
