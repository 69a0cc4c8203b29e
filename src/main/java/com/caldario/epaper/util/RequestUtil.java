package com.caldario.epaper.util;

import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;

/**
 * Credential store of the request classes, under the name MainActivity uses; the same store as
 * {@link HttpRequest#setVerifyInfo} and {@link ApiRequest#setVerifyInfo}.
 */
public class RequestUtil {

    public static void setVerifyInfo(BaseRequest.VerifyInfo verifyInfo) {
        HttpRequest.setVerifyInfo(verifyInfo);
    }
}
