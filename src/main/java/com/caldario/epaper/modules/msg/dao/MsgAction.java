/*
 * Holds the message module's endpoint URLs, each built by appending a path to the inherited HOST,
 * and resolves a request action to its URL. The nine actions declared here are resolved locally,
 * and any other action is passed on to ApiConfig.
 */
package com.caldario.epaper.modules.msg.dao;

import com.caldario.mobilelib.utils.ApiConfig;

public class MsgAction extends ApiConfig {

	/**
	 * Each constant is already a complete URL, so callers pass the constant itself as the action
	 * and get the same string back from getActionUrl.
	 */
	public static final String ACTION_GET_MSG = HOST + "/v5/message/getMsgList";
	public static final String ACTION_GET_MSG_BY_SENDERID = HOST + "/v5/message/getMsgsByType";
	public static final String ACTION_ISDELWORK = HOST + "/v1/studentWork/isDelWork";
	public static final String ACTION_GET_MSG_PUSHID = HOST + "/v5/service/setuserpushId";
	public static final String ACTION_GET_MSG_SETREAD = HOST + "/v5/message/setRead";
	public static final String ACTION_GET_NOREAD_MSGCOUNT = HOST + "/v5/message/getNoReadMsgCount";
	public static final String ACTION_GET_MSG_SETALLREAD = HOST + "/v5/message/setReadByType";
	public static final String ACTION_GET_MSG_WORKDETAIL = HOST + "/v5/epaperwork/getUserWorkDetail";
	public static final String ACTION_GET_DO_WORK_INFO = HOST + "/v5/epaperwork/getDoWorkInfo";

	@Override
	public String getActionUrl(String requestAction) {
		// Matching uses equals, so an equal string built elsewhere also matches. A null action
		// throws NullPointerException here before the parent is ever consulted.
		if (requestAction.equals(ACTION_GET_MSG_BY_SENDERID)) {
			return ACTION_GET_MSG_BY_SENDERID;
		} else if (requestAction.equals(ACTION_GET_MSG)) {
			return ACTION_GET_MSG;
		} else if (requestAction.equals(ACTION_GET_NOREAD_MSGCOUNT)) {
			return ACTION_GET_NOREAD_MSGCOUNT;
		} else if (requestAction.equals(ACTION_GET_MSG_PUSHID)) {
			return ACTION_GET_MSG_PUSHID;
		} else if (requestAction.equals(ACTION_GET_MSG_SETREAD)) {
			return ACTION_GET_MSG_SETREAD;
		} else if (requestAction.equals(ACTION_GET_MSG_WORKDETAIL)) {
			return ACTION_GET_MSG_WORKDETAIL;
		} else if (requestAction.equals(ACTION_GET_DO_WORK_INFO)) {
			return ACTION_GET_DO_WORK_INFO;
		} else if (requestAction.equals(ACTION_GET_MSG_SETALLREAD)) {
			return ACTION_GET_MSG_SETALLREAD;
		}else if (requestAction.equals(ACTION_ISDELWORK)) {
			return ACTION_ISDELWORK;
		}else {
			// Actions from outside this module fall back to the parent's mapping, so this override
			// only adds entries and does not replace the inherited ones.
			return super.getActionUrl(requestAction);
		}
	}

}
