/*
 * Everything moves through one number, the header's top margin. At -headerHeight the header sits
 * hidden above the content. Raising the margin toward 0 pushes all children down to reveal the
 * header, and lowering it below -headerHeight pulls them up so the footer at the bottom comes into
 * view. onInterceptTouchEvent decides from raw Y and the content's scroll edges whether a drag is
 * a pull. onTouchEvent turns the pull into margin changes, and on release either enters a
 * refreshing state or snaps back. The refreshing flags block new pulls until the matching complete
 * method runs.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

/**
 * 下拉刷新、上拉加载更多的容器。布局里放一个内容视图（列表或滚动视图），头部和尾部由本类加上。
 * 下拉到阈值松手回调 OnHeaderRefreshListener，上拉到阈值松手回调 OnFooterRefreshListener；
 * 回调方加载完后调用 onHeaderRefreshComplete / onFooterRefreshComplete 收起。
 * setFooterState(5) 表示没有更多数据，之后不再上拉加载；setFooterState(2) 表示还有更多。
 */
public class PullToRefreshView extends LinearLayout {

	/** 尾部状态：还有更多 */
	public static final int FOOTER_STATE_MORE = 2;
	/** 尾部状态：没有更多 */
	public static final int FOOTER_STATE_NO_MORE = 5;

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View headerView;
	private View footerView;
	private TextView headerText;
	private TextView footerText;
	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private int headerHeight;
	private int footerHeight;

	private View contentView;
	private int touchSlop;
	private float lastY;
	private float downY;
	/**
	 * Set only in onInterceptTouchEvent and cleared on up or cancel; onTouchEvent takes over
	 * events only while it is not PULL_NONE.
	 */
	private int pullState = PULL_NONE;
	private boolean headerRefreshing;
	private boolean footerRefreshing;
	private boolean enablePullLoadMore = true;
	private int footerState = FOOTER_STATE_MORE;

	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		int height = (int) (56 * getResources().getDisplayMetrics().density);
		headerHeight = height;
		footerHeight = height;

		headerView = createBar();
		headerProgress = (ProgressBar) ((LinearLayout) headerView).getChildAt(0);
		headerText = (TextView) ((LinearLayout) headerView).getChildAt(1);
		headerText.setText(AppResources.StringRes.pull_to_refresh_pull_label);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// A negative margin equal to the header's height hides it above the content; every
		// snap-back returns to this resting margin.
		lp.topMargin = -headerHeight;
		addView(headerView, 0, lp);

