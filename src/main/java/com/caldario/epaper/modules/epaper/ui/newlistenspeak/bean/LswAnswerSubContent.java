package com.caldario.epaper.modules.epaper.ui.newlistenspeak.bean;

/**
 * One part of an answer for the redo page. answerType is the LswAnswer type: 1 recording,
 * 2 choice, 3 blank.
 */
public class LswAnswerSubContent {
    private int sid;
    private String content;
    private int answerType;

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAnswerType(int answerType) {
        this.answerType = answerType;
    }
}
