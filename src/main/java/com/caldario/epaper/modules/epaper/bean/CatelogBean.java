/*
 * Holds a book's catalogue reply: a tree of CatalogueInfo chapters, two chapter counts, an order
 * flag and the book's PackagesBean details. The class has getters only and no setters or
 * constructor, so its values come from whatever fills the fields when the reply is parsed.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 书本目录 (catalogues_package).
 */
public class CatelogBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<CatalogueInfo> catalogues;
    /** 已更新章节数 */
    private int published;
    /** 总章节数 */
    private int periods;
    /** 1 = 倒序 */
    private int isdesc;
    private PackagesBean packages;

    public List<CatalogueInfo> getCatalogues() {
        return catalogues;
    }

    public int getPublished() {
        return published;
    }

    public int getPeriods() {
        return periods;
    }

    public int getIsdesc() {
        return isdesc;
    }

    public PackagesBean getPackages() {
        return packages;
    }
}
