/*
 * One row of a catalogue tree. It wraps either a chapter or a text row and carries its own id and
 * parent id. Links to its parent and children, a free flag and a lock flag are added later. The
 * constructor sets only the ids and payloads, so parent and children stay null, isFree stays 0 and
 * suo stays false until setters run; getChildren can return null.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A row of the catalogue tree (LayersView): a chapter (catalogueInfo) or a text row (packageInfo).
 */
public class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int pId;
    private CatalogueInfo catalogueInfo;
    private PackageInfo packageInfo;
    private Node parent;
    private List<Node> children;
    private int isFree;
    /** 加锁 */
    private boolean suo;

    public int getId() {
        return id;
    }

    public int getpId() {
        return pId;
    }

    public CatalogueInfo getCatalogueInfo() {
        return catalogueInfo;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }

    public int getIsFree() {
        return isFree;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    public boolean isSuo() {
        return suo;
    }

    public void setSuo(boolean suo) {
        this.suo = suo;
    }

    public Node(int id, int pId, CatalogueInfo catalogueInfo, PackageInfo packageInfo) {
        this.id = id;
        this.pId = pId;
        this.catalogueInfo = catalogueInfo;
        this.packageInfo = packageInfo;
    }

    /**
     * The service-phone row.
     */
    public boolean isLastItem() {
        // The null check comes first, because chapter rows carry no packageInfo; they are
        // therefore never treated as the last item.
        return packageInfo != null && packageInfo.getType() == 1;
    }
}
