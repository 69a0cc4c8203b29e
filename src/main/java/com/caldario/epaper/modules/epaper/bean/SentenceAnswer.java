/*
 * Builds the submit body for a sentence repeat-reading work. Callers fill the header fields
 * through setters, attach a list of WorkAnswers (one per sentence, each holding Answers readings),
 * then call toString for the JSON. toString runs Gson over the whole object, so private fields
 * without getters and the nested lists all go into the text. Under Gson's defaults an unset object
 * field is left out, while an unset number is written as 0.
 */
package com.caldario.epaper.modules.epaper.bean;

import com.google.gson.Gson;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 句子跟读的作业答案: the submit body of a sentence repeat-reading work (toString is its JSON).
 */
public class SentenceAnswer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String workId;
    private String sessionId;
    private String userName;
    private int brandId;
    private String packageId;
    private String cId;
    /**
     * classId is a String here, while LswCommitAnswer keeps it as an Integer, so a value passed to
     * both needs converting.
     */
    private String classId;
    private int moduleId;
    private String resourceName;
    private String versionId;
    private String parentVersionId;
    private String resourceType;
    private int workLong;
    private String doWorkPackageUrl;
    private float actualScore;
    private int workType;
    private int contentId;
    private float workScore;
    /**
     * Declared as ArrayList rather than List, and the setter demands the same type; Gson writes it
     * as a JSON array of WorkAnswers objects.
     */
    private ArrayList<WorkAnswers> workAnswers;

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void setParentVersionId(String parentVersionId) {
        this.parentVersionId = parentVersionId;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public int getWorkLong() {
        return workLong;
    }

    public void setWorkLong(int workLong) {
        this.workLong = workLong;
    }

    public void setDoWorkPackageUrl(String doWorkPackageUrl) {
        this.doWorkPackageUrl = doWorkPackageUrl;
    }

    public float getActualScore() {
        return actualScore;
    }

    public void setActualScore(float actualScore) {
        this.actualScore = actualScore;
    }

    public int getWorkType() {
        return workType;
    }

    public void setWorkType(int workType) {
        this.workType = workType;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public void setWorkScore(float workScore) {
        this.workScore = workScore;
    }

    public void setWorkAnswers(ArrayList<WorkAnswers> workAnswers) {
        this.workAnswers = workAnswers;
    }

    @Override
    public String toString() {
        // A new Gson is made on each call and serializes the current field values, so the object
        // must be fully built before toString is used as the body. Any code that relies on
        // toString returning this JSON breaks if the method is changed for logging or display.
        return new Gson().toJson(this);
    }

    /**
     * One sentence: its versionId, score, assess type and the readings.
     */
    public static class WorkAnswers implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Set once by the constructor and never read by accessors, so these values leave only
         * through serialization; score and assess are ints, unlike the float scores of the
         * enclosing class.
         */
        private String versionId;
        private int score;
        private int assess;
        private ArrayList<Answers> answers;

        /**
         * Keeps the given list by reference, so items added to that list later still show up in
         * the serialized output.
         */
        public WorkAnswers(String versionId, int score, int assess, ArrayList<Answers> answers) {
            this.versionId = versionId;
            this.score = score;
            this.assess = assess;
            this.answers = answers;
        }
    }

    /**
     * One reading of a sentence: the text, the uploaded audio, how often it was read and the
     * audio's duration.
     */
    public static class Answers implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Like WorkAnswers, these fields have no accessors and are filled only by the constructor;
         * readTimes is an int and audioDuration a long, both written as plain JSON numbers.
         */
        private String text;
        private String audioUrl;
        private int readTimes;
        private long audioDuration;

        /**
         * Built in one step; a null text or audioUrl is dropped from the JSON under Gson's default
         * settings rather than written as null.
         */
        public Answers(String text, String audioUrl, int readTimes, long audioDuration) {
            this.text = text;
            this.audioUrl = audioUrl;
            this.readTimes = readTimes;
            this.audioDuration = audioDuration;
        }
    }
}
