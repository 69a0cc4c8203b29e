/*
 * Holds one work or study record as plain fields and turns itself into JSON through Gson in
 * toString. Gson reads fields directly, so fields that have only a setter here still appear in the
 * JSON, and Gson parsing fills them too. These are oldDoWorkId, sessionId, userId, userName,
 * brandId, jsonVersion, userAnswer, refAnswer, createTime, hasNoAnswers and workScore.
 * submitStatus and progress are changed in place by their setters while the record moves through
 * upload.
 */
package com.caldario.epaper.modules.epaper.bean;

import com.google.gson.Gson;
import java.io.Serializable;

/**
 * 作业答案 / 学习记录.
 * Saved as the answer's main JSON inside the answer package, sent as the submit body (toString is its
 * JSON), listed by the study-record endpoint (BasePaging of Answer), stored in the study-record
 * database and posted on the event bus while it uploads (progress, submitStatus: 100 uploading /
 * failed, 101 submitted).
 */
public class Answer implements Serializable {
    /**
     * It is static, so Gson leaves it out of the JSON; it only keys Java serialization of the
     * record.
     */
    private static final long serialVersionUID = 1L;

    private String workId;
    /**
     * There is no setter, so this value comes only from JSON parsing or Java deserialization.
     */
    private String doWorkId;
    private String oldDoWorkId;
    private String sessionId;
    private String classId;
    private long codeId;
    private int contentId;
    private int workType;
    private int workLong;
    /** 作业总分 */
    public float workScore;
    /** 实际得分 */
    public float actualScore;
    /** 上传状态: 100 未提交成功, 101 已提交 */
    public int submitStatus;
    /** 未完成的题数 (from the H5 page) */
    public String remainNum;
    /** 上传进度 */
    private int progress;
    /** 老师评语 */
    private String comment;
    private long userId;
    private String userName;
    private int brandId;
    private String jsonVersion;
    /**
     * userAnswer and refAnswer are strings, so any JSON placed in them is sent as one escaped
     * string value, not a nested object.
     */
    private String userAnswer;
    private String refAnswer;
    private long createTime;
    private String resourceName;
    private String versionId;
    private String parentVersionId;
    private int moduleId;
    private String resourceType;
    private String packageId;
    private String cId;
    /** 用户答案 JSON */
    private String workAnswers;
    private String doWorkLocalPath;
    private String doWorkPackageUrl;
    /**
     * A boolean defaults to false, so a record counts as having answers in the JSON unless
     * setHasNoAnswers(true) is called.
     */
    private boolean hasNoAnswers;

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getDoWorkId() {
        return doWorkId;
    }

    public void setOldDoWorkId(String oldDoWorkId) {
        this.oldDoWorkId = oldDoWorkId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public long getCodeId() {
        return codeId;
    }

    public void setCodeId(long codeId) {
        this.codeId = codeId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public int getWorkType() {
        return workType;
    }

    public void setWorkType(int workType) {
        this.workType = workType;
    }

    public int getWorkLong() {
        return workLong;
    }

    public void setWorkLong(int workLong) {
        this.workLong = workLong;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setJsonVersion(String jsonVersion) {
        this.jsonVersion = jsonVersion;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }

    public void setRefAnswer(String refAnswer) {
        this.refAnswer = refAnswer;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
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

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getWorkAnswers() {
        return workAnswers;
    }

    public void setWorkAnswers(String workAnswers) {
        this.workAnswers = workAnswers;
    }

    public String getDoWorkLocalPath() {
        return doWorkLocalPath;
    }

    public void setDoWorkLocalPath(String doWorkLocalPath) {
        this.doWorkLocalPath = doWorkLocalPath;
    }

    public String getDoWorkPackageUrl() {
        return doWorkPackageUrl;
    }

    public void setDoWorkPackageUrl(String doWorkPackageUrl) {
        this.doWorkPackageUrl = doWorkPackageUrl;
    }

    public void setHasNoAnswers(boolean hasNoAnswers) {
        this.hasNoAnswers = hasNoAnswers;
    }

    public float getActualScore() {
        return actualScore;
    }

    public void setActualScore(float actualScore) {
        this.actualScore = actualScore;
    }

    public void setWorkScore(float workScore) {
        this.workScore = workScore;
    }

    public int getSubmitStatus() {
        return submitStatus;
    }

    public void setSubmitStatus(int submitStatus) {
        this.submitStatus = submitStatus;
    }

    /**
     * The JSON body that is submitted.
     */
    @Override
    public String toString() {
        // A new Gson is built on each call. By Gson's default settings, null fields are left out,
        // while primitives such as workScore and submitStatus are always written, even when 0.
        return new Gson().toJson(this);
    }
}
