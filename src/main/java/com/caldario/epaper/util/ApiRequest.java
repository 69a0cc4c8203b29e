package com.caldario.epaper.util;

import com.android.volley.Response;
import com.caldario.libs.utils.volley.HttpRequest;

import java.util.Map;

/**
 * Request of this app's API. It is an {@link HttpRequest}, so it routes, sends the token and
 * parses replies the same way, and {@code ApiRequest.getVerifyInfo()/setVerifyInfo()} reach the
 * same credential store as HttpRequest and RequestUtil.
 */
public class ApiRequest extends HttpRequest {

    public ApiRequest(Map<String, ?> params, Response.ErrorListener errorListener, ResponseCallback callback) {
        super(params, errorListener, callback);
    }

    public ApiRequest(int method, Map<String, ?> params, Response.ErrorListener errorListener,
                      ResponseCallback callback) {
        super(method, params, errorListener, callback);
    }

    /**
     * @param needVerify false for the calls made before a token exists (login, token refresh)
     */
    public ApiRequest(boolean needVerify, Map<String, ?> params, Response.ErrorListener errorListener,
                      ResponseCallback callback) {
        super(needVerify, params, errorListener, callback);
    }

    public ApiRequest(boolean needVerify, int method, Map<String, ?> params, Response.ErrorListener errorListener,
                      ResponseCallback callback) {
        super(needVerify, method, params, errorListener, callback);
    }
}
