package com.baidu.mobstat;

import android.app.Fragment;
import android.content.Context;

/**
 * Stand-in for the unserved Baidu Mobile Statistics SDK: only the members this app calls.
 * Page visits are not recorded or sent anywhere.
 */
public class StatService {

    /** A page (activity) became visible; nothing is recorded. */
    public static void onResume(Context context) {
    }

    /** A page (activity) was left; nothing is recorded. */
    public static void onPause(Context context) {
    }

    /** A page (fragment) became visible; nothing is recorded. */
    public static void onResume(Fragment fragment) {
    }

    /** A page (fragment) was left; nothing is recorded. */
    public static void onPause(Fragment fragment) {
    }
}
