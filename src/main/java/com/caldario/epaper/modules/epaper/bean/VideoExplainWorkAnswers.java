package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * One item of the answers of a submitted video-explain work (getWorkAnswers).
 */
public class VideoExplainWorkAnswers implements Serializable {
    private static final long serialVersionUID = 1L;

    private String versionId;
    private int score;

    public String getVersionId() {
        return versionId;
    }

    public int getScore() {
        return score;
    }
}
