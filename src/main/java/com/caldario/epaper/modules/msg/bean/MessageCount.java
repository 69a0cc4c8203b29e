/*
 * Serializable holder for an unread count, exposed read-only through getMsgCount.
 */
package com.caldario.epaper.modules.msg.bean;

import java.io.Serializable;

/**
 * 某类消息的未读条数。
 */
public class MessageCount implements Serializable {
	private static final long serialVersionUID = 1L;

	private int msgCount;

	public int getMsgCount() {
		return msgCount;
	}
}