		footerView = createBar();
		footerProgress = (ProgressBar) ((LinearLayout) footerView).getChildAt(0);
		footerText = (TextView) ((LinearLayout) footerView).getChildAt(1);
		footerText.setText(AppResources.StringRes.pull_to_refresh_footer_pull_label);
	}

	private View createBar() {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setOrientation(HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(getContext());
		int size = (int) (24 * getResources().getDisplayMetrics().density);
		progress.setVisibility(GONE);
		bar.addView(progress, new LayoutParams(size, size));
		TextView text = new TextView(getContext());
		text.setPadding(size / 2, 0, 0, 0);
		bar.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return bar;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 头部在第 0 个，内容是布局里写的第一个子视图，尾部放在最后
		if (getChildCount() > 1) {
			contentView = getChildAt(1);
		}
		// The footer is added only here, once the inflated children are in place, so it ends up
		// last.
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down event is never intercepted, so children receive taps and normal scrolls
				// until a pull is detected.
				downY = e.getRawY();
				lastY = downY;
				pullState = PULL_NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = e.getRawY() - downY;
				// While either refresh is running no new pull starts, and the content keeps the
				// gesture.
				if (headerRefreshing || footerRefreshing) {
					return false;
				}
				// A pull down needs movement past touchSlop, content at its top, and a header
				// listener. A pull up needs the mirror checks plus canPullUp. lastY is reset here,
				// so the slop travel itself never reaches the margin.
				if (dy > touchSlop && isContentAtTop() && onHeaderRefreshListener != null) {
					pullState = PULL_DOWN;
					lastY = e.getRawY();
					return true;
				}
				if (dy < -touchSlop && canPullUp() && isContentAtBottom()) {
					pullState = PULL_UP;
					lastY = e.getRawY();
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (pullState == PULL_NONE) {
			return super.onTouchEvent(e);
		}
		switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// The delta is taken from the previous event, not the down point, so the margin
				// accumulates move by move; each event's half is truncated toward zero.
				float dy = e.getRawY() - lastY;
				lastY = e.getRawY();
				// 阻尼：手指移动距离的一半
				int margin = getHeaderMargin() + (int) (dy / 2);
				if (pullState == PULL_DOWN) {
					// A pull down cannot hide the header past rest, and release is offered once
					// the header is fully shown. At density 2 both bars are 112px, so 224px of
					// finger travel moves the margin from -112 to 0.
					margin = Math.max(-headerHeight, margin);
					headerText.setText(margin >= 0 ? AppResources.StringRes.pull_to_refresh_release_label
							: AppResources.StringRes.pull_to_refresh_pull_label);
				} else {
					// A pull up cannot go above rest, and release is offered once the margin
					// reaches -headerHeight - footerHeight, where the footer is fully shown.
					margin = Math.min(-headerHeight, margin);
					footerText.setText(margin <= -headerHeight - footerHeight
							? AppResources.StringRes.pull_to_refresh_footer_release_label
							: AppResources.StringRes.pull_to_refresh_footer_pull_label);
				}
				setHeaderMargin(margin);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				int m = getHeaderMargin();
				if (pullState == PULL_DOWN) {
					// Releasing short of the threshold jumps straight back to the resting margin,
					// with no animation.
					if (m >= 0) {
						headerRefreshing();
					} else {
						setHeaderMargin(-headerHeight);
					}
				} else {
					if (m <= -headerHeight - footerHeight) {
						footerRefreshing();
					} else {
						setHeaderMargin(-headerHeight);
					}
				}
				pullState = PULL_NONE;
				return true;
			default:
				// Other actions, such as extra pointers, are consumed so the child sees nothing
				// during a pull.
				return true;
		}
	}

	private boolean canPullUp() {
		// Pull-up needs all three: enabled, not marked as no-more, and a footer listener set.
		return enablePullLoadMore && footerState != FOOTER_STATE_NO_MORE && onFooterRefreshListener != null;
	}

	private boolean isContentAtTop() {
		if (contentView == null) {
			return true;
		}
		if (contentView instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) contentView;
			if (list.getChildCount() == 0) {
				return true;
			}
			// An empty adapter view counts as at the top. Otherwise the first item must be
			// visible, with its top not above the top padding.
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		return !contentView.canScrollVertically(-1);
	}

	private boolean isContentAtBottom() {
		if (contentView == null) {
			return true;
		}
		if (contentView instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) contentView;
			int count = list.getChildCount();
			if (count == 0) {
				return true;
			}
			return list.getLastVisiblePosition() == list.getCount() - 1
					&& list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		if (contentView instanceof ScrollView && ((ScrollView) contentView).getChildCount() > 0) {
			ScrollView sv = (ScrollView) contentView;
			// Compares the scrolled bottom edge with the child's measured height, so a child
			// shorter than the scroll view always counts as at the bottom.
			return sv.getScrollY() + sv.getHeight() >= sv.getChildAt(0).getMeasuredHeight();
		}
		return !contentView.canScrollVertically(1);
	}

	private int getHeaderMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderMargin(int margin) {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		lp.topMargin = margin;
		// setLayoutParams requests a new layout, which is what actually moves the children.
		headerView.setLayoutParams(lp);
	}

	private void headerRefreshing() {
		headerRefreshing = true;
		// Margin 0 keeps the header fully in view while the listener loads.
		setHeaderMargin(0);
		headerProgress.setVisibility(VISIBLE);
		headerText.setText(AppResources.StringRes.pull_to_refresh_refreshing_label);
		if (onHeaderRefreshListener != null) {
			onHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		footerRefreshing = true;
		// Holds the margin where the footer is fully shown while more is loading.
		setHeaderMargin(-headerHeight - footerHeight);
		footerProgress.setVisibility(VISIBLE);
		footerText.setText(AppResources.StringRes.pull_to_refresh_footer_refreshing_label);
		if (onFooterRefreshListener != null) {
			onFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * 下拉刷新结束，收起头部
	 */
	public void onHeaderRefreshComplete() {
		headerRefreshing = false;
		setHeaderMargin(-headerHeight);
		headerProgress.setVisibility(GONE);
		headerText.setText(AppResources.StringRes.pull_to_refresh_pull_label);
	}

	/**
	 * 上拉加载结束，收起尾部
	 */
	public void onFooterRefreshComplete() {
		footerRefreshing = false;
		// Shares the header's margin, since that margin also positions the footer.
		setHeaderMargin(-headerHeight);
		footerProgress.setVisibility(GONE);
		// Re-applies the stored footer state. This works only because footerRefreshing was cleared
		// first; otherwise setFooterState would return early.
		setFooterState(footerState);
	}

	/**
	 * Aliases of the two complete methods, with no added behavior.
	 */
	public void completeRefresh() {
		onHeaderRefreshComplete();
	}

	public void stopHeaderRefresh() {
		onHeaderRefreshComplete();
	}

	public void finishHeaderRefresh() {
		onHeaderRefreshComplete();
	}

	public void completeLoadMore() {
		onFooterRefreshComplete();
	}

	public void stopFooterRefresh() {
		onFooterRefreshComplete();
	}

	public void finishFooterRefresh() {
		onFooterRefreshComplete();
	}

	/**
	 * @param state 2 还有更多，可以上拉加载；5 已全部加载
	 */
	public void setFooterState(int state) {
		footerState = state;
		// During a load the state is stored but the refreshing label stays;
		// onFooterRefreshComplete applies it afterwards.
		if (footerRefreshing) {
			return;
		}
		footerText.setText(state == FOOTER_STATE_NO_MORE ? AppResources.StringRes.pull_to_refresh_footer_no_more
				: AppResources.StringRes.pull_to_refresh_footer_pull_label);
	}

	/**
	 * 是否允许上拉加载更多；重新允许时尾部回到“还有更多”
	 */
	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		enablePullLoadMore = enable;
		// Disabling leaves footerState and the label untouched; only enabling resets them to more.
		if (enable) {
			setFooterState(FOOTER_STATE_MORE);
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
