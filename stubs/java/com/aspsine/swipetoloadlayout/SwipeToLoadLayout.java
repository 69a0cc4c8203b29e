package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the unserved SwipeToLoadLayout library: only the members this app calls.
 * A working pull-to-refresh container: it shows its children top to bottom with a refresh header
 * above them. Pulling the content (the child with id swipe_target, else the first child) down
 * while it is scrolled to its top shows the header; letting go after a pull of 64 dp or more
 * starts refreshing and calls the OnRefreshListener. setRefreshing(false) hides the header again.
 */
public class SwipeToLoadLayout extends LinearLayout {

    private OnRefreshListener onRefreshListener;
    private TextView header;
    private boolean refreshing;
    private final int touchSlop;
    private final int refreshDistance;
    private float downY;
    private boolean dragging;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        header.setPadding(0, pad, 0, pad);
        header.setVisibility(GONE);
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * true shows the header and calls the listener (once per start); false hides the header.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing == this.refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            header.setText("正在刷新...");
            header.setVisibility(VISIBLE);
            if (onRefreshListener != null) {
                onRefreshListener.onRefresh();
            }
        } else {
            header.setVisibility(GONE);
        }
    }

    private View getTarget() {
        int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        View target = id != 0 ? findViewById(id) : null;
        if (target == null && getChildCount() > 1) {
            target = getChildAt(1);
        }
        return target;
    }

    private boolean canPull() {
        View target = getTarget();
        return !refreshing && isEnabled() && (target == null || !target.canScrollVertically(-1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canPull() && ev.getY() - downY > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (dragging || (canPull() && ev.getY() - downY > touchSlop)) {
                    dragging = true;
                    header.setText(ev.getY() - downY >= refreshDistance ? "松开刷新" : "下拉刷新");
                    header.setVisibility(VISIBLE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && ev.getY() - downY >= refreshDistance) {
                        setRefreshing(true);
                    } else if (!refreshing) {
                        header.setVisibility(GONE);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
