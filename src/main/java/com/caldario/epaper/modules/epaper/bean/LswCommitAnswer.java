/*
 * Request body for committing a listen-speak work, filled through setters; textWorkAnswers is the
 * only field with a getter, so the rest is read back only by serialization of the fields. The
 * per-question answers are not nested objects but one prebuilt string. Callers must therefore turn
 * their LswSubCommitAnswer list into that array text themselves before calling setTextWorkAnswers.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * Body of the listen-speak commit. textWorkAnswers is sent as a JSON array.
 */
public class LswCommitAnswer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String workId;
    private int audioAnswerSize;
    /**
     * Integer rather than int, so classId can be left null, whereas each int field falls back to 0
     * if never set.
     */
    private Integer classId;
    private String packageId;
    private String cId;
    private int workLong;
    private int workType;
    private int brandId;
    private String userName;
    private int contentId;
    /**
     * workScore is a float, while contentId and moduleId are ints. Copying scores from Questions
     * or LswScoreResult needs no conversion, but callers must not round them to ints here.
     */
    private float workScore;
    private int moduleId;
    private String versionId;
    private String parentVersionId;
    private String resourceName;
    private String resourceType;
    /**
     * Already-serialized text, not a list. If this object is turned into JSON field by field, the
     * value appears as one string field holding the array text rather than as a nested JSON array.
     */
    private String textWorkAnswers;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public void setAudioAnswerSize(int audioAnswerSize) {
        this.audioAnswerSize = audioAnswerSize;
    }

    public void setClassId(Integer classId) {
        this.classId = classId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public void setWorkLong(int workLong) {
        this.workLong = workLong;
    }

    public void setWorkType(int workType) {
        this.workType = workType;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public void setWorkScore(float workScore) {
        this.workScore = workScore;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void setParentVersionId(String parentVersionId) {
        this.parentVersionId = parentVersionId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * The getter lets a caller check or rebuild the answer text after it has been set.
     */
    public String getTextWorkAnswers() {
        return textWorkAnswers;
    }

    public void setTextWorkAnswers(String textWorkAnswers) {
        this.textWorkAnswers = textWorkAnswers;
    }
}
