/*
 * Holds two int requirement values, read through getReadtimes and getSpeekingtype. No setters
 * exist, so both stay 0 unless filled from outside.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 作业要求（WorkContents.requirementContent 中的 JSON）：readtimes 要求朗读次数，speekingtype 跟读方式。
 */
public class RequirementContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private int readtimes;
    private int speekingtype;

    public int getReadtimes() {
        return readtimes;
    }

    public int getSpeekingtype() {
        return speekingtype;
    }
}
