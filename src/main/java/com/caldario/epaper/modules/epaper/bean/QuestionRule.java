/*
 * Timing rules for one listen-speak question, plus a second set of root values for a parent
 * question that has children. Every field is an int with a getter only. A value never filled reads
 * as 0, so callers cannot tell zero seconds or zero plays from an absent value.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * Timing of a listen-speak question, in seconds; audioViews: how often the audio plays. root*: for the root (type 5) question.
 */
public class QuestionRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private int lookTime;
    private int readyTime;
    private int answerTime;
    private int audioViews;
    private int rootLookTime;
    private int rootReadyTime;
    private int rootAudioViews;
    private int infoRetail;

    public int getLookTime() {
        return lookTime;
    }

    public int getReadyTime() {
        return readyTime;
    }

    public int getAnswerTime() {
        return answerTime;
    }

    public int getAudioViews() {
        return audioViews;
    }

    public int getRootLookTime() {
        return rootLookTime;
    }

    public int getRootReadyTime() {
        return rootReadyTime;
    }

    public int getRootAudioViews() {
        return rootAudioViews;
    }

    public int getInfoRetail() {
        return infoRetail;
    }
}
