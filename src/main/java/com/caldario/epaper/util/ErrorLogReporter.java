/*
 * Records error lines with a timestamp, type and title, echoing each to logcat and appending it to
 * error.log in the app's log directory. A single lazily created instance is shared. Writes are
 * synchronized so lines from different threads do not interleave. It also reports whether the
 * device is on Wi-Fi, mobile data or no network.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caldario.epaper.bean.LoginErrorLog;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.utils.AppDirs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 错误日志：写入日志目录下的 error.log，便于排查
 */
public class ErrorLogReporter {

    private static ErrorLogReporter instance;

    private ErrorLogReporter() {
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized ErrorLogReporter getInstance() {
        if (instance == null) {
            instance = new ErrorLogReporter();
        }
        return instance;
    }

    /**
     * @param type    错误类型
     * @param message 错误信息
     * @param title   说明
     */
    public void logError(int type, String message, String title) {
        logErrorWithFlag(type, message, title, false);
    }

    /**
     * @param important 为true时同时输出到错误级别的logcat
     */
    public void logErrorWithFlag(int type, String message, String title, boolean important) {
        // The line is timestamp, bracketed type, title, then message. Type 3 with title "t" and
        // message "m" ends in "[3] t m".
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " [" + type + "] " + title + " " + message;
        if (important) {
            CWLog.e("ErrorLogReporter", line);
        } else {
            CWLog.d("ErrorLogReporter", line);
        }
        write(line);
    }

    public void saveLoginError(LoginErrorLog log) {
        // The error code becomes the type, and the params follow the message on the same line.
        logError(log.getErrorCode(), log.getErrorMsg() + " " + log.getParams(), "[登录失败]");
    }

    /**
     * 当前网络类型：WIFI、移动网络或无网络
     */
    public String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service, no active network, or a network not yet connected all count as no
        // network. Any connected type other than Wi-Fi is reported as mobile.
        if (info == null || !info.isConnected()) {
            return "无网络";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return "移动网络";
    }

    private synchronized void write(String line) {
        FileWriter writer = null;
        try {
            File dir = new File(AppDirs.getLogPath());
            // If the folder cannot be created, the line is dropped silently.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // Passing true opens the file in append mode, so each call adds one line and the file
            // keeps growing.
            writer = new FileWriter(new File(dir, "error.log"), true);
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the file handle is released even when the write fails.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
