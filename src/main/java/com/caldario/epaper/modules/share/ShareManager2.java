package com.caldario.epaper.modules.share;

import android.app.Activity;

import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.AppConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shares a link to a WeChat chat or to Moments. WeChat takes the request and the user comes back
 * to the screen afterwards; that return (onResume) completes the share.
 */
public class ShareManager2 {
    /** Error code for "WeChat is not installed". */
    public static final int ERR_NOT_INSTALLED = -1;
    /** Error code for "WeChat did not take the request". */
    public static final int ERR_SEND_FAILED = -2;

    private static ShareManager2 instance;
    private IWXAPI api;
    private WeixinShareListener listener;
    private boolean waiting = false;

    public static synchronized ShareManager2 getInstance() {
        if (instance == null) {
            instance = new ShareManager2();
        }
        return instance;
    }

    public void setShareListener(Activity activity, WeixinShareListener listener) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), AppConfig.wechatAppId, true);
            api.registerApp(AppConfig.wechatAppId);
        }
        this.listener = listener;
    }

    public void share(ShareMsgObj msgObj) {
        waiting = false;
        if (api == null || !api.isWXAppInstalled()) {
            if (listener != null) {
                listener.onFailure(ERR_NOT_INSTALLED, "微信未安装");
            }
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = msgObj.getUrl();
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = msgObj.getMsgTitle();
        message.description = msgObj.getMsgDesription();
        if (msgObj.getThunbBmp() != null) {
            message.setThumbImage(msgObj.getThunbBmp());
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = msgObj.getWxType() == 2 ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        waiting = api.sendReq(req);
        if (!waiting && listener != null) {
            listener.onFailure(ERR_SEND_FAILED, "分享失败");
        }
    }

    /**
     * The screen that started a share is in front again: the user is back from WeChat.
     */
    public void onResume() {
        if (waiting) {
            waiting = false;
            if (listener != null) {
                listener.onSuccess("");
            }
        }
    }

    public void onDestroy() {
        waiting = false;
        listener = null;
    }
}
