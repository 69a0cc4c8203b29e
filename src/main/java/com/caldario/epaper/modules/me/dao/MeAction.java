/*
 * Maps action keys to endpoint URLs for this module's account, login, class, study record,
 * service, payment, feedback and points requests. Each key is already a full URL, so resolving one
 * is a membership check against ACTIONS. getActionUrl is the class's only behaviour and walks that
 * array in order. All constants are computed from HOST once, when the class initialises, so any
 * later change to HOST is not reflected in them.
 */
package com.caldario.epaper.modules.me.dao;

import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.utils.ApiConfig;

/**
 * URL table of the "me" module: MeRequest puts one of these constants under REQUEST_ACTION and
 * this class's name under REQUEST_MODULES. Each endpoint is HOST from ApiConfig followed by a
 * fixed path; getActionUrl hands back a listed constant unchanged and passes any other key to
 * the superclass, as ServiceUrls does.
 */
public class MeAction extends ApiConfig implements BaseRequest.CWAction {
    /**
     * 注册新用户
     */
    public static final String ACTION_REGIST_USER = HOST + "/v1/user/register";
    /**
     * 用户名密码登录，取得令牌
     */
    public static final String ACTION_GET_USER_TOKEN = HOST + "/v1/oauth/getUserToken";
    /**
     * 用刷新令牌换新令牌
     */
    public static final String ACTION_UPDATE_USER_TOKEN = HOST + "/v1/oauth/refreshToken";
    /**
     * 第三方授权码登录
     */
    public static final String ACTION_GET_TOKEN_BY_CODE = HOST + "/v1/oauth/getTokenByCode";
    /**
     * 第三方 openId 登录
     */
    public static final String ACTION_GET_TOKEN_BY_OPENID = HOST + "/v1/oauth/getTokenByOpenId";
    /**
     * 按手机号查用户
     */
    public static final String ACTION_GET_USER_ID_BY_PHONE = HOST + "/v1/user/getUserByMobile";
    /**
     * 用户基本信息
     */
    public static final String ACTION_GET_USER_INFO_BASE = HOST + "/v1/user/getUserInfo";
    /**
     * 用户详细信息（头像、等级）
     */
    public static final String ACTION_USER_GET_USERINFOR_DETAIL = HOST + "/v1/user/getUserDetail";
    /**
     * 修改头像
     */
    public static final String ACTION_POST_UPDATE_USER_INFO = HOST + "/v1/user/updateAvatar";
    /**
     * 读取或修改个人中心背景
     */
    public static final String ACTION_POST_UPDATE_USER_BG_INFO = HOST + "/v1/user/updateBackGround";
    /**
     * 手机绑定信息
     */
    public static final String GET_BIND_PHONE_INFO = HOST + "/v1/user/getBindInfo";
    /**
     * 绑定手机
     */
    public static final String ACTION_BIND_PHONE = HOST + "/v1/user/bindPhone";
    /**
     * 发送短信验证码
     */
    public static final String ACTION_GET_SMS_VERITY_CODE = HOST + "/v1/sms/sendVerifyCode";
    /**
     * 校验短信验证码
     */
    public static final String ACTION_CHECK_SMS_VERITY_CODE = HOST + "/v1/sms/checkVerifyCode";
    /**
     * 用短信验证码重设密码
     */
    public static final String ACTION_RESET_PSW = HOST + "/v1/user/resetPassword";
    /**
     * 校验当前密码
     */
    public static final String ACTION_VERIFY_PWD = HOST + "/v1/user/verifyPassword";
    /**
     * 修改密码
     */
    public static final String ACTION_MODIFY_PWD = HOST + "/v1/user/modifyPassword";
    /**
     * 学校列表
     */
    public static final String ACTION_GET_SCHOOL_INFO = HOST + "/v1/school/getSchools";
    /**
     * 年级的科目
     */
    public static final String ACTION_GET_SUBJECT_LIST = HOST + "/v1/subject/getSubjectList";
    /**
     * 我的班级
     */
    public static final String ACTION_GET_CLASS_LIST = HOST + "/v1/class/getClassList";
    /**
     * 老师手机号对应的班级
     */
    public static final String ACTION_GET_CLASS_LIST_BY_MOBILE = HOST + "/v1/class/getClassListByMobile";
    /**
     * 按申请码查班级
     */
    public static final String ACTION_GET_CLASS_INFO = HOST + "/v1/class/getClassByApplyCode";
    /**
     * 按申请码加入班级
     */
    public static final String ACTION_JOIN_CLASS = HOST + "/v1/class/joinByApplyCode";
    /**
     * 加入或换到指定班级
     */
    public static final String ACTION_JOIN_CLASS_BY_ID = HOST + "/v1/class/joinById";
    /**
     * 班级详情
     */
    public static final String ACTION_GET_CLASS_DETAIL = HOST + "/v1/class/getClassDetail";
    /**
     * 班级成员
     */
    public static final String ACTION_GET_CLASS_MEMBERS = HOST + "/v1/class/getClassMembers";
    /**
     * 学习记录
     */
    public static final String ACTION_GET_MY_STUDY_RECORD = HOST + "/v1/studyRecord/getMyStudyRecord";
    /**
     * 听说作业批改结果
     */
    public static final String ACTION_GET_LISTEN_WORK_CORRECT = HOST + "/v1/listenspeak/getWorkCorrect";
    /**
     * 作业报告
     */
    public static final String ACTION_DOWORK_REPORT = HOST + "/v1/ework/getDoWorkReport";
    /**
     * 错题
     */
    public static final String ACTION_GET_WRONG_QUESTON = HOST + "/v1/ework/getWrongQuestions";
    /**
     * 服务详情（商品）
     */
    public static final String ACTION_GET_SERVICE_LIST = HOST + "/v1/jfyservice/getServices";
    /**
     * 服务价格
     */
    public static final String GET_GET_SERVICE_PIRCE = HOST + "/v1/jfyservice/getServicePrice";
    /**
     * 用户的服务开通状态
     */
    public static final String ACTION_SERVICE_STATE = HOST + "/v1/jfyservice/getServiceState";
    /**
     * 开通免费体验
     */
    public static final String ACTION_OPEN_EXPERIMENT = HOST + "/v1/jfyservice/openExperiment";
    /**
     * 下单并取得支付签名
     */
    public static final String ACTION_REF_PLAY_GET_ORDER = HOST + "/v1/pay/getOrderSign";
    /**
     * 购买服务的支付页（后接校验串和参数）
     */
    public static final String ACTION_IS_BUY_SERVICE = HOST + "/v1/pay/buyService";
    /**
     * 意见反馈
     */
    public static final String ACTION_GET_ISSUED = HOST + "/v1/feedback/addIssue";
    /**
     * 上报问题日志
     */
    public static final String ACTION_ADD_FEEDBACK_LOG = HOST + "/v1/feedback/addLog";
    /**
     * 增加积分
     */
    public static final String ACTION_ADD_POINT = HOST + "/v1/integral/addPoint";
    /**
     * 积分排行
     */
    public static final String ACTION_USER_POINT_RANK = HOST + "/v1/integral/getRank";

