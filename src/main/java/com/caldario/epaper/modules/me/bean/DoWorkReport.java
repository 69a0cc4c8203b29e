/*
 * Serializable type for one work report entry; it declares no data fields.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 作业报告的一项。
 */
public class DoWorkReport implements Serializable {
    private static final long serialVersionUID = 1L;
}
