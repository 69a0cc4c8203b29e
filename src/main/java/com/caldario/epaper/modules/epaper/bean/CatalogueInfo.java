package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 目录 (章节). type 1: a node whose resources are listed and downloaded one by one; otherwise the chapter is one zip (downLoadUrl, hash, fileSize).
 */
public class CatalogueInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int isFree;
    private int type;
    private String hash;
    private String downLoadUrl;
    private String fileSize;
    private List<CatalogueInfo> children;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIsFree() {
        return isFree;
    }

    public int getType() {
        return type;
    }

    public String getHash() {
        return hash;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    public List<CatalogueInfo> getChildren() {
        return children;
    }
}
