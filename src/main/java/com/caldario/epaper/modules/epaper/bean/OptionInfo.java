package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * An option of a question; isAnswer 1 marks the right one.
 */
public class OptionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private int isAnswer;
    private List<OptionDetail> value;

    public String getId() {
        return id;
    }

    public int getIsAnswer() {
        return isAnswer;
    }

    public List<OptionDetail> getValue() {
        return value;
    }
}
