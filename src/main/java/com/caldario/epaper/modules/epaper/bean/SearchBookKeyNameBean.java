/*
 * Holds one popular search keyword in a public field, with no accessors.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 热门搜索词.
 */
public class SearchBookKeyNameBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String keyName;
}
