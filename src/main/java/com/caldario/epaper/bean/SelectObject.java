package com.caldario.epaper.bean;

import java.io.Serializable;

/**
 * 选择列表中的一项（如班级），显示名由子类给出
 */
public abstract class SelectObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract String getName();
}
