/*
 * Pairs a numeric grade id with its display name, with plain getters and setters and no other
 * behaviour. Like the other beans here it is serializable.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 年级.
 */
public class Grade implements Serializable {
    private static final long serialVersionUID = 1L;

    private int gradeId;
    private String gradeName;

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }
}
