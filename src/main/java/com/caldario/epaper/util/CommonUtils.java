/*
 * Gathers the values that client requests carry. It URL-encodes the device model and OS version,
 * reads the app's version code and name from the package manager, passes through the screen width,
 * and signs sorted parameters plus AppConfig.secretKey with MD5. Every method is static and keeps
 * no state. Failures fall back to "" or "0" rather than throwing.
 */
package com.caldario.epaper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求参数用的设备、版本信息和签名
 */
public class CommonUtils {

    /**
     * Null becomes "". URLEncoder turns spaces into '+', so a model of "Pixel 7" becomes
     * "Pixel+7". UTF-8 is a charset every JVM must support, so the catch branch is not expected to
     * run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getEncodedModel() {
        return encode(Build.MODEL);
    }

    public static String getEncodedOsVersion() {
        return encode(Build.VERSION.RELEASE);
    }

    /**
     * Looks up this app's own package with no extra flags. It returns null when the lookup fails,
     * and the two version getters map that to "0" and "".
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "0" : String.valueOf(info.versionCode);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getScreenWidth(Context context) {
        return ScreenUtils.getScreenWidth(context);
    }

    /**
     * 取前15个字符
     */
    public static String truncateTo15(String value) {
        if (value == null) {
            return "";
        }
        // A 20-character value yields its first 15 characters. Anything of 15 or fewer comes back
        // unchanged.
        return value.length() > 15 ? value.substring(0, 15) : value;
    }

    /**
     * 参数按键名排序拼成 k1=v1&k2=v2 后接客户端密钥，取MD5（小写十六进制）
     */
    public static String buildSignedParams(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // Copying into a TreeMap orders keys by natural String order, so {b=2, a=1} yields
        // "a=1&b=2" before the secret is appended. Values are joined raw, not URL-encoded.
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        builder.append(AppConfig.secretKey);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(builder.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff reads each byte as 0–255 and %02x pads it, so 10 becomes "0a"
                // and the 16-byte digest gives 32 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
