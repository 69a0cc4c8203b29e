/*
 * Read-only record of one wrong question; the pager adapter reads its score for each page. No
 * setters exist, so every field keeps its default of 0 or null unless filled from outside.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 错题：qtype 题型，refAnswer 参考答案，userAnswer 用户答案（图片题为图片地址），doodleUrl 批注图，solvingIdea 解题思路，score 得分。
 */
public class WrongQuestion implements Serializable {
    private static final long serialVersionUID = 1L;

    private int qtype;
    private String refAnswer;
    private String userAnswer;
    private String doodleUrl;
    private String solvingIdea;
    /**
     * The adapter passes this float through String.valueOf, so 3.0f shows as "3.0".
     */
    private float score;

    public int getQtype() {
        return qtype;
    }

    public String getRefAnswer() {
        return refAnswer;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public String getDoodleUrl() {
        return doodleUrl;
    }

    public String getSolvingIdea() {
        return solvingIdea;
    }

    public float getScore() {
        return score;
    }
}
