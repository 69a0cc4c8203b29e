/*
 * Adapts RequestCallback to a typed onSuccess/onError pair. success casts the data to T unchecked,
 * and both failure paths end in a VolleyError.
 */
package com.caldario.epaper.util;

import com.android.volley.VolleyError;
import com.caldario.mobilelib.callback.RequestCallback;

/**
 * 旧版登录页用的回调：成功时交出解析好的结果，失败时交出VolleyError（服务器错误码放在消息中）
 */
public abstract class VolleyCallBackInfo<T> extends RequestCallback {

    public abstract void onSuccess(T entity);

    public abstract void onError(VolleyError error);

    @Override
    @SuppressWarnings("unchecked")
    public void success(Object data) {
        onSuccess((T) data);
    }

    @Override
    public void failed(int errorCode, Object error) {
        // Code and error are joined with no separator, so code 17 with error "expired" gives the
        // message "17expired".
        onError(new VolleyError(errorCode + "" + error));
    }

    @Override
    public void failed(Object error) {
        if (error instanceof VolleyError) {
            onError((VolleyError) error);
        } else {
            // A null error becomes the message "null".
            onError(new VolleyError(String.valueOf(error)));
        }
    }
}
