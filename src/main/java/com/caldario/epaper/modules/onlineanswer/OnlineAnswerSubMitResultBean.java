package com.caldario.epaper.modules.onlineanswer;

/**
 * Result of submitting an online answer, filled by Gson from the server's data: the score of the
 * objective part, whether some answers still wait for the teacher, and the id of the stored work.
 */
public class OnlineAnswerSubMitResultBean {
    private float score;
    private boolean hasNoCorrect;
    private String doWorkId;

    public float getScore() {
        return score;
    }

    public boolean isHasNoCorrect() {
        return hasNoCorrect;
    }

    public String getDoWorkId() {
        return doWorkId;
    }
}
