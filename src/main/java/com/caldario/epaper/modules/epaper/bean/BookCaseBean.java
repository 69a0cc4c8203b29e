package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 用户书籍 (get_user_product_by_key). pageCount is compared with the number of items
 * shown, so the server sends the total count of matches in it.
 */
public class BookCaseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<EpaperInfo> product;
    public int pageCount;

    public List<EpaperInfo> getProduct() {
        return product;
    }
}
