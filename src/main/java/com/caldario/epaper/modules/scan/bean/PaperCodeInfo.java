/*
 * Serializable result of looking up a paper code, of which only the paper name is read.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;

/**
 * 试卷编码查询结果。
 */
public class PaperCodeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 试卷名称 */
	private String resourceName;

	public String getResourceName() {
		return resourceName;
	}
}
