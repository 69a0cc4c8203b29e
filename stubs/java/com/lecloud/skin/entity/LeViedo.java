package com.lecloud.skin.entity;

import java.io.Serializable;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls.
 * One video of an episode list: its cloud video id (letv) and the question it explains.
 */
public class LeViedo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String letv;
    private String quesId;
    private String title;

    public String getLetv() {
        return letv;
    }

    public String getQuesId() {
        return quesId;
    }

    public String getTitle() {
        return title;
    }
}
