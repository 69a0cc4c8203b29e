/*
 * Drives the word-reading bottom bar for its callers. showPlaying and updateProgress follow the
 * original audio. showRecording and startRecordProgress run a countdown on the same ring.
 * setPlayOrPause and reset switch the button image and its tag. The ring is shared: while a
 * recording countdown is pending, playback positions are ignored, so they cannot overwrite it.
 * Every countdown step runs through one Handler.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.widget.RoundProgressBar;

/**
 * 单词跟读页底部栏：播放/暂停按钮，外圈的进度环（播放原音时为播放进度，录音时为录音时间），
 * 原音播放图标和录音话筒图标。
 * 按钮的 tag 表示状态：null 尚未开始，"play" 进行中（再点暂停），"stop" 已暂停（再点继续）。
 */
public class WordBottomView extends RelativeLayout {

	/** 录音进度刷新间隔（毫秒） */
	private static final int TICK = 100;

	/**
	 * The Handler is bound to the looper of the thread that builds the view, normally the UI
	 * thread, so countdown steps can touch the views.
	 */
	private final Handler handler = new Handler();
	private ImageView playStopView;
	private ImageView problemPlayView;
	private ImageView microRecordingView;
	private RoundProgressBar progressBar;
	/**
	 * Non-null only while a recording countdown is still scheduled. updateProgress checks it
	 * before writing to the ring.
	 */
	private Runnable recordTicker;

	public WordBottomView(Context context) {
		super(context);
		init();
	}

	public WordBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WordBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.word_bottom_view, this, true);
		playStopView = (ImageView) findViewById(AppResources.IdRes.iv_stopOrplay);
		problemPlayView = (ImageView) findViewById(AppResources.IdRes.problemPlay);
		microRecordingView = (ImageView) findViewById(AppResources.IdRes.img_micro_recording);
		progressBar = (RoundProgressBar) findViewById(AppResources.IdRes.round_progress_bar);
	}

	/**
	 * true：进行中，按钮显示暂停；false：已暂停，按钮显示播放
	 */
	public void setPlayOrPause(boolean playing) {
		if (playing) {
			playStopView.setTag("play");
			playStopView.setImageResource(AppResources.MipmapRes.type_time_out);
		} else {
			playStopView.setTag("stop");
			playStopView.setImageResource(AppResources.MipmapRes.play);
			// Pausing also stops the recording countdown, so the ring freezes at its current value
			// instead of filling up.
			stopAnimation();
		}
	}

	/**
	 * 回到未开始的状态
	 */
	public void reset() {
		playStopView.setTag(null);
		playStopView.setImageResource(AppResources.MipmapRes.play);
		resetRecord();
	}

	/**
	 * 原音播放进度：总时长与当前位置（毫秒）
	 */
	public void updateProgress(int duration, int position) {
		// Playback progress is dropped during a recording countdown. For example, duration 4000
		// and position 1000 draw a quarter ring only when no ticker is pending.
		if (recordTicker == null) {
			progressBar.setMax(duration);
			progressBar.setProgress(position);
		}
	}

	/** 正在播放原音 */
	public void showPlaying() {
		// Cancels any countdown first, so later updateProgress calls can drive the ring again.
		stopRecordTicker();
		microRecordingView.setVisibility(View.GONE);
		problemPlayView.setVisibility(View.VISIBLE);
		setAnimationRunning(problemPlayView, true);
		progressBar.setProgress(0);
	}

	/** 正在录音 */
	public void showRecording() {
		setAnimationRunning(problemPlayView, false);
		problemPlayView.setVisibility(View.GONE);
		microRecordingView.setVisibility(View.VISIBLE);
		setAnimationRunning(microRecordingView, true);
	}

	/** 既不播放也不录音，进度清零 */
	public void resetRecord() {
		stopAnimation();
		problemPlayView.setVisibility(View.GONE);
		microRecordingView.setVisibility(View.GONE);
		progressBar.setProgress(0);
	}

	/**
	 * 进度环在 millis 毫秒内走满，表示录音剩余时间
	 */
	public void startRecordProgress(final int millis) {
		stopRecordTicker();
		final long start = SystemClock.uptimeMillis();
		// The max is at least 1, so a zero or negative window never gives the ring a zero maximum.
		// With millis 0, the first step sets progress 0 and ends the countdown.
		progressBar.setMax(Math.max(1, millis));
		recordTicker = new Runnable() {
			@Override
			public void run() {
				// For example, with millis 3000 the step 1500 ms after the start draws 1500 of
				// 3000, which is half a ring. Steps repeat every 100 ms. The final step clamps
				// progress to 3000 and clears the ticker, so playback progress is accepted again.
				long passed = SystemClock.uptimeMillis() - start;
				progressBar.setProgress((int) Math.min(passed, millis));
				if (passed < millis) {
					handler.postDelayed(this, TICK);
				} else {
					recordTicker = null;
				}
			}
		};
		handler.post(recordTicker);
	}

	/** 停止播放、录音动画和进度 */
	public void stopAnimation() {
		stopRecordTicker();
		setAnimationRunning(problemPlayView, false);
		setAnimationRunning(microRecordingView, false);
	}

	private void stopRecordTicker() {
		if (recordTicker != null) {
			// Removing the callbacks drops the step already posted, so a stopped countdown does
			// not repost itself.
			handler.removeCallbacks(recordTicker);
			recordTicker = null;
		}
	}

	private static void setAnimationRunning(ImageView view, boolean running) {
		Drawable d = view.getDrawable();
		// Only an AnimationDrawable is started or stopped. Any other drawable is left as it is.
		if (d instanceof AnimationDrawable) {
			if (running) {
				((AnimationDrawable) d).start();
			} else {
				((AnimationDrawable) d).stop();
			}
		}
	}
}
