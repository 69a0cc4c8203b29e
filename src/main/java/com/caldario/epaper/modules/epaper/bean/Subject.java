/*
 * Serializable bean pairing a subject id with its name; it offers getters only, so no method here
 * sets either value.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 学科.
 */
public class Subject implements Serializable {
    private static final long serialVersionUID = 1L;

    private int subjectId;
    private String subjectName;

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }
}
