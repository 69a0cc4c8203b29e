/*
 * Groups a user id with that user's ServiceDetail list. getService returns the stored list itself,
 * which is null if it was never filled.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一个用户的服务状态列表（serviceState 的一项）。
 */
public class ServiceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long userId;
    private List<ServiceDetail> service;

    public long getUserId() {
        return userId;
    }

    public List<ServiceDetail> getService() {
        return service;
    }
}
