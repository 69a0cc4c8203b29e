package com.aspsine.swipetoloadlayout;

/**
 * Stand-in for the unserved SwipeToLoadLayout library: only the members this app calls.
 * Told when the user pulls the layout down far enough to refresh.
 */
public interface OnRefreshListener {
    void onRefresh();
}
