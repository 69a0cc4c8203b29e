/*
 * Shared base for the listening-and-speaking question fragments. Once attached, it copies the
 * exam's state from the hosting BaseConversationActivity: resource detail, mode, page number and
 * count, answer lists and flags. It then routes three inputs to subclass hooks. Clicks on the view
 * given to bindListeners go to onClickAction, and messages on handler go to onMessage. Callbacks
 * from the shared AudioPlayer go to onPlayStop, onPlayProgress and onPlayError. The finished and
 * skipNextStop flags each swallow exactly one handler message or one stop callback and then reset,
 * so a subclass can shut down without its own queued events re-entering the flow.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.BaseConversationActivity;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.utils.CWLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 大小题基类
 */
public abstract class BaseListenSpeakFragment extends Fragment {
	protected String logTag = getClass().getSimpleName();

	protected Context context = null;
	protected BaseConversationActivity activity = null;
	protected boolean finished = false;
	protected boolean skipNextStop = false;
	protected String resourceId;
	// 题目type
	protected int listType;
	// 资源详情
	protected ResourceDetail resourceDetail = null;
	// 第几关
	protected int pageIndex = 0;
	// 答案
	protected ArrayList<LswAnswer> answers = null;
	protected ArrayList<LswAnswer> wrongAnswers = null;
	protected List<Boolean> answerFlags;
	protected boolean autoPlay;
	protected boolean showOptions = true;
	// 关卡数目
	protected int pageCount = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getContext();
		// The host must be a BaseConversationActivity, or this cast throws ClassCastException.
		activity = (BaseConversationActivity) getActivity();
		resourceDetail = activity.resourceDetail;
		listType = activity.listenMode;
		this.pageIndex = activity.curNo;
		resourceId = this.activity.uuid;
		// These lists are the activity's own instances, assigned by reference, so changes made
		// through them here are seen by the activity.
		answers = this.activity.answers;
		wrongAnswers = this.activity.savedAnswers;
		answerFlags = activity.doRecords;
		autoPlay = activity.isPlayStart;
		showOptions = this.activity.canPlay;
		pageCount = activity.totalNum;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClickAction();
		}
	};

	/**
	 * fragment的点击事件
	 */
	protected abstract void onClickAction();

	/**
	 * 统一消息处理
	 */
	protected Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages arriving while the activity is finishing are consumed and dropped, so no
			// subclass logic runs during teardown.
			if (activity.isFinishing()) {
				return true;
			}

			// finished swallows one message and clears itself, so a shutdown can absorb a message
			// it posts right after clearing the queue.
			if (finished) {
				finished = false;
				return true;
			}

			int what = msg.what;
			onMessage(what);
			return true;
		}
	});

	protected abstract void onMessage(int what);

	/**
	 * 绑定事件
	 */
	protected void bindListeners(View view) {
		// getInstance returns a shared player, and this registers this fragment's listener on it.
		AudioPlayer.getInstance().setOnPlayListener(playListener);
		view.setOnClickListener(clickListener);
	}

	private OnPlayListener playListener = new OnPlayListener() {

		// 播放结束
		@Override
		public void stop(Object object) {
			// Stop reports are ignored once the activity is finishing or has already set its
			// result.
			if (activity.isFinishing() || activity.resultSet) {
				return;
			}
			// One-shot skip that drops a single stop report, then clears itself.
			if (skipNextStop) {
				skipNextStop = false;
				return;
			}
			onPlayStop(object);
		}

		// 播放进行中
		@Override
		public void onPlaying(long progress, long total) {
			if (activity.isFinishing()) {
				return;
			}
			onPlayProgress(progress, total);
		}

		@Override
		public void onError(int errorCode, Object object) {
			if (activity.isFinishing()) {
				return;
			}
			activity.showToastError(AppResources.StringRes.play_audio_fail);
			CWLog.d(logTag, "playListener onError errcode:" + errorCode
					+ ",object:" + object);
			// An error is treated as the end of playback: the stop path runs with its own guards
			// so the flow moves on, and then the subclass error hook is called.
			playListener.stop(object);
			onPlayError(errorCode, object);
		}

		@Override
		public void onPlayStart(Object object) {

		}

		@Override
		public void onBuffer(Object o, long progress, long total) {
		}

		@Override
		public void onReadPlayer(long duration, Object listener) {
		}
	};

	/**
	 * 设置播放进度
	 */
	protected abstract void onPlayProgress(long progress, long total);

	/**
	 * 播放结束回调
	 */
	protected abstract void onPlayStop(Object object);

	/**
	 * 播放错误
	 */
	protected abstract void onPlayError(int errorCode, Object object);

	/**
	 * 移除消息队列
	 */
	protected void removeMessage(int messageId, Handler handler) {
		if (handler.hasMessages(messageId)) {
			handler.removeMessages(messageId);
		}
	}

}
