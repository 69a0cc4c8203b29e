/*
 * Serializable bookcase result pairing a list of EpaperInfo products with an int total count, both
 * read through getters and never set here.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 用户书柜 (select_epage_user_bookcase).
 */
public class UserEpage implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<EpaperInfo> product;
    private int totalCount;

    public List<EpaperInfo> getProduct() {
        return product;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
