package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * A text row of the book detail (title and content). type 1 is the service-phone row.
 */
public class PackageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int type;
    private String title;
    private String content;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public PackageInfo() {
    }

    public PackageInfo(int id, int type, String title, String content) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.content = content;
    }
}
