package com.caldario.epaper.modules.share;

import com.tencent.tauth.UiError;

/**
 * Outcome of a QQ or QZone share.
 */
public interface QqShareListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
