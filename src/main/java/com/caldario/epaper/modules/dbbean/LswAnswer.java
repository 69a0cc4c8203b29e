/*
 * Holds one answer record: its answer contents, an mp3 network path, save and version ids, a
 * submit part, and values for upload state, answer type, objectivity, time spent, reference score
 * and answer-or-question. All of these are read and written through plain getters and setters. Two
 * records are equal when their version ids match. A new record starts with uploadState at FAIL,
 * parentVersionId at "0", is_objective at 1 and isAnswer true.
 */
package com.caldario.epaper.modules.dbbean;

import com.caldario.epaper.modules.epaper.bean.RecordSubmitPart;
import com.caldario.mobilelib.bean.BaseBean;

import java.util.List;

public class LswAnswer extends BaseBean {
    /**
     * Values for uploadState; setUploadState accepts any int, so holding to these three is left to
     * callers.
     */
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;
    public static final int UPLOADING = 2;
    /**
     * Java serialization matches stored and loaded forms of the class by this value; changing it
     * makes earlier serialized instances fail to load.
     */
    private static final long serialVersionUID = -2955626732915536861L;
    /**
     * Null until set; the getter returns the very list the setter received, so changes through
     * either reference are shared.
     */
    private List<AnswerContent> answerContents;

    private String mp3NetworkPath;
    private String workSaveUUid;
    private String versionId;
    /**
     * Starts as "0" rather than null, so getParentVersionId returns "0" when the setter was never
     * called.
     */
    private String parentVersionId = "0";
    private RecordSubmitPart recordSubmitPart;
    /**
     * 上传状态
     */
    private int uploadState = FAIL;
    /**
     * 题的类型
     */
    private int answerType;
    /**
     * 是否是客观题
     */
    private int is_objective = 1;
    /**
     * 做题所用时间
     */
    private long workLong;
    private float refScore;
    /**
     * 是答案还是试题
     */
    private boolean isAnswer = true;

    public int getIs_objective() {
        return is_objective;
    }

    public void setIs_objective(int is_objective) {
        this.is_objective = is_objective;
    }

    public int getAnswerType() {
        return answerType;
    }

    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }

    public void setRecordSubmitPart(RecordSubmitPart recordSubmitPart) {
        this.recordSubmitPart = recordSubmitPart;
    }

    public RecordSubmitPart getRecordSubmitPart() {
        return recordSubmitPart;
    }

    public List<AnswerContent> getAnswerContents() {
        return answerContents;
    }

    public void setAnswerContents(List<AnswerContent> answerContents) {
        this.answerContents = answerContents;
    }

    public String getWorkSaveUUid() {
        return workSaveUUid;
    }

    public void setWorkSaveUUid(String workSaveUUid) {
        this.workSaveUUid = workSaveUUid;
    }

    public String getMp3NetworkPath() {
        return mp3NetworkPath;
    }

    public void setMp3NetworkPath(String mp3NetworkPath) {
        this.mp3NetworkPath = mp3NetworkPath;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public long getWorkLong() {
        return workLong;
    }

    public void setWorkLong(long workLong) {
        this.workLong = workLong;
    }

    public float getRefScore() {
        return refScore;
    }

    public void setRefScore(float refScore) {
        this.refScore = refScore;
    }

    public void setParentVersionId(String parentVersionId) {
        this.parentVersionId = parentVersionId;
    }

    public String getParentVersionId() {
        return this.parentVersionId;
    }

    public boolean isAnswer() {
        return isAnswer;
    }

    public void setAnswer(boolean answer) {
        isAnswer = answer;
    }

    /**
     * Equality rests on versionId alone: records with different contents, scores or upload states
     * still compare equal when their version ids match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // instanceof is false for null, so equals(null) returns false.
            if (!(obj instanceof LswAnswer)) {
                return false;
            } else {
                LswAnswer answer = (LswAnswer) obj;
                String otherVersionId = answer.getVersionId();
                // Null-safe: two null ids are equal and a null id never equals a non-null one;
                // null against "v1" gives false, "v1" against "v1" gives true.
                if (this.getVersionId() == null ? otherVersionId != null : !this.getVersionId().equals(otherVersionId)) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }
}
