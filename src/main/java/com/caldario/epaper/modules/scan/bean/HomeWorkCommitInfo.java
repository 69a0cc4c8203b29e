/*
 * Mutable carrier that gathers what an answer-card homework commit needs: the answer, the
 * downloaded package, the module, a resource position and the user id. It is neither Serializable
 * nor Parcelable, so it cannot travel as an Intent extra.
 */
package com.caldario.epaper.modules.scan.bean;

import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.util.download.DownLoadInfo;

/**
 * 提交答题卡作业所需的信息：答案、所属资源包、模块、资源下标和用户。
 */
public class HomeWorkCommitInfo {

	private Answer answer;
	private DownLoadInfo mDownLoadInfo;
	private Module mModule;
	private int position;
	private long userId;

	public Answer getAnswer() {
		return answer;
	}

	public void setAnswer(Answer answer) {
		this.answer = answer;
	}

	public DownLoadInfo getmDownLoadInfo() {
		return mDownLoadInfo;
	}

	public void setmDownLoadInfo(DownLoadInfo mDownLoadInfo) {
		this.mDownLoadInfo = mDownLoadInfo;
	}

	public Module getmModule() {
		return mModule;
	}

	public void setmModule(Module mModule) {
		this.mModule = mModule;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
