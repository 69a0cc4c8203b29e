/*
 * Carries one page of a paged reply: the items in pageList, plus counters for the page index, the
 * page size, the number of pages and the total.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a paged list.
 */
public class BasePaging<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<T> pageList;
    private int pageIndex;
    private int pageSize;
    private int pageCount;
    private int totalCount;
    /** 有老师布置的作业 (work list only) */
    private boolean hasWork;
    /** 有往期作业 (work list only) */
    private boolean hasOldWork;

    public List<T> getPageList() {
        return pageList;
    }

    /**
     * pageList is the only field with a setter. The counters and flags can be set only by
     * reflection, such as JSON parsing.
     */
    public void setPageList(List<T> pageList) {
        this.pageList = pageList;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isHasWork() {
        return hasWork;
    }

    public boolean isHasOldWork() {
        return hasOldWork;
    }
}
