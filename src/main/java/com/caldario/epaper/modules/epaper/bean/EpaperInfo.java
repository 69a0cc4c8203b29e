/*
 * Describes one book product as shown in several lists, with a nested Server for the service it
 * belongs to. Identity rests on packageId alone, since equals and hashCode read only that field.
 * Two entries with different names, covers or productIds but the same packageId therefore count as
 * one book in sets, in map keys and in list lookups such as contains or indexOf.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 书本 (product) on the desk, in the shop and in the book lists. Two are equal when their
 * packageId matches.
 */
public class EpaperInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * productId and isBookCase are public and read or written directly, unlike the private fields
     * below, and neither takes part in equality.
     */
    public String productId;
    /** 1 = 已加入书桌 */
    public int isBookCase;
    private String packageId;
    private String productName;
    private String cover;
    private String bookIntro;
    private int grade;
    private int subjectId;
    private int period;
    private int packageType;
    private String serverName;
    private int serverId;
    private int salesType;
    private int isFree;
    /** 1 = 考试书 */
    private int required;
    /**
     * Nested service object, held apart from the flat serverName and serverId fields; nothing in
     * this class keeps the two in step.
     */
    private Server server;
    /** 本地文件大小 (offline list only) */
    private long length;
    /** 本地章节数 (offline list only) */
    private int size;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setBookIntro(String bookIntro) {
        this.bookIntro = bookIntro;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerId() {
        return serverId;
    }

    public int getSalesType() {
        return salesType;
    }

    public int getIsFree() {
        return isFree;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        // Same-reference shortcut before the field compare.
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) is false; an instance of a subclass with a
        // matching packageId still compares equal.
        if (!(o instanceof EpaperInfo)) {
            return false;
        }
        String other = ((EpaperInfo) o).packageId;
        // Null-safe compare: two books that both lack a packageId are equal to each other, e.g.
        // two fresh instances on which setPackageId was never called.
        return packageId == null ? other == null : packageId.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null packageId hashes to 0 and equal packageIds give equal hashes.
        // Calling setPackageId while the object is in a HashSet or is a HashMap key leaves it
        // filed under the old hash.
        return packageId == null ? 0 : packageId.hashCode();
    }

    /**
     * 服务
     */
    public static class Server implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Server must be Serializable itself, or serializing an EpaperInfo with a non-null server
         * fails; required has a getter but no setter, unlike the other fields here.
         */
        private int id;
        private String name;
        private String logo;
        /** 1 = 考试服务 */
        private int required;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public int getRequired() {
            return required;
        }
    }
}
