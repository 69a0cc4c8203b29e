package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the app's backend (stubs/server): accounts and signing in — the endpoints of the app's
 * MeAction (modules/me/dao) that MeRequest calls for tokens, registering, SMS codes, passwords, the bound phone and
 * the user's own data. Reply shapes are the app's beans: LoginInfo, RfTokenInfo, NewRegistUser, BindInfo,
 * BindPhoneInfo, UserInfoBase, UserInforDetailBean, UserBg, NewUserInfo; Boolean / Integer where the app asks so.
 * <p>
 * SMS templates (template_id, as BindPhoneActivity sends them): 1 bind or change the phone, 2 register,
 * 3 reset the password. A code is good for 10 minutes; checking it leaves it, using it (register, reset, bind)
 * uses it up.
 */
class UserApi implements Area {

    private static final String PASSWORD_RULE = "^[0-9A-Za-z]{6,16}$";
    /** The fixed key that RegisterActivity's signature (MeRequest.registerUser "code") ends with. */
    private static final String REGISTER_SIGN_KEY = "_SIGN_KEY_PLACEHOLDER";

    @Override
    public void register(Routes r) {
        // MeAction.ACTION_GET_USER_TOKEN, ACTION_UPDATE_USER_TOKEN
        r.open("/v1/oauth/getUserToken", this::getUserToken);
        r.open("/v1/oauth/refreshToken", this::refreshToken);
        // ACTION_REGIST_USER, ACTION_GET_SMS_VERITY_CODE, ACTION_CHECK_SMS_VERITY_CODE, ACTION_RESET_PSW
        r.open("/v1/user/register", this::registerUser);
        r.open("/v1/sms/sendVerifyCode", this::sendVerifyCode);
        r.open("/v1/sms/checkVerifyCode", this::checkVerifyCode);
        r.open("/v1/user/resetPassword", this::resetPassword);
        // GET_BIND_PHONE_INFO, ACTION_BIND_PHONE
        r.add("/v1/user/getBindInfo", this::getBindInfo);
        r.add("/v1/user/bindPhone", this::bindPhone);
        // ACTION_GET_USER_INFO_BASE, ACTION_USER_GET_USERINFOR_DETAIL, ACTION_GET_USER_ID_BY_PHONE
        r.add("/v1/user/getUserInfo", this::getUserInfo);
        r.add("/v1/user/getUserDetail", this::getUserDetail);
        r.add("/v1/user/getUserByMobile", this::getUserByMobile);
        // ACTION_POST_UPDATE_USER_INFO (avatar or realName), ACTION_POST_UPDATE_USER_BG_INFO
        r.add("/v1/user/updateAvatar", this::updateUserInfo);
        r.add("/v1/user/updateBackGround", this::updateBackGround);
        // ACTION_VERIFY_PWD, ACTION_MODIFY_PWD
        r.add("/v1/user/verifyPassword", this::verifyPassword);
        r.add("/v1/user/modifyPassword", this::modifyPassword);
    }

    // ---- tokens ----

