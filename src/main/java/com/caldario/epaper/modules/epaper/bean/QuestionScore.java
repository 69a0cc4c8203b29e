package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * The full score of one question of a part.
 */
public class QuestionScore implements Serializable {
    private static final long serialVersionUID = 1L;

    private String questionVersionId;
    private float score;

    public String getQuestionVersionId() {
        return questionVersionId;
    }

    public float getScore() {
        return score;
    }
}
