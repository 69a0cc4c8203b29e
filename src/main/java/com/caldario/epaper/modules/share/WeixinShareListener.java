package com.caldario.epaper.modules.share;

/**
 * Outcome of a WeChat share.
 */
public interface WeixinShareListener {
    void onSuccess(String response);

    void onFailure(int errCode, String message);

    void onCancel();
}
