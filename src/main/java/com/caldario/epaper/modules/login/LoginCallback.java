/*
 * Result of one login request: success, a network error, or an error returned by the server.
 */
package com.caldario.epaper.modules.login;

/**
 * 登录请求结果
 */
public interface LoginCallback {

    void onSuccess();

    /**
     * 网络错误
     */
    void onFailed(Object error);

    /**
     * 服务器返回的错误
     */
    void onFailed(int errorType, String errorData);
}
