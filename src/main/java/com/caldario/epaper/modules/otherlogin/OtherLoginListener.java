/*
 * Callback for third-party login outcomes; the data passed on completion differs by login type, so
 * callers check loginType before casting it.
 */
package com.caldario.epaper.modules.otherlogin;

/**
 * 第三方登录结果
 */
public interface OtherLoginListener {

    /**
     * @param data QQ为 QQLoginParam，微信为 SendAuth.Resp
     */
    void onLoginComplete(OtherLoginType loginType, Object data);

    void onLoginError(OtherLoginType loginType, int code, String message);

    void onLoginCancel();
}
