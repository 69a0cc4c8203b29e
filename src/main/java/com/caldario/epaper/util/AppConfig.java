/*
 * Process-wide mutable settings kept in static fields: client credentials, third-party app ids,
 * mode flags, the URLs of the offline listen-speak pages, grade names, and one shared
 * image-loading options object.
 */
package com.caldario.epaper.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用配置：客户端凭证、第三方appId、运行模式开关
 */
public class AppConfig {

    /**
     * 普通登录的客户端id与密钥
     */
    public static String pushEnabled = "100150";
    public static String channelName = "YOUR_APP_SECRET";

    /**
     * 游客登录的客户端id与密钥
     */
    public static String clientAppId = "YOUR_CLIENT_ID";
    public static String clientSecret = "YOUR_CLIENT_SECRET";

    /**
     * 当前使用的客户端id与密钥，登录前为普通登录的凭证
     */
    public static String appId = pushEnabled;
    public static String secretKey = channelName;

    public static String qqAppId = "QQ_APP_ID";
    public static String wechatAppId = "WEIXIN_APP_ID";

    /**
     * 游客模式
     */
    public static boolean isDebugMode = false;

    /**
     * 预览/试做/离线模式（游客进入练习时设置）
     */
    public static boolean isPreviewMode = false;
    public static boolean isTestMode = false;
    public static boolean isOfflineMode = false;

    /**
     * 离线评测环境：0 未检测，1 可用，2 不可用
     */
    public static int environmentType = 0;

    /**
     * 听说作业的预览页、结果页（内置离线包 ListenSpeak.zip 解压后的页面）
     */
    public static String newsPreviewUrl = "file://" + EpaperPathUtils.getRootDir() + "/ListenSpeak/preview.html";
    /**
     * Both URLs are built once, when AppConfig is first loaded, from the root dir at that moment.
     */
    public static String listenResultUrl = "file://" + EpaperPathUtils.getRootDir() + "/ListenSpeak/result.html";

    /**
     * 年级id与名称
     */
    public static final Map<Integer, String> gradeNames = new HashMap<Integer, String>();

    static {
        gradeNames.put(1101, "一年级");
        gradeNames.put(1102, "二年级");
        gradeNames.put(1103, "三年级");
        gradeNames.put(1104, "四年级");
        gradeNames.put(1105, "五年级");
        gradeNames.put(1106, "六年级");
        gradeNames.put(1107, "七年级");
        gradeNames.put(1108, "八年级");
        gradeNames.put(1109, "九年级");
        gradeNames.put(1111, "高一");
        gradeNames.put(1112, "高二");
        gradeNames.put(1113, "高三");
    }

    private static DisplayImageOptions imageOptions;

    /**
     * Built lazily on first call without locking, so it caches images in memory and on disk and
     * follows EXIF orientation.
     */
    public static DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }
        return imageOptions;
    }
}
