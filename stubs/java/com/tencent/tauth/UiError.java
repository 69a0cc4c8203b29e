package com.tencent.tauth;

/**
 * Stand-in for the unserved Tencent QQ SDK: only the members this app calls. An error reported to
 * an IUiListener.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