    /**
     * All 40 public URL constants are listed here, and a constant left out would be recognised
     * only if the superclass resolves that string. Order only affects how soon a match is found: a
     * key equal to the last entry, ACTION_USER_POINT_RANK, needs 40 comparisons. Java rejects a
     * simple-name forward reference to a static field, so this array must stay declared after the
     * constants it uses.
     */
    private static final String[] ACTIONS = {
            ACTION_REGIST_USER,
            ACTION_GET_USER_TOKEN,
            ACTION_UPDATE_USER_TOKEN,
            ACTION_GET_TOKEN_BY_CODE,
            ACTION_GET_TOKEN_BY_OPENID,
            ACTION_GET_USER_ID_BY_PHONE,
            ACTION_GET_USER_INFO_BASE,
            ACTION_USER_GET_USERINFOR_DETAIL,
            ACTION_POST_UPDATE_USER_INFO,
            ACTION_POST_UPDATE_USER_BG_INFO,
            GET_BIND_PHONE_INFO,
            ACTION_BIND_PHONE,
            ACTION_GET_SMS_VERITY_CODE,
            ACTION_CHECK_SMS_VERITY_CODE,
            ACTION_RESET_PSW,
            ACTION_VERIFY_PWD,
            ACTION_MODIFY_PWD,
            ACTION_GET_SCHOOL_INFO,
            ACTION_GET_SUBJECT_LIST,
            ACTION_GET_CLASS_LIST,
            ACTION_GET_CLASS_LIST_BY_MOBILE,
            ACTION_GET_CLASS_INFO,
            ACTION_JOIN_CLASS,
            ACTION_JOIN_CLASS_BY_ID,
            ACTION_GET_CLASS_DETAIL,
            ACTION_GET_CLASS_MEMBERS,
            ACTION_GET_MY_STUDY_RECORD,
            ACTION_GET_LISTEN_WORK_CORRECT,
            ACTION_DOWORK_REPORT,
            ACTION_GET_WRONG_QUESTON,
            ACTION_GET_SERVICE_LIST,
            GET_GET_SERVICE_PIRCE,
            ACTION_SERVICE_STATE,
            ACTION_OPEN_EXPERIMENT,
            ACTION_REF_PLAY_GET_ORDER,
            ACTION_IS_BUY_SERVICE,
            ACTION_GET_ISSUED,
            ACTION_ADD_FEEDBACK_LOG,
            ACTION_ADD_POINT,
            ACTION_USER_POINT_RANK
    };

    /**
     * Matching uses String.equals, not reference identity, so a URL built at runtime with the same
     * characters also matches. A hit returns the array element, which is equal to the key, so
     * callers get back an equal string for any listed URL. Two constants with the same text would
     * simply return that same text.
     */
    @Override
    public String getActionUrl(String actionkey) {
        for (String action : ACTIONS) {
            // equals is called on the argument, so a null key throws NullPointerException here
            // before the superclass is consulted.
            if (actionkey.equals(action)) {
                return action;
            }
        }
        // Reached only for keys equal to none of the 40 entries, such as HOST followed by an
        // unlisted path; the result for those keys comes from the superclass.
        return super.getActionUrl(actionkey);
    }
}
