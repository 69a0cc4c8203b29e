package com.caldario.epaper.modules.share;

import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * Receives the outcome of the QQ share in progress and hands it to that share's QqShareListener.
 * The QQ share screen reports back through onActivityResult (request codes 10103 and 10104),
 * which the screens pass on to handleResult.
 */
public class ShareHandler implements IUiListener {
    private static ShareHandler instance;
    private QqShareListener listener;

    public static synchronized ShareHandler getInstance() {
        if (instance == null) {
            instance = new ShareHandler();
        }
        return instance;
    }

    void setListener(QqShareListener listener) {
        this.listener = listener;
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onComplete(Object response) {
        QqShareListener l = listener;
        listener = null;
        if (l != null) {
            l.onComplete(response);
        }
    }

    @Override
    public void onError(UiError error) {
        QqShareListener l = listener;
        listener = null;
        if (l != null) {
            l.onError(error);
        }
    }

    @Override
    public void onCancel() {
        QqShareListener l = listener;
        listener = null;
        if (l != null) {
            l.onCancel();
        }
    }
}
