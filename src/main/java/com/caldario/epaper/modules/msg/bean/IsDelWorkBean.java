/*
 * Serializable flag telling whether a homework was withdrawn, read through the public isDel field.
 */
package com.caldario.epaper.modules.msg.bean;

import java.io.Serializable;

/**
 * 作业是否已被老师撤回。
 */
public class IsDelWorkBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean isDel;
}
