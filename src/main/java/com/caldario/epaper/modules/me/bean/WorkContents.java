/*
 * Describes one resource inside an assigned work, together with local progress and list-position
 * state. Identity comes from four id strings. equals checks them null-safely through same, and
 * hashCode joins them into one string so the two methods agree. Scores, status, download state and
 * positions can change without moving the object in a hashed collection, but the id setters and
 * the public parentVersionId cannot.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 作业中的一个资源：书 packageId、章节 cId、模块 moduleId、资源 versionId / parentVersionId。
 * requirementContent 是作业要求的 JSON（见 RequirementContent）；doWorkId 是数字字符串，
 * 提交过才大于 0。workStatus、actualScore 是做题后的状态和得分，downloadStatus、
 * groupPosition、childPosition 只在本地列表中使用。
 * equals 比较 packageId、cId、versionId、parentVersionId 四个 id。
 */
public class WorkContents implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These public fields can be written directly. parentVersionId is one of the identity keys, so
     * writing it while the object is in a HashSet or is a HashMap key stops lookups from finding
     * it.
     */
    public int moduleId;
    public int contentId;
    public String parentVersionId;
    public String requirementContent;
    public String resourceUrl;
    public int workTag;
    public int workStatus;
    public float actualScore;
    /**
     * Both start at -1, a value no list index takes, rather than the int default 0.
     */
    public int groupPosition = -1;
    public int childPosition = -1;
    private String packageId;
    private String cId;
    private String versionId;
    private String resourceName;
    private String resourceType;
    private String commentContent;
    private String checkedResource;
    private String doWorkId;
    private String doWorkPackageUrl;
    private int submitCount;
    private float workScore;
    private int downloadStatus;

    public int getModuleId() {
        return moduleId;
    }

    public int getContentId() {
        return contentId;
    }

    public String getPackageId() {
        return packageId;
    }

    /**
     * Setting any of packageId, cId, versionId or parentVersionId changes the results of equals
     * and hashCode.
     */
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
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

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getRequirementContent() {
        return requirementContent;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public String getCheckedResource() {
        return checkedResource;
    }

    public String getDoWorkId() {
        return doWorkId;
    }

    public void setDoWorkPackageUrl(String doWorkPackageUrl) {
        this.doWorkPackageUrl = doWorkPackageUrl;
    }

    public int getSubmitCount() {
        return submitCount;
    }

    public void setSubmitCount(int submitCount) {
        this.submitCount = submitCount;
    }

    public float getWorkScore() {
        return workScore;
    }

    public float getActualScore() {
        return actualScore;
    }

    public void setActualScore(float actualScore) {
        this.actualScore = actualScore;
    }

    public void setWorkStatus(int workStatus) {
        this.workStatus = workStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WorkContents)) {
            return false;
        }
        WorkContents w = (WorkContents) o;
        // All four ids must match. With the same packageId and cId but versionIds "7" and "8" the
        // result is false; two nulls in the same slot count as a match.
        return same(packageId, w.packageId) && same(cId, w.cId)
                && same(versionId, w.versionId) && same(parentVersionId, w.parentVersionId);
    }

    /**
     * Null-safe string equality, where null equals only null.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Concatenation turns null into "null", so hashing never throws; ids p1, c2, v3 and null
        // give the key "p1_c2_v3_null". Ids containing underscores can build the same key from
        // different parts, and equals still separates them.
        return (packageId + "_" + cId + "_" + versionId + "_" + parentVersionId).hashCode();
    }
}
