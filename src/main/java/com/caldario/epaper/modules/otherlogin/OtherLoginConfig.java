/*
 * Supplies the WeChat and QQ app ids that OtherLoginController registers with each SDK.
 */
package com.caldario.epaper.modules.otherlogin;

/**
 * 第三方登录用的appId
 */
public interface OtherLoginConfig {

    String getWeixinAppId();

    String getQQAppID();
}
