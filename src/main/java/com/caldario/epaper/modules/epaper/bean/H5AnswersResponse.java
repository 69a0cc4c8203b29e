package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * What an answer page hands over on submit: remainNum (unanswered questions) and answers.
 */
public class H5AnswersResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public String remainNum;
}
