/*
 * Root object of a listen-speak exam: a version id, a total score and the list of ResourceDetail
 * parts, each holding its questions and per-question scores. Only items can be replaced after
 * parsing, through setItems.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 听说考试: the resource JSON of a listen-speak module (its parts in items).
 */
public class ListenspeakExam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String versionId;
    private float totalScore;
    private List<ResourceDetail> items;

    public String getVersionId() {
        return versionId;
    }

    public float getTotalScore() {
        return totalScore;
    }

    public List<ResourceDetail> getItems() {
        return items;
    }

    public void setItems(List<ResourceDetail> items) {
        this.items = items;
    }
}
