package com.tencent.tauth;

/**
 * Stand-in for the unserved Tencent QQ SDK: only the members this app calls. Receives the outcome
 * of a QQ share.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
