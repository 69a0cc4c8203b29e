/*
 * Process-wide singleton that wraps the QQ (Tencent) and WeChat SDKs for third-party login. init
 * must be called before either login method, since it stores the activity and listener and creates
 * the Tencent and IWXAPI objects they use. QQ results come back through qqListener, which the
 * hosting activity feeds by forwarding onActivityResult. WeChat results arrive through WeChat's
 * own callback screen rather than through this class. release drops the activity and listener so
 * the singleton stops holding them.
 */
package com.caldario.epaper.modules.otherlogin;

import android.app.Activity;
import android.content.Intent;

import com.caldario.epaper.modules.otherlogin.bean.QQLoginParam;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ、微信登录：向对应的SDK请求授权，结果交给 OtherLoginListener
 */
public class OtherLoginController {

    /**
     * Being static, the activity and listener stored in this instance outlive the screen that set
     * them until release or the next init replaces them.
     */
    private static OtherLoginController instance;

    private Activity activity;

    private OtherLoginListener listener;

    private Tencent tencent;

    private IWXAPI wxApi;

    private OtherLoginController() {
    }

    /**
     * synchronized so two threads cannot each create an instance on first use.
     */
    public static synchronized OtherLoginController getInstance() {
        if (instance == null) {
            instance = new OtherLoginController();
        }
        return instance;
    }

    public void init(Activity activity, OtherLoginConfig config, OtherLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Tencent gets the application context; the activity itself is kept for the login call.
        tencent = Tencent.createInstance(config.getQQAppID(), activity.getApplicationContext());
        wxApi = WXAPIFactory.createWXAPI(activity, config.getWeixinAppId(), true);
        // The app id is registered with WeChat here, before sendReq is ever used.
        wxApi.registerApp(config.getWeixinAppId());
    }

    private final IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // After release the listener is null, so late QQ callbacks are dropped instead of
            // reaching a closed screen.
            if (listener == null) {
                return;
            }
            // A response that is not a JSONObject becomes an empty object, so optString yields
            // empty strings and the listener still receives a QQLoginParam, just with empty
            // fields.
            JSONObject json = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
            QQLoginParam param = new QQLoginParam(json.optString("openid"), json.optString("access_token"),
                    json.optString("expires_in"));
            listener.onLoginComplete(OtherLoginType.QQ, param);
        }

        @Override
        public void onError(UiError error) {
            if (listener != null) {
                listener.onLoginError(OtherLoginType.QQ, error.errorCode, error.errorMessage);
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onLoginCancel();
            }
        }
    };

    /**
     * QQ登录
     *
     * @param forceLogin true：重新授权
     */
    public void loginQQ(boolean forceLogin) {
        tencent.login(activity, "all", qqListener);
    }

    /**
     * 微信登录：未安装微信或请求未被接受时回调失败
     */
    public void loginWeixin() {
        // The failure codes are local: -1 when WeChat is not installed and -2 when sendReq returns
        // false; success is not reported from here.
        if (!wxApi.isWXAppInstalled()) {
            listener.onLoginError(OtherLoginType.WEIXIN, -1, "未安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        if (!wxApi.sendReq(req)) {
            listener.onLoginError(OtherLoginType.WEIXIN, -2, "微信登录请求失败");
        }
    }

    /**
     * 页面回到前台（微信授权在微信中完成，结果由微信回调页面送回）
     */
    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the activity result to the Tencent SDK, which dispatches it to qqListener; QQ
        // results returned this way would not reach the listener without this forwarding.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    public void release() {
        activity = null;
        listener = null;
    }
}
