package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * Score of a submitted work: status 1/4 scored, 16 failed, 17 waiting for the teacher.
 */
public class Result_scoce implements Serializable {
    private static final long serialVersionUID = 1L;

    private String actualScore;
    private int status;

    public String getActualScore() {
        return actualScore;
    }

    public int getStatus() {
        return status;
    }
}
