package com.caldario.epaper.modules.epaper.ui.newlistenspeak.bean;

import java.util.List;

/**
 * The answer to one question for the redo page: its version id and the parts of the answer.
 */
public class LswAnswerContent {
    private String versionId;
    private List<LswAnswerSubContent> answers;

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void setAnswers(List<LswAnswerSubContent> answers) {
        this.answers = answers;
    }
}
