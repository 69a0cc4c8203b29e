/*
 * Drives the bottom bar's visual state. showPlaying, showRecording, showPaused and resetRecord
 * switch which icon shows and start or stop its frame animation. startCountdown fills the round
 * progress bar over a given time by reposting itself on a Handler. Every state change except
 * showRecording cancels a running countdown first, so at most one tick is queued. Button clicks go
 * to the OnControlListener set by the screen.
 */
package com.caldario.epaper.modules.wordlist;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.widget.RoundProgressBar;

/**
 * 单词本练习页底部栏：中间是原音播放/录音图标与录音进度环，两侧是“重读”和“下一个”（最后一个单词为“完成”）按钮。
 */
public class WordListBottomView extends RelativeLayout {

	/** 录音进度刷新间隔（毫秒） */
	private static final int TICK = 100;

	public interface OnControlListener {
		void onRetry();

		void onNext();
	}

	/**
	 * Bound to the constructing thread's looper, so countdown ticks run on the thread that built
	 * the view.
	 */
	private final Handler handler = new Handler();
	private ImageView problemPlayView;
	private ImageView microRecordingView;
	private ProgressBar loadingView;
	private RoundProgressBar progressBar;
	private Button retryButton;
	private Button nextButton;
	private OnControlListener controlListener;
	/**
	 * Pending countdown tick, or null when none is running; stopCountdown uses it to remove the
	 * callback.
	 */
	private Runnable countdown;

	public WordListBottomView(Context context) {
		super(context);
		init();
	}

	public WordListBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WordListBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.word_list_bottom_view, this, true);
		problemPlayView = (ImageView) findViewById(AppResources.IdRes.problemPlay);
		microRecordingView = (ImageView) findViewById(AppResources.IdRes.img_micro_recording);
		loadingView = (ProgressBar) findViewById(AppResources.IdRes.pb_word_loading);
		progressBar = (RoundProgressBar) findViewById(AppResources.IdRes.round_progress_bar);
		retryButton = (Button) findViewById(AppResources.IdRes.btn_retry_word);
		nextButton = (Button) findViewById(AppResources.IdRes.btn_next_word);
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until setOnControlListener supplies a listener.
				if (controlListener != null) {
					controlListener.onRetry();
				}
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlListener != null) {
					controlListener.onNext();
				}
			}
		});
	}

	public void setOnControlListener(OnControlListener listener) {
		this.controlListener = listener;
	}

	/**
	 * @param enabled 重读和下一个是否可点
	 * @param last    当前是否最后一个单词，是则“下一个”显示为“完成”
	 */
	public void setControlState(boolean enabled, boolean last) {
		retryButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		nextButton.setText(last ? AppResources.StringRes.word_list_finish : AppResources.StringRes.word_list_next);
	}

	public void showLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/** 正在播放原音 */
	public void showPlaying() {
		// Cancels any countdown and empties the ring, since playback replaces the recording state.
		stopCountdown();
		setRunning(microRecordingView, false);
		microRecordingView.setVisibility(View.GONE);
		problemPlayView.setVisibility(View.VISIBLE);
		setRunning(problemPlayView, true);
		progressBar.setProgress(0);
	}

	/** 正在录音 */
	public void showRecording() {
		// Leaves the countdown and ring untouched; startCountdown is called separately to time the
		// recording.
		setRunning(problemPlayView, false);
		problemPlayView.setVisibility(View.GONE);
		microRecordingView.setVisibility(View.VISIBLE);
		setRunning(microRecordingView, true);
	}

	/** 进度环在 millis 毫秒内走满 */
	public void startCountdown(final int millis) {
		stopCountdown();
		final long start = SystemClock.uptimeMillis();
		// At least 1, so a zero or negative millis does not give a zero max.
		progressBar.setMax(Math.max(1, millis));
		countdown = new Runnable() {
			@Override
			public void run() {
				// Elapsed time is measured from the start rather than by counting ticks, so late
				// ticks do not slow the ring. For example, with millis 3000 it ticks about every
				// 100 ms, and at passed 3040 it sets progress to 3000 and stops.
				long passed = SystemClock.uptimeMillis() - start;
				progressBar.setProgress((int) Math.min(passed, millis));
				if (passed < millis) {
					handler.postDelayed(this, TICK);
				} else {
					// Cleared when finished, so stopCountdown has nothing to remove.
					countdown = null;
				}
			}
		};
		// The first tick runs on the next handler turn and draws progress near 0 right away.
		handler.post(countdown);
	}

	/** 既不播放也不录音 */
	public void resetRecord() {
		// Stops the countdown and both animations before hiding both icons and emptying the ring.
		showPaused();
		problemPlayView.setVisibility(View.GONE);
		microRecordingView.setVisibility(View.GONE);
		progressBar.setProgress(0);
	}

	/** 暂停：动画与进度停在当前位置 */
	public void showPaused() {
		// Progress is not reset, so the ring keeps its current fill.
		stopCountdown();
		setRunning(problemPlayView, false);
		setRunning(microRecordingView, false);
	}

	private void stopCountdown() {
		if (countdown != null) {
			handler.removeCallbacks(countdown);
			countdown = null;
		}
	}

	private static void setRunning(ImageView view, boolean running) {
		Drawable d = view.getDrawable();
		// Drawables other than AnimationDrawable are left alone.
		if (d instanceof AnimationDrawable) {
			if (running) {
				((AnimationDrawable) d).start();
			} else {
				((AnimationDrawable) d).stop();
			}
		}
	}
}
