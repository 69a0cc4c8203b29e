package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * Score of a listen-speak work: status 1/4 scored, 15 checking, 16 failed, 17 waiting for the teacher.
 */
public class LswScoreResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private int status;
    private float score;

    public int getStatus() {
        return status;
    }

    public float getScore() {
        return score;
    }
}
