/*
 * Hands the activity straight to ActivityNavigator.startDialogActivity and adds no logic of its
 * own.
 */
package com.caldario.epaper.util;

import android.app.Activity;

/**
 * 登录失效提示
 */
public class LoginDialogHelper {

    public static void startDialogActivity(Activity activity) {
        ActivityNavigator.startDialogActivity(activity);
    }
}
