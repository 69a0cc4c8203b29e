/*
 * Read-only school id and name. The int schoolId alone decides equality and hashing.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * 学校。equals 比较 schoolId。
 */
public class SchoolDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private int schoolId;
    private String schoolName;

    public int getSchoolId() {
        return schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchoolDetail && ((SchoolDetail) o).schoolId == schoolId;
    }

    @Override
    public int hashCode() {
        // Uses the id directly as the hash, consistent with equals. Two schools with the same id
        // but different names compare equal and share a hash.
        return schoolId;
    }
}
