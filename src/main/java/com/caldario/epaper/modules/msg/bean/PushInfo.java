/*
 * Empty Serializable type; having no fields, it carries nothing beyond the fact that a response
 * arrived.
 */
package com.caldario.epaper.modules.msg.bean;

import java.io.Serializable;

/**
 * 上报推送注册号的结果（应答内容不被读取）。
 */
public class PushInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
