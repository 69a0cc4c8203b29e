/*
 * Rate-limits taps for the whole app through one static timestamp. Its three public methods share
 * the same check.
 */
package com.caldario.epaper.util;

/**
 * 防止快速重复点击
 */
public class ClickGuard {

    private static final long MIN_INTERVAL = 500;

    private static long lastClickTime;

    /**
     * 距离上次允许的点击超过500ms时返回true
     */
    public static synchronized boolean canClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL) {
            return false;
        }
        // Only accepted clicks move the timestamp. For example, clicks at 1000, 1300 and 1500 ms
        // give true, false, true, because 1500 − 1000 is not less than 500.
        lastClickTime = now;
        return true;
    }

    public static boolean isClickAllowed() {
        return canClick();
    }

    public static boolean isAllowed() {
        return canClick();
    }
}
