/*
 * Reads the launcher's saved login from the content provider at TOKEN_URI into one LoginToken. It
 * treats no provider, no row, a missing token or user id, or a provider error as not logged in and
 * returns null. Callers can then call goToLauncherLogin, whose result comes back to the activity
 * under request code 1018.
 */
package com.caldario.epaper.modules.login.loginhd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 启动器登录（EApplication.loginType == 1002）：从启动器的内容提供者读取登录令牌和用户信息，
 * 没有登录时打开启动器的登录页（请求码1018）。
 */
public class LoginToken {

    public static final int REQUEST_CODE_LAUNCHER_LOGIN = 1018;

    private static final Uri TOKEN_URI = Uri.parse("content://com.caldario.launcher.login/token");

    private static final String ACTION_LAUNCHER_LOGIN = "com.caldario.launcher.action.LOGIN";

    private String token;
    private String reftoken;
    private String expresin;
    private String userid;
    private String avatar;
    private String nickName;
    private String mobile;
    private String realName;

    /**
     * 读取启动器保存的令牌和用户信息，没有登录（或没有启动器）时返回null
     */
    public static LoginToken queryTokenAndUserInfo(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            // All columns are requested. The query may return null when no provider answers for
            // the URI.
            cursor = resolver.query(TOKEN_URI, null, null, null, null);
            // Only the first row is read. Any further rows are ignored.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            LoginToken loginToken = new LoginToken();
            loginToken.token = getString(cursor, "token");
            loginToken.reftoken = getString(cursor, "reftoken");
            loginToken.expresin = getString(cursor, "expresin");
            loginToken.userid = getString(cursor, "userid");
            loginToken.avatar = getString(cursor, "avatar");
            loginToken.nickName = getString(cursor, "nickname");
            loginToken.mobile = getString(cursor, "mobile");
            loginToken.realName = getString(cursor, "realname");
            // Only token and userid are required. The other fields may stay null when their
            // columns are absent or empty.
            if (loginToken.token == null || loginToken.userid == null) {
                return null;
            }
            return loginToken;
        } catch (RuntimeException e) {
            Log.d("LoginToken", "launcher token not available: " + e);
            return null;
        } finally {
            // Runs on every path, including the early returns and the catch, so the cursor is
            // always closed once it was opened.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for an absent column. That column then reads as null instead
        // of throwing.
        return index == -1 ? null : cursor.getString(index);
    }

    /**
     * 打开启动器的登录页，结果回到 activity 的 onActivityResult（请求码1018）；没有启动器时关闭 activity
     */
    public static void goToLauncherLogin(Activity activity) {
        Intent intent = new Intent(ACTION_LAUNCHER_LOGIN);
        try {
            // ActivityNotFoundException means no installed activity handles the action. The
            // calling activity is then finished instead of waiting for a result.
            activity.startActivityForResult(intent, REQUEST_CODE_LAUNCHER_LOGIN);
        } catch (ActivityNotFoundException e) {
            Log.d("LoginToken", "no launcher login screen");
            activity.finish();
        }
    }

    public String getToken() {
        return token;
    }

    public String getReftoken() {
        return reftoken;
    }

    public String getExpresin() {
        return expresin;
    }

    public String getUserid() {
        return userid;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRealName() {
        return realName;
    }
}
