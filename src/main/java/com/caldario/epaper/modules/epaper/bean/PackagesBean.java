/*
 * Book details inside a catalogue reply: id, name, cover, description, grade, subject and period,
 * a learner count, an intro video and the PackageInfo text rows. The types differ from EpaperInfo:
 * gradeId and watchs are strings here while grade is an int there, so values must be converted
 * when copied across.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 书本信息 in the catalogue reply.
 */
public class PackagesBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String package_id;
    private String book_name;
    private String cover;
    private String description;
    private String gradeId;
    private int subjectId;
    private int periodId;
    /** 学习人数 */
    private String watchs;
    /** 介绍视频 */
    private Video video;
    private List<PackageInfo> packageinfo;

    public String getPackage_id() {
        return package_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public String getCover() {
        return cover;
    }

    public String getDescription() {
        return description;
    }

    public String getGradeId() {
        return gradeId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getPeriodId() {
        return periodId;
    }

    public String getWatchs() {
        return watchs;
    }

    public Video getVideo() {
        return video;
    }

    public List<PackageInfo> getPackageinfo() {
        return packageinfo;
    }
}
