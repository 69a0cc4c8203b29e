/*
 * Serializable type for a service price reply; it declares no data fields.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 服务价格信息。
 */
public class ServicePriceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
