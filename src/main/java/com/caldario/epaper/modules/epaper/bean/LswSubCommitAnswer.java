/*
 * Holds one question's answer for a listen-speak commit: the question's versionId, its reference
 * score, an answer type and the AnswerContent entries. It has setters only, so nothing in this
 * class reads the values back; they leave only through serialization of the fields.
 */
package com.caldario.epaper.modules.epaper.bean;

import com.caldario.epaper.modules.dbbean.AnswerContent;
import java.io.Serializable;
import java.util.List;

/**
 * One question's answer in LswCommitAnswer.textWorkAnswers.
 */
public class LswSubCommitAnswer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String versionId;
    private float refScore;
    private int answerType;
    private List<AnswerContent> answer;

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void setRefScore(float refScore) {
        this.refScore = refScore;
    }

    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }

    public void setAnswer(List<AnswerContent> answer) {
        this.answer = answer;
    }
}
