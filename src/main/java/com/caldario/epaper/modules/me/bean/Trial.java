/*
 * Read-only trial rule made of three ints: type id, count and sum. No setters exist, so all three
 * stay 0 unless filled from outside.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 试用规则：trlaltypeId 5 为免费体验，trlalsum 天数，trlalcount 已试用次数。
 */
public class Trial implements Serializable {
    private static final long serialVersionUID = 1L;

    private int trlaltypeId;
    private int trlalcount;
    private int trlalsum;

    public int getTrlaltypeId() {
        return trlaltypeId;
    }

    public int getTrlalcount() {
        return trlalcount;
    }

    public int getTrlalsum() {
        return trlalsum;
    }
}
