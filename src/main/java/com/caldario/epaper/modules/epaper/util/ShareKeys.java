/*
 * Builds the per-user string keys under which practice state is saved for a downloaded resource,
 * such as a work UUID, sentence scores and states, and spoken-answer recordings. Every key is a
 * string from EpaperPathUtils followed by "_" and the current user id, so two users on one device
 * get different keys for the same item. The user info from EApplication is dereferenced without a
 * check, so a user must be set before any of these methods is called.
 */
package com.caldario.epaper.modules.epaper.util;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.EpaperPathUtils;

public class ShareKeys {

	//做题UUID
	public static String  getWorkUuidKey(DownLoadInfo mDownLoadInfo, Module module,
										 int fileId, String mResId, int WorkId){
		// The work id is appended to the tag before the path helper sees it: WorkId 7 gives the
		// name SHARE_KEY_DO_WORK_UUID7.
		return EpaperPathUtils.getModuleFilePath(mDownLoadInfo, module, fileId, mResId,
				"SHARE_KEY_DO_WORK_UUID" + WorkId) + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//跟读答案UUID
	public static String getRecordWordUuidKey(DownLoadInfo mDownLoadInfo, Module module, int fileId,
											  String mResId, int workId){
		return EpaperPathUtils.getModuleFilePath(mDownLoadInfo, module, fileId,
				mResId, "SHARE_KEY_UUID_RECORD_WORD" + workId) + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//单句评测分数
	public static String getSentenceRecordKey(DownLoadInfo mDownLoadInfo, Module module,
											  int fileId, String mResId, String sentenceId){
		// From here on, the item id goes to buildResourceKey as its own argument beside the tag,
		// so one tag yields one key per sentence, answer or work.
		return EpaperPathUtils.buildResourceKey(mDownLoadInfo, module, fileId, mResId, sentenceId,
				"SHARE_KEY_SENTENCE_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//单句评测状态
	public static String getSentenceStateKey(DownLoadInfo mDownLoadInfo,
											 Module module, int fileId, String mResId, String sentenceId){
		return EpaperPathUtils.buildResourceKey(mDownLoadInfo, module, fileId,
				mResId, sentenceId, "SHARE_KEY_SENTENCE_STATE") + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//语音回答题答案分数
	public static String getAnswerRecordKey(DownLoadInfo mDownLoadInfo, Module module, int fileId,
											String mResId, String answerId){
		return EpaperPathUtils.buildResourceKey(mDownLoadInfo, module, fileId, mResId,
				answerId, "SHARE_KEY_ANSWER_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//跟读作业考试状态
	public static String getDoWorkRecordKey(DownLoadInfo mDownLoadInfo, Module module, int fileId,
											String mResId, String workId){
		return EpaperPathUtils.buildResourceKey(mDownLoadInfo, module, fileId,
				 mResId, workId, "SHARE_KEY_DO_WORK_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//语音回答题答案录音
	public static String getOnlineAnswerRecordKey(DownLoadInfo mDownLoadInfo, Module module,
												  int fileId, String mResId, String answerId){
		// Uses a different tag from getAnswerRecordKey, so an answer's recording and its score get
		// separate keys even when the ids are equal.
		return EpaperPathUtils.buildResourceKey(mDownLoadInfo, module, fileId, mResId, answerId,
				"SHARE_KEY_ONLINE_ANSWER_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}

	//语音回答题答案提交
	public static String getOnlineAnswerCommitRecordKey(DownLoadInfo mDownLoadInfo, Module module,
														int fileId, String mResId, String answerId){
		return EpaperPathUtils.buildResourceKey(mDownLoadInfo, module, fileId, mResId, answerId,
				"SHARE_KEY_ONLINE_ANSWER_COMMIT_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
	}
}
