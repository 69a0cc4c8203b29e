package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * Settings of a listen-speak part. isPartView 1: the part is shown as a conversation page;
 * infoRetail 11: a long conversation. audioUrl is the part's intro audio, content its stem.
 */
public class ModuleSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private String content;
    private String audioUrl;
    private int isPartView;
    private int infoRetail;
    private QuestionRule listeningAndSpeakingRule;

    public String getContent() {
        return content;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getIsPartView() {
        return isPartView;
    }

    public int getInfoRetail() {
        return infoRetail;
    }

    public QuestionRule getListeningAndSpeakingRule() {
        return listeningAndSpeakingRule;
    }
}
