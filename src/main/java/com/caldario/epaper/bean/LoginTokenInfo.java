package com.caldario.epaper.bean;

/**
 * 第三方登录（微信code、QQ openid）换取的令牌与用户信息，字段同登录返回
 */
public class LoginTokenInfo extends LoginInfo {

    private static final long serialVersionUID = 1L;
}
