/*
 * Read-only record of one message as shown in the message list. A nested Content holds either
 * homework details or letter text and an image. Both classes are Serializable so a message can be
 * passed whole, and neither has setters.
 */
package com.caldario.epaper.modules.msg.bean;

import java.io.Serializable;

/**
 * 一条消息。消息列表中每行是一个发送者（按消息类型）的最新消息及未读数；
 * 类型 12/14 作业、13 作业取消、30 站内信。时间均为秒。
 */
public class MessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int senderId;
	private String senderName;
	private int msgType;
	private String title;
	/** 消息简介 */
	private String msgIntr;
	/** 发布时间（秒） */
	private long publishDate;
	private int noReadCount;
	private Content content;

	public int getSenderId() {
		return senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public int getMsgType() {
		return msgType;
	}

	public String getTitle() {
		return title;
	}

	public String getMsgIntr() {
		return msgIntr;
	}

	/**
	 * The value is in seconds, unlike Java's millisecond times, so 90 here means 90000 ms when
	 * handed to Date or compared with System.currentTimeMillis().
	 */
	public long getPublishDate() {
		return publishDate;
	}

	public int getNoReadCount() {
		return noReadCount;
	}

	public Content getContent() {
		return content;
	}

	/**
	 * 消息内容：作业消息带作业信息，站内信带正文和图片。
	 */
	public static class Content implements Serializable {
		/**
		 * Content is Serializable on its own, because a MessageInfo holding a non-serializable
		 * field could not be serialized whole.
		 */
		private static final long serialVersionUID = 1L;

		private String wordId;
		private String workName;
		private String doWorkId;
		private String content;
		private String imgUrl;
		/** 作业发布时间（秒） */
		private long publishDate;
		/** 作业截止时间（秒） */
		private long effectiveDate;

		public String getWordId() {
			return wordId;
		}

		public String getWorkName() {
			return workName;
		}

		public String getDoWorkId() {
			return doWorkId;
		}

		public String getContent() {
			return content;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public long getPublishDate() {
			return publishDate;
		}

		/**
		 * Like the publish date, this is in seconds, so the current time must be divided by 1000
		 * before comparing against it.
		 */
		public long getEffectiveDate() {
			return effectiveDate;
		}
	}
}
