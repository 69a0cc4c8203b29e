/*
 * Models one store item with its price list, trial rules, photos and an optional Promotion, all
 * read through getters. The nested Promotion and PromotionPrice types are read-only holders for a
 * discount price list and an end-time string. id is the only field with a setter, and it alone
 * drives equals and hashCode.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 商城中的服务或书籍。salesType 0 为服务（报刊），1 为书籍（bookId）；sign 3 为免费获取。
 * equals 只比较 id，所以只设了 id 的对象可用来查找。
 */
public class Service implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String logo;
    private String desc;
    private int sign;
    private int salesType;
    private int bookId;
    private int buycount;
    private String gradeName;
    private String period;
    private List<Price> price;
    private List<Trial> trial;
    private List<Photo> photos;
    private Promotion promotion;

    public int getId() {
        return id;
    }

    /**
     * This is the only mutator. Changing id on an object already stored in a hashed collection
     * moves it to another bucket, so lookups no longer find it.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getDesc() {
        return desc;
    }

    public int getSign() {
        return sign;
    }

    public int getSalesType() {
        return salesType;
    }

    public int getBookId() {
        return bookId;
    }

    public int getBuycount() {
        return buycount;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this Service. The
     * result is null when the field was never filled.
     */
    public List<Price> getPrice() {
        return price;
    }

    public List<Trial> getTrial() {
        return trial;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ints directly, so a bare object with only an id matches a loaded one even
        // though its name and lists are null.
        return o instanceof Service && ((Service) o).id == id;
    }

    @Override
    public int hashCode() {
        // The hash is the id itself: id 42 hashes to 42, which is consistent with equals.
        return id;
    }

    /**
     * 促销：价格表和截止时间（yyyy-MM-dd HH:mm:ss）。
     */
    public static class Promotion implements Serializable {
        /**
         * Both nested holders expose getters only, so their values stay at defaults unless filled
         * from outside.
         */
        private static final long serialVersionUID = 1L;

        private List<PromotionPrice> price;
        private String endTime;

        public List<PromotionPrice> getPrice() {
            return price;
        }

        public String getEndTime() {
            return endTime;
        }
    }

    /**
     * 促销价：oprice 原价，dprice 现价。
     */
    public static class PromotionPrice implements Serializable {
        private static final long serialVersionUID = 1L;

        private float oprice;
        private float dprice;

        public float getOprice() {
            return oprice;
        }

        public float getDprice() {
            return dprice;
        }
    }
}
