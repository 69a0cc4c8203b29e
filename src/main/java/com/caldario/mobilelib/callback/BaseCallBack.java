package com.caldario.mobilelib.callback;

/**
 * Callback of local work (loading stored data and the like), same contract as RequestCallback.
 */
public abstract class BaseCallBack extends RequestCallback {
}