    /** Login by mobile or user id + password (passWord is URL-encoded twice), for a known client id: LoginInfo. */
    private Object getUserToken(Call c) {
        Store s = c.store();
        String clientId = c.need("clientId");
        if (s.client(clientId) == null) {
            throw new ApiError(ApiError.BAD_CLIENT, "未知的客户端 " + clientId);
        }
        String account = c.need("userName").trim();
        String password = c.needEncodedTwice("passWord");
        Store.User u = s.userByMobile(account);
        if (u == null && account.matches("\\d{1,18}")) {
            u = s.user(Long.parseLong(account));
        }
        if (u == null || !password.equals(u.password)) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "账号或密码错误");
        }
        Store.Token t = s.issueToken(u.userId, clientId);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("userId", String.valueOf(u.userId));
        info.put("avatar", u.avatar);
        info.put("nickName", u.nickName);
        info.put("mobile", u.mobile);
        info.put("realName", u.realName);
        info.put("accessToken", t.accessToken);
        info.put("refreshToken", t.refreshToken);
        info.put("expiresIn", String.valueOf(Store.ACCESS_TOKEN_SECONDS));
        info.put("errorcode", 0);
        info.put("errorinfo", "");
        return info;
    }

    /**
     * Swaps a refresh token for a new pair: publicKey = the first 15 characters of the client's secret, sign = MD5
     * of "clientId=..&publicKey=..&refreshToken=.." (keys sorted) followed by the secret. RfTokenInfo.
     */
    private Object refreshToken(Call c) {
        Store s = c.store();
        String clientId = c.need("clientId");
        String refresh = c.need("refreshToken");
        String publicKey = c.need("publicKey");
        String sign = c.need("sign");
        Store.Client client = s.client(clientId);
        if (client == null || !publicKey.equals(first15(client.secret))) {
            throw new ApiError(ApiError.BAD_CLIENT, "客户端不对");
        }
        Map<String, String> signed = new TreeMap<>();
        signed.put("clientId", clientId);
        signed.put("publicKey", publicKey);
        signed.put("refreshToken", refresh);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        if (!sign.equalsIgnoreCase(md5(text + client.secret))) {
            throw new ApiError(ApiError.BAD_SIGN, "签名不对");
        }
        Store.Token t = s.refresh(refresh, clientId);
        if (t == null) {
            throw new ApiError(ApiError.REFRESH_INVALID, "登录已过期，请重新登录");
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("accessToken", t.accessToken);
        info.put("refreshToken", t.refreshToken);
        info.put("expiresIn", String.valueOf(Store.ACCESS_TOKEN_SECONDS));
        return info;
    }

    // ---- registering, SMS codes, password reset ----

    /**
     * A new account for a mobile that a register code (template 2) was sent to. realName arrives URL-encoded twice;
     * code = md5(md5(realName_sex_password_SIGN_KEY_PLACEHOLDER)). NewRegistUser {userId, mobile}.
     */
    private Object registerUser(Call c) {
        Store s = c.store();
        int brandId = intOf(c.need("business_id"), "business_id");
        String mobile = mobile(c);
        String code = c.need("verify_code");
        String rawName = c.needEncodedTwice("realName");
        String realName = rawName.trim();
        String sex = c.param("sex", "1");
        String password = c.need("password");
        if (realName.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "请输入姓名");
        }
        if (!password.matches(PASSWORD_RULE)) {
            throw new ApiError(ApiError.BAD_PARAM, "密码须为6-16位字母或数字");
        }
        String sign = c.need("code");
        if (!sign.equalsIgnoreCase(md5(md5(rawName + "_" + sex + "_" + password + REGISTER_SIGN_KEY)))) {
            throw new ApiError(ApiError.BAD_SIGN, "签名不对");
        }
        if (s.userByMobile(mobile) != null) {
            throw new ApiError(ApiError.PHONE_REGISTERED, "该手机号已注册，请直接登录");
        }
        if (!s.checkSmsCode(mobile, code, 2, true)) {
            throw new ApiError(ApiError.CODE_WRONG, "验证码不正确，请重新输入");
        }
        Store.User u = s.addUser(mobile, password, realName, intOf(sex, "sex"), brandId);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", String.valueOf(u.userId));
        data.put("mobile", u.mobile);
        return data;
    }

    /** "Sends" a code (Store.lastSmsCode reads it) after the template's check of the mobile: true. */
    private Object sendVerifyCode(Call c) {
        Store s = c.store();
        c.need("business_id");
        String mobile = mobile(c);
        int template = intOf(c.need("template_id"), "template_id");
        Store.User owner = s.userByMobile(mobile);
        switch (template) {
            case 1:
                if (owner != null) {
                    Store.User caller = c.user();
                    if (caller != null && caller.userId == owner.userId) {
                        throw new ApiError(ApiError.PHONE_SAME, "更换的手机号不能与已绑定的手机号相同");
                    }
                    throw new ApiError(ApiError.PHONE_BOUND_OTHER, "该手机号已绑定其他账号");
                }
                break;
            case 2:
                if (owner != null) {
                    throw new ApiError(ApiError.PHONE_REGISTERED, "该手机号已注册，请直接登录");
                }
                break;
            case 3:
                if (owner == null) {
                    throw new ApiError(ApiError.PHONE_NOT_BOUND, "该手机号没有绑定账号");
                }
                break;
            default:
                throw new ApiError(ApiError.BAD_PARAM, "未知的短信模板 " + template);
        }
        s.sendSmsCode(mobile, template, c.param("business_id"));
        return Boolean.TRUE;
    }

    /** Whether the code is the mobile's current one (it stays usable): true, or CODE_WRONG. */
    private Object checkVerifyCode(Call c) {
        String mobile = mobile(c);
        if (!c.store().checkSmsCode(mobile, c.need("verify_code"), 0, false)) {
            throw new ApiError(ApiError.CODE_WRONG, "验证码不正确，请重新输入");
        }
        return Boolean.TRUE;
    }

    /** A new password for the account of the mobile, with a reset code (template 3); ends its tokens: true. */
    private Object resetPassword(Call c) {
        Store s = c.store();
        c.need("business_id");
        String mobile = mobile(c);
        String code = c.need("verify_code");
        String password = c.need("password");
        if (!password.equals(c.need("confirmPassword"))) {
            throw new ApiError(ApiError.BAD_PARAM, "两次输入的密码不一致");
        }
        if (!password.matches(PASSWORD_RULE)) {
            throw new ApiError(ApiError.BAD_PARAM, "密码须为6-16位字母或数字");
        }
        Store.User u = s.userByMobile(mobile);
        if (u == null) {
            throw new ApiError(ApiError.PHONE_NOT_BOUND, "该手机号没有绑定账号");
        }
        if (!s.checkSmsCode(mobile, code, 3, true)) {
            throw new ApiError(ApiError.CODE_WRONG, "验证码不正确，请重新输入");
        }
        u.password = password;
        s.revokeTokens(u.userId);
        return Boolean.TRUE;
    }

    // ---- the bound phone ----

    /** The caller's bound mobile: BindInfo {mobile}, or PHONE_NOT_BOUND. */
    private Object getBindInfo(Call c) {
        Store.User u = c.needUser();
        if (u.mobile == null || u.mobile.isEmpty()) {
            throw new ApiError(ApiError.PHONE_NOT_BOUND, "该账号没有绑定手机号");
        }
        return mobileOnly(u.mobile);
    }

    /** Binds (or changes) the caller's mobile with a bind code (template 1): BindPhoneInfo {mobile}. */
    private Object bindPhone(Call c) {
        Store s = c.store();
        Store.User u = c.needUser();
        String mobile = mobile(c);
        String code = c.need("verify_code");
        Store.User owner = s.userByMobile(mobile);
        if (owner == u) {
            throw new ApiError(ApiError.PHONE_SAME, "更换的手机号不能与已绑定的手机号相同");
        }
        if (owner != null) {
            throw new ApiError(ApiError.PHONE_BOUND_OTHER, "该手机号已绑定其他账号");
        }
        if (!s.checkSmsCode(mobile, code, 1, true)) {
            throw new ApiError(ApiError.CODE_WRONG, "验证码不正确，请重新输入");
        }
        u.mobile = mobile;
        return mobileOnly(mobile);
    }

    // ---- the user's data ----

    /** A user (userId, default the caller): UserInfoBase {userId, realName, nickName, mobile, avatar}. */
    private Object getUserInfo(Call c) {
        Store.User u = c.store().user(c.longParam("userId", c.needUser().userId));
        if (u == null) {
            throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", u.userId);
        data.put("realName", u.realName);
        data.put("nickName", u.nickName);
        data.put("mobile", u.mobile);
        data.put("avatar", u.avatar);
        return data;
    }

    /** The caller's details: UserInforDetailBean {userId, realName, avatar, level}. */
    private Object getUserDetail(Call c) {
        Store.User u = c.needUser();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", u.userId);
        data.put("realName", u.realName);
        data.put("avatar", u.avatar);
        data.put("level", u.level);
        return data;
    }

    /** The account bound to a mobile: NewUserInfo {userId, mobile, realName}, or PHONE_NOT_BOUND. */
    private Object getUserByMobile(Call c) {
        Store.User u = c.store().userByMobile(mobile(c));
        if (u == null) {
            throw new ApiError(ApiError.PHONE_NOT_BOUND, "该手机号没有绑定账号");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", u.userId);
        data.put("mobile", u.mobile);
        data.put("realName", u.realName);
        return data;
    }

    /** Sets the caller's avatar and/or real name (MeRequest.updateUserInfo / updateUserName): true. */
    private Object updateUserInfo(Call c) {
        Store.User u = c.needUser();
        String avatar = c.param("avatar");
        String realName = c.param("realName");
        if (avatar == null && realName == null) {
            throw new ApiError(ApiError.BAD_PARAM, "缺少参数 avatar 或 realName");
        }
        if (realName != null) {
            if (realName.trim().isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "请输入姓名");
            }
            u.realName = realName.trim();
        }
        if (avatar != null) {
            u.avatar = avatar;
        }
        return Boolean.TRUE;
    }

    /** Without backGround: the caller's background; with it: sets it first. UserBg {backGround} ("" = none). */
    private Object updateBackGround(Call c) {
        Store.User u = c.needUser();
        String bg = c.param("backGround");
        if (bg != null) {
            u.backGround = bg;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("backGround", u.backGround == null ? "" : u.backGround);
        return data;
    }

    // ---- passwords ----

    /** Whether pwd is the caller's password: 1, or WRONG_PASSWORD. */
    private Object verifyPassword(Call c) {
        if (!c.need("pwd").equals(c.needUser().password)) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "密码不正确");
        }
        return 1;
    }

    /** Changes the caller's password when oldPwd is right (tokens stay good): 1. */
    private Object modifyPassword(Call c) {
        Store.User u = c.needUser();
        if (!c.need("oldPwd").equals(u.password)) {
            throw new ApiError(ApiError.WRONG_PASSWORD, "当前密码不正确");
        }
        String newPwd = c.need("newPwd");
        if (!newPwd.matches(PASSWORD_RULE)) {
            throw new ApiError(ApiError.BAD_PARAM, "密码须为6-16位字母或数字");
        }
        u.password = newPwd;
        return 1;
    }

    // ---- helpers ----

    private static String mobile(Call c) {
        String mobile = c.need("mobile").trim();
        if (!mobile.matches("\\d{11}")) {
            throw new ApiError(ApiError.BAD_MOBILE, "请输入正确的手机号");
        }
        return mobile;
    }

    private static Map<String, Object> mobileOnly(String mobile) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mobile", mobile);
        return data;
    }

    private static int intOf(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.BAD_PARAM, "参数 " + name + " 不是整数");
        }
    }

    private static String first15(String s) {
        return s.length() > 15 ? s.substring(0, 15) : s;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
