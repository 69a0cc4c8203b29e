/*
 * Touch handling runs as a small state machine on startY, pulling and pullOffset. A downward move
 * at scroll position 0 starts a pull, and moves during a pull are consumed and turned into
 * translation. An up or cancel ends the pull with a threshold check and an animated return.
 * Scrolling stays with ScrollView whenever no pull is active or no background view is set.
 */
package com.caldario.epaper.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 带阻尼回弹的 ScrollView：在顶部继续下拉时，setbackGroundView 设置的视图随手指（减半）下移，
 * 松手后弹回；下拉超过阈值时回调 OnHeaderRefreshListener。滚动时回调 OnScrollListener。
 */
public class DampScrollView extends ScrollView {

	/** 拉动距离的阻尼系数 */
	private static final float DAMP = 0.5f;
	/** 触发刷新的下拉距离（dp） */
	private static final int REFRESH_DISTANCE_DP = 80;

	private View backGroundView;
	private float startY;
	private boolean pulling;
	/**
	 * Current translation in pixels, already damped; the release check and the spring animation
	 * both start from it.
	 */
	private float pullOffset;

	private OnScrollListener onScrollListener;
	private OnHeaderRefreshListener onHeaderRefreshListener;

	public DampScrollView(Context context) {
		super(context);
	}

	public DampScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DampScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 下拉时随手指移动的视图
	 */
	public void setbackGroundView(View view) {
		backGroundView = view;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScroll(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (backGroundView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - startY;
				// The first downward move at the top only arms the pull and rebases startY, so the
				// offset is counted from here rather than from the down point.
				if (!pulling && getScrollY() == 0 && dy > 0) {
					pulling = true;
					startY = ev.getY();
					return true;
				}
				if (pulling) {
					// Halved and floored at zero; for example, a finger 100px below the rebased
					// start gives 50px of translation.
					pullOffset = Math.max(0, dy * DAMP);
					backGroundView.setTranslationY(pullOffset);
					if (pullOffset > 0) {
						return true;
					}
					// Moving back above the start ends the pull and lets ScrollView handle this
					// move as a normal scroll.
					pulling = false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pulling) {
					pulling = false;
					// The threshold scales with density: at density 2 it is 160px of translation,
					// which needs 320px of finger travel.
					float distance = REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
					if (pullOffset >= distance && onHeaderRefreshListener != null) {
						onHeaderRefreshListener.onHeaderRefresh();
					}
					springBack();
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void springBack() {
		ValueAnimator animator = ValueAnimator.ofFloat(pullOffset, 0);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				backGroundView.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
		// Zeroed right after start because the animator already holds its own start value, so the
		// next pull begins from 0.
		pullOffset = 0;
	}

	public interface OnScrollListener {
		void onScroll(int y);
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh();
	}
}
