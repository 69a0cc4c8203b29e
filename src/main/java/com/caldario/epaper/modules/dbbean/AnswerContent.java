package com.caldario.epaper.modules.dbbean;

import java.io.Serializable;

/**
 * One answer part of an LswAnswer: the user's answer (an option id, a blank's text or the path of
 * a recording) with its reference answer. sid numbers the parts of one answer from 0.
 */
public class AnswerContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private int sid;
    private String content;
    private String refAnswer;

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRefAnswer() {
        return refAnswer;
    }

    public void setRefAnswer(String refAnswer) {
        this.refAnswer = refAnswer;
    }
}
