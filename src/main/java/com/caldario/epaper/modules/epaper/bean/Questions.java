/*
 * One question of a listen-speak part, which can nest child questions of the same class, so a
 * part's questions form a tree walked through getChildren. Stem, options and timing rules have
 * getters only. lswAnswer is the one settable field, so the parsed content stays fixed while the
 * answer is attached to the question object itself.
 */
package com.caldario.epaper.modules.epaper.bean;

import com.caldario.epaper.modules.dbbean.LswAnswer;
import java.io.Serializable;
import java.util.List;

/**
 * A question. type: 1 choice, 3 blank, 5 root of child questions (children), others spoken answers.
 * lswAnswer holds the pupil's answer while the work runs.
 */
public class Questions implements Serializable {
    private static final long serialVersionUID = 1L;

    private String versionId;
    /** 题号 */
    private String sort;
    private int type;
    /**
     * is_objective keeps its snake_case spelling, as does its getter getIs_objective. It is
     * separate from type, and nothing here ties the two together.
     */
    private int is_objective;
    /** 题干 */
    private OptionDetail trunk;
    private List<OptionInfo> options;
    private List<Questions> children;
    private QuestionRule listeningAndSpeakingRule;
    private LswAnswer lswAnswer;

    public String getVersionId() {
        return versionId;
    }

    public String getSort() {
        return sort;
    }

    public int getType() {
        return type;
    }

    public int getIs_objective() {
        return is_objective;
    }

    public OptionDetail getTrunk() {
        return trunk;
    }

    public List<OptionInfo> getOptions() {
        return options;
    }

    public List<Questions> getChildren() {
        return children;
    }

    public QuestionRule getListeningAndSpeakingRule() {
        return listeningAndSpeakingRule;
    }

    public LswAnswer getLswAnswer() {
        return lswAnswer;
    }

    public void setLswAnswer(LswAnswer lswAnswer) {
        this.lswAnswer = lswAnswer;
    }
}
