/*
 * Builds its row entirely in code: current time, then a horizontal progress bar that takes
 * whatever width the other three views leave, then total time and the full-screen button.
 * initProgress runs at the end of construction, so the bar and both labels start at zero. After
 * that the player feeds updateProgress with millisecond values, and the button's click handler is
 * supplied from outside.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

import java.util.Locale;

/**
 * 听说视频播放页底部的进度条：当前时间、播放进度、总时长和全屏按钮。
 */
public class ListenSpeakPlayerBottomUI extends LinearLayout {

	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar progressBar;
	private ImageView fullScreenButton;

	public ListenSpeakPlayerBottomUI(Context context) {
		super(context);
		initView();
	}

	public ListenSpeakPlayerBottomUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);

		currentTimeView = new TextView(getContext());
		currentTimeView.setTextColor(Color.WHITE);
		currentTimeView.setPadding(padding, 0, padding, 0);
		addView(currentTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The horizontal style attribute is needed; the plain constructor gives an indeterminate
		// spinner with no progress track.
		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		addView(progressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		totalTimeView = new TextView(getContext());
		totalTimeView.setTextColor(Color.WHITE);
		totalTimeView.setPadding(padding, 0, padding, 0);
		addView(totalTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		fullScreenButton = new ImageView(getContext());
		fullScreenButton.setImageResource(AppResources.DrawableRes.ic_player_full_screen);
		fullScreenButton.setPadding(padding, padding, padding, padding);
		fullScreenButton.setContentDescription(getResources().getString(AppResources.StringRes.player_full_screen));
		addView(fullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		initProgress();
	}

	/**
	 * 进度和时间归零
	 */
	public void initProgress() {
		progressBar.setMax(100);
		progressBar.setProgress(0);
		currentTimeView.setText(formatTime(0));
		totalTimeView.setText(formatTime(0));
	}

	/**
	 * @param position 当前播放位置（毫秒）
	 * @param duration 总时长（毫秒）
	 */
	public void updateProgress(int position, int duration) {
		// A zero or negative duration leaves the bar as it was, while both labels still update;
		// for example, duration 0 shows 00:00.
		if (duration > 0) {
			progressBar.setMax(duration);
			progressBar.setProgress(position);
		}
		currentTimeView.setText(formatTime(position));
		totalTimeView.setText(formatTime(duration));
	}

	public void setOnFullScreenListener(View.OnClickListener listener) {
		fullScreenButton.setOnClickListener(listener);
	}

	private static String formatTime(int ms) {
		// Negative values clamp to zero and the rest truncates to whole seconds. Minutes are not
		// wrapped into hours, so 3,700,000 ms gives 61:40.
		int seconds = Math.max(0, ms) / 1000;
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
