/*
 * One part of a listen-speak exam: its template settings, its list of questions and the full score
 * of each question. Each score names its question by version id rather than by position in the
 * list.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 听说考试的一个大题 (part).
 */
public class ResourceDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private ModuleSet templateSettings;
    private List<Questions> questions;
    private List<QuestionScore> scores;

    public ModuleSet getTemplateSettings() {
        return templateSettings;
    }

    public List<Questions> getQuestions() {
        return questions;
    }

    public List<QuestionScore> getScores() {
        return scores;
    }
}
