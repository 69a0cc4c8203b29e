/*
 * Serializable type for a points ranking reply; it declares no data fields.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 积分排行。
 */
public class UserPointRankBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
