/*
 * Models a class as a selectable item: it extends SelectObject and answers getName with the class
 * name. Identity rests only on classId, and equals and hashCode agree on it. Lists and sets
 * therefore treat two objects with the same id as one, whatever their other fields hold.
 */
package com.caldario.epaper.modules.me.bean;

import com.caldario.epaper.bean.SelectObject;

import java.util.List;

/**
 * 班级。equals 比较 classId，所以服务器新取回的同一班级与缓存中的默认班级相等。
 * classType 1 和 6 为有效班级（见 DataFormatUtils.removeInvalidClasses）。
 */
public class Clazz extends SelectObject {
    private static final long serialVersionUID = 1L;

    private long classId;
    private String className;
    private int classType;
    private String classAvatar;
    private int gradeId;
    private int schoolID;
    private String schoolName;
    private String schoolArea;
    private SchoolDetail school;
    private List<Member> members;

    public long getClassId() {
        return classId;
    }

    /**
     * This is the only setter. A Clazz with just this id set matches any loaded class carrying the
     * same id.
     */
    public void setClassId(long classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 选择列表中显示的是班级名。
     */
    @Override
    public String getName() {
        return className;
    }

    public int getClassType() {
        return classType;
    }

    public String getClassAvatar() {
        return classAvatar;
    }

    public int getGradeId() {
        return gradeId;
    }

    public int getSchoolID() {
        return schoolID;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSchoolArea() {
        return schoolArea;
    }

    public SchoolDetail getSchool() {
        return school;
    }

    public List<Member> getMembers() {
        return members;
    }

    @Override
    public boolean equals(Object o) {
        // Name, type, school and members are ignored, so a stale and a fresh copy of one class
        // compare equal.
        return o instanceof Clazz && ((Clazz) o).classId == classId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, as Long.hashCode does; classId 5 gives 5. Ids that
        // differ only in how their high and low halves combine can collide, and equals then tells
        // them apart.
        return (int) (classId ^ (classId >>> 32));
    }
}
