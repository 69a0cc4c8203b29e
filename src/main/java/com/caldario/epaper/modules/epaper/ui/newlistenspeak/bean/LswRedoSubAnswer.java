package com.caldario.epaper.modules.epaper.ui.newlistenspeak.bean;

import java.util.List;

/**
 * The user's answers handed to the redo page (lsReform.html) as JSON through Gson, so the field
 * names are the ones the page reads.
 */
public class LswRedoSubAnswer {
    private int userId;
    private String userName;
    /**
     * Ids of the chosen resources; left null when nothing was chosen.
     */
    private List<String> checkedResource;
    private List<LswAnswerContent> workAnswers;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCheckedResource(List<String> checkedResource) {
        this.checkedResource = checkedResource;
    }

    public void setWorkAnswers(List<LswAnswerContent> workAnswers) {
        this.workAnswers = workAnswers;
    }
}
