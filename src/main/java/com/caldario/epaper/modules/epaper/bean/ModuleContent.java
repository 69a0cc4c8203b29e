/*
 * Describes one resource of a module: names, type, file paths and download details. Its identity
 * is the pair versionId and parentVersionId, since equals and hashCode, through the same helper,
 * read just those two fields. Two copies of one resource from different sources therefore compare
 * equal even when their names, paths or download details differ.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 模块资源. resourceFile and refAnswerFile are paths relative to the package's base directory;
 * resourceUrl/fileSize are for single-resource download (type-1 chapters). isDeleted "1" hides it.
 * Two are equal when versionId and parentVersionId match.
 */
public class ModuleContent implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A public String, unlike the private fields, and left out of both equals and hashCode.
     */
    public String isDeleted;
    private String resourceName;
    private String resourceType;
    private String versionId;
    private String parentVersionId;
    private String resourceFile;
    private String refAnswerFile;
    private String resourceUrl;
    private String fileSize;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getParentVersionId() {
        return parentVersionId;
    }

    public void setParentVersionId(String parentVersionId) {
        this.parentVersionId = parentVersionId;
    }

    public String getResourceFile() {
        return resourceFile;
    }

    public void setResourceFile(String resourceFile) {
        this.resourceFile = resourceFile;
    }

    public String getRefAnswerFile() {
        return refAnswerFile;
    }

    public void setRefAnswerFile(String refAnswerFile) {
        this.refAnswerFile = refAnswerFile;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModuleContent)) {
            return false;
        }
        ModuleContent other = (ModuleContent) o;
        // Both ids must match under a null-safe compare. For example, (v1, null) equals (v1, null)
        // but not (v1, p1).
        return same(versionId, other.versionId) && same(parentVersionId, other.parentVersionId);
    }

    @Override
    public int hashCode() {
        // Combines the ids as hash(versionId) * 31 + hash(parentVersionId), with null counting as
        // 0, so equal pairs hash alike; both ids null gives 0.
        return (versionId == null ? 0 : versionId.hashCode()) * 31
                + (parentVersionId == null ? 0 : parentVersionId.hashCode());
    }

    /**
     * Null-safe string equality: two nulls match, while a null and a non-null never do.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
