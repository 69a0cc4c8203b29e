/*
 * Generic serializable holder for one resource item's answers: a versionId, a score, an assess
 * value and a list of answer items of type T. Identity rests on versionId alone, so two instances
 * with different scores or answers still compare equal and hash alike. Collections that rely on
 * equals and hashCode therefore keep one entry per item, and a null versionId matches only another
 * null versionId.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The answers of one resource item (versionId) in a work's userAnswer JSON. Equal on versionId.
 */
public class WorkAnswers<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String versionId;
    private int score;
    private int assess;
    private List<T> answers;

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getAssess() {
        return assess;
    }

    public void setAssess(int assess) {
        this.assess = assess;
    }

    public List<T> getAnswers() {
        return answers;
    }

    public void setAnswers(List<T> answers) {
        this.answers = answers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test ignores the type argument, so a WorkAnswers of another T with the
        // same versionId is equal too.
        if (!(o instanceof WorkAnswers)) {
            return false;
        }
        String other = ((WorkAnswers<?>) o).versionId;
        return versionId == null ? other == null : versionId.equals(other);
    }

    @Override
    public int hashCode() {
        return versionId == null ? 0 : versionId.hashCode();
    }
}
