/*
 * Names the two login providers, passed to the complete and error callbacks.
 */
package com.caldario.epaper.modules.otherlogin;

/**
 * 第三方登录方式
 */
public enum OtherLoginType {
    QQ, WEIXIN
}
