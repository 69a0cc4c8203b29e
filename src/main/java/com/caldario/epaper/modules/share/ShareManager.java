package com.caldario.epaper.modules.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.AppConfig;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

/**
 * Shares a link to QQ or QZone through the Tencent SDK. The outcome reaches the listener through
 * ShareHandler.
 */
public class ShareManager {
    private static ShareManager instance;
    private Tencent tencent;

    public static synchronized ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    private Tencent getTencent(Activity activity) {
        if (tencent == null) {
            tencent = Tencent.createInstance(AppConfig.qqAppId, activity.getApplicationContext());
        }
        return tencent;
    }

    public void shareToQQ(Activity activity, ShareMsgObj msgObj, QqShareListener listener) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, msgObj.getMsgTitle());
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, msgObj.getMsgDesription());
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, msgObj.getUrl());
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, msgObj.getLocalImgUrl());
        ShareHandler.getInstance().setListener(listener);
        getTencent(activity).shareToQQ(activity, params, ShareHandler.getInstance());
    }

    public void shareToQzone(Activity activity, ShareMsgObj msgObj, QqShareListener listener) {
        Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, msgObj.getMsgTitle());
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, msgObj.getMsgDesription());
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, msgObj.getUrl());
        ArrayList<String> images = new ArrayList<String>();
        String image = TextUtils.isEmpty(msgObj.getImg_url()) ? msgObj.getLocalImgUrl() : msgObj.getImg_url();
        if (!TextUtils.isEmpty(image)) {
            images.add(image);
        }
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
        ShareHandler.getInstance().setListener(listener);
        getTencent(activity).shareToQzone(activity, params, ShareHandler.getInstance());
    }

    /**
     * The QQ share screen answers with request code 10103 (QQ) or 10104 (QZone).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareHandler.getInstance().handleResult(requestCode, resultCode, data);
    }

    /**
     * Called when a screen comes back to the front. A share still waiting for QQ's answer keeps
     * waiting: QQ answers through onActivityResult, not through the return itself.
     */
    public void onResume() {
    }

    /**
     * Drops the SDK link and any listener still waiting, so a closed screen is not called back.
     */
    public void release() {
        tencent = null;
        ShareHandler.getInstance().setListener(null);
    }
}
