package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * A row of the grade filter: title, the short text on its icon and the grade id.
 */
public class ChooseGradeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String icon;
    public String grade;

    public ChooseGradeBean(String title, String icon, String grade) {
        this.title = title;
        this.icon = icon;
        this.grade = grade;
    }
}
