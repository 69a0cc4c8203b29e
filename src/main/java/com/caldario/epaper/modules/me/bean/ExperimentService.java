/*
 * Wraps the single boolean result of a free-trial request, read through isResult and never set
 * here.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 开通免费体验的结果：result 为 true 表示开通成功。
 */
public class ExperimentService implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean result;

    public boolean isResult() {
        return result;
    }
}
