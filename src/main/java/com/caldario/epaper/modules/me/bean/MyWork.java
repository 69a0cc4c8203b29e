/*
 * Holds one assigned work and its list of WorkContents resources. Most fields are read-only, but
 * workId and workContents can be replaced through setters. equals and hashCode both depend on the
 * workId string alone and tolerate null, so collections treat copies with the same id as one
 * entry.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 老师布置的一次作业（getUserWorks 返回的一项），其中的每个资源是一个 WorkContents。
 * effectiveDate、sendDate 为秒；isDel 1 为已删除；serviceType 为该作业所属服务的 id。
 * equals 只比较 workId。
 */
public class MyWork implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These three fields are public and can be written directly, bypassing setWorkId. Changing
     * workId while the object is in a HashSet or is a HashMap key stops lookups from finding it,
     * because hashCode follows workId.
     */
    public String workId;
    public String classId;
    public int subjectId;
    private String workName;
    private String workMessage;
    private int effectiveDate;
    private int sendDate;
    private int isDel;
    private int serviceType;
    private List<WorkContents> workContents;

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getWorkName() {
        return workName;
    }

    public String getWorkMessage() {
        return workMessage;
    }

    public int getEffectiveDate() {
        return effectiveDate;
    }

    public int getSendDate() {
        return sendDate;
    }

    public int getIsDel() {
        return isDel;
    }

    public int getServiceType() {
        return serviceType;
    }

    public List<WorkContents> getWorkContents() {
        return workContents;
    }

    public void setWorkContents(List<WorkContents> workContents) {
        this.workContents = workContents;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MyWork)) {
            return false;
        }
        String other = ((MyWork) o).workId;
        // Two works with null ids are equal. A null id never equals a non-null one: null against
        // "12" gives false.
        return workId == null ? other == null : workId.equals(other);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps hashCode consistent with equals treating two null ids
        // as equal.
        return workId == null ? 0 : workId.hashCode();
    }
}
