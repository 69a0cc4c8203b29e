/*
 * Serializable type returned for a feedback submission; it declares no data fields.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 意见反馈提交结果。
 */
public class Issued implements Serializable {
    private static final long serialVersionUID = 1L;
}
