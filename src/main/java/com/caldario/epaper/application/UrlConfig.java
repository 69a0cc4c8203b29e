package com.caldario.epaper.application;

import com.caldario.mobilelib.utils.ApiConfig;

/**
 * 服务器上的H5页面地址。以 "?" 结尾的地址直接接参数；lsUrl、listenSpeakReportUrl 已带参数，
 * 后面接 "&..."。
 */
public class UrlConfig {

    public static String BASE_URL = ApiConfig.HOST + "/h5/";

    /**
     * 听说作业结果、报告
     */
    public static String lsUrl = BASE_URL + "listenSpeak/result.html?from=app";
    public static String listenSpeakReportUrl = BASE_URL + "listenSpeak/report.html?from=app";
    public static String lsShareUrl = BASE_URL + "listenSpeak/share.html?";

    /**
     * 跟读结果（pageType 1、3 详情，2、4 分享）、报告
     */
    public static String readingUrl = BASE_URL + "reading/result.html?";
    public static String readReportUrl = BASE_URL + "reading/report.html?";

    /**
     * 在线答题、互动课堂结果和报告
     */
    public static String onlinePaperDetailUrl = BASE_URL + "onlinePaper/detail.html?";
    public static String onlinePaperItDetailUrl = BASE_URL + "interact/detail.html?";
    public static String onlineAnswerReportUrl = BASE_URL + "onlinePaper/report.html?";

    public static String rankingUrl = BASE_URL + "ranking/index.html?";

    /**
     * 积分、积分规则、成绩统计、学习记录
     */
    public static String integralUrl = BASE_URL + "point/index.html?";
    public static String integralRulesUrl = BASE_URL + "point/rules.html?";
    public static String statisticalUrl = BASE_URL + "grade/index.html?";
    public static String learningRecordUrl = BASE_URL + "record/index.html?";
}
