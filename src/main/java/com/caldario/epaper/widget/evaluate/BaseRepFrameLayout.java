package com.caldario.epaper.widget.evaluate;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.caldario.epaper.widget.PlayStateView;

/**
 * Base of the sentence reading view: a scroll view holding one row per sentence. It scrolls the
 * sentence being read into view and shows on the bound {@link PlayStateView} whether the sample
 * plays (with its progress) or the student is recorded (with the time left of the window).
 */
public abstract class BaseRepFrameLayout extends FrameLayout {

	/** Step of the recording time bar, in ms. */
	private static final int TICK = 100;

	private final Handler handler = new Handler();
	protected PlayStateView playStateView;
	/** Id of the user reading. */
	protected long userId;
	private Runnable recordTicker;

	public BaseRepFrameLayout(Context context) {
		super(context);
	}

	public BaseRepFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseRepFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The rows, one per sentence shown. */
	public abstract LinearLayout getContainer();

	public abstract ScrollView getScrollView();

	/** Index of the sentence whose score row holds the layout, -1 when none does. */
	public abstract int indexOfStressLayout(RelativeLayout layout);

	/** Highlights the sentence played in play-all mode. */
	public abstract void highlightSentence(int index, boolean firstTime);

	/** Moves the play-all scroll on past the sentence highlighted last. */
	public abstract void advanceScrollOffset();

	/** Rebuilds the rows from the sentence at index on. */
	public abstract void addSentenceViews(int index, boolean currentPageOnly, boolean resetScore, boolean fromPlayAll);

	public abstract void onIndexSelected(int index);

	public abstract void onPlayFinished();

	public void bindPlayStateView(PlayStateView view, long userId) {
		this.playStateView = view;
		this.userId = userId;
	}

	/**
	 * The sample of the current sentence starts playing.
	 */
	public void setHighlightTimeout(long millis) {
		stopRecordTicker();
		if (playStateView != null) {
			playStateView.setState(PlayStateView.STATE_PLAYING);
		}
	}

	/**
	 * Progress of the sample: its length and the position reached, in ms.
	 */
	public void setProgress(int duration, int position) {
		if (playStateView != null && playStateView.getState() == PlayStateView.STATE_PLAYING) {
			playStateView.setProgress(position, duration);
		}
	}

	/**
	 * Recording starts; the state view counts the window of millis ms down.
	 */
	public void setTimeout(final long millis) {
		stopRecordTicker();
		if (playStateView == null) {
			return;
		}
		playStateView.setState(PlayStateView.STATE_RECORDING);
		final long start = SystemClock.uptimeMillis();
		recordTicker = new Runnable() {
			@Override
			public void run() {
				long passed = SystemClock.uptimeMillis() - start;
				playStateView.setProgress((int) Math.min(passed, millis), (int) Math.max(1, millis));
				if (passed < millis) {
					handler.postDelayed(this, TICK);
				}
			}
		};
		handler.post(recordTicker);
	}

	/**
	 * Neither playing nor recording any more.
	 */
	public void clearHighlight() {
		stopRecordTicker();
		if (playStateView != null) {
			playStateView.reset();
		}
	}

	/**
	 * Between two sentences of play-all: the state view goes back to idle.
	 */
	public void resetLayout() {
		clearHighlight();
	}

	/**
	 * Lays the rows out again after rows were added or removed.
	 */
	public void refreshLayout() {
		getContainer().requestLayout();
		invalidate();
	}

	/**
	 * Play-all reached the sentence at index: it is highlighted and scrolled to.
	 */
	public void setPlayState(int index, boolean firstTime) {
		if (index > 0) {
			advanceScrollOffset();
		}
		highlightSentence(index, firstTime);
	}

	/**
	 * Shows every sentence again, with its score row once all are scored.
	 */
	public void refreshAllScores() {
		addSentenceViews(0, false, false, false);
	}

	public int getItemIndex(RelativeLayout layout) {
		return indexOfStressLayout(layout);
	}

	/**
	 * Scrolls the row of the sentence at index into view: centred in the view when center is
	 * true, else to the top; smooth or animate scroll smoothly. When only a page of rows is shown,
	 * its first row is the current sentence.
	 */
	public void scrollToSentence(final int index, final boolean center, final boolean smooth, final boolean animate) {
		final View row = findRow(index);
		if (row == null) {
			return;
		}
		final ScrollView sv = getScrollView();
		Runnable scroll = new Runnable() {
			@Override
			public void run() {
				int y = row.getTop();
				if (center) {
					y -= (sv.getHeight() - row.getHeight()) / 2;
				}
				y = Math.max(0, y);
				if (smooth || animate) {
					sv.smoothScrollTo(0, y);
				} else {
					sv.scrollTo(0, y);
				}
			}
		};
		if (row.getHeight() == 0) {
			// Not laid out yet.
			post(scroll);
		} else {
			scroll.run();
		}
	}

	/**
	 * Scrolls to the top of the row at position index.
	 */
	public void scrollToItem(int index) {
		LinearLayout container = getContainer();
		if (index >= 0 && index < container.getChildCount()) {
			getScrollView().scrollTo(0, container.getChildAt(index).getTop());
		}
	}

	private View findRow(int index) {
		LinearLayout container = getContainer();
		int rows = 0;
		View first = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child.getTag() == null) {
				continue;
			}
			if (first == null) {
				first = child;
			}
			if (rows == index) {
				return child;
			}
			rows++;
		}
		return first;
	}

	private void stopRecordTicker() {
		if (recordTicker != null) {
			handler.removeCallbacks(recordTicker);
			recordTicker = null;
		}
	}
}
