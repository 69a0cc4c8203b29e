/*
 * Base view for a word page that forwards the current word's state to a WordListBottomView. A
 * subclass implements setCurrentPage and calls the show and state methods as playback and
 * recording change. Each of those methods forwards one call to the bottom bar. Until setBottomView
 * is called, bottomView is null and every forwarded call does nothing.
 */
package com.caldario.epaper.modules.wordlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 单词本练习的单词页视图基类：把当前单词的状态（加载原音、播放、录音、暂停、可否重读/下一个）交给底部栏显示。
 */
public abstract class BaseWordFrameLayot extends FrameLayout {

	protected WordListBottomView bottomView;

	/** 当前练习的用户 id */
	protected long userId;

	public BaseWordFrameLayot(Context context) {
		super(context);
	}

	public BaseWordFrameLayot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseWordFrameLayot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 翻到第 index 个单词 */
	public abstract void setCurrentPage(int index);

	public void setBottomView(WordListBottomView bottomView, long userId) {
		this.bottomView = bottomView;
		this.userId = userId;
	}

	/** 显示第 index 个单词，底部栏回到空闲 */
	public void showWord(int index) {
		// The page changes first, then the bar is reset, so a new word starts with no animation or
		// recording progress left over.
		setCurrentPage(index);
		resetRecordView();
	}

	public void setWordLoading(boolean loading) {
		if (bottomView != null) {
			bottomView.showLoading(loading);
		}
	}

	public void showPlayingView() {
		if (bottomView != null) {
			bottomView.showPlaying();
		}
	}

	public void showRecordingView() {
		if (bottomView != null) {
			bottomView.showRecording();
		}
	}

	/** 录音进度在 millis 毫秒内走满 */
	public void startCountdown(int millis) {
		if (bottomView != null) {
			bottomView.startCountdown(millis);
		}
	}

	public void resetRecordView() {
		if (bottomView != null) {
			bottomView.resetRecord();
		}
	}

	public void showPausedView() {
		if (bottomView != null) {
			bottomView.showPaused();
		}
	}

	/**
	 * @param enabled 重读和下一个是否可点
	 * @param last    是否最后一个单词
	 */
	public void setControlState(boolean enabled, boolean last) {
		if (bottomView != null) {
			bottomView.setControlState(enabled, last);
		}
	}
}
