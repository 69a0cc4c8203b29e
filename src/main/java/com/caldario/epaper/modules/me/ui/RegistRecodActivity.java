/*
 * Shows the competition sign-up records page from a local HTML bundle in a Cordova WebView and
 * reacts to bus events posted by the page. SetTitle changes the title. CallToPay either confirms a
 * free entry or builds a PayDetail and starts payment with request code 100. onActivityResult
 * turns the payment outcome into a toast and reloads the page. registType, read from the intent,
 * sets the theme in the URL and also tells goBack when the page is on its record route, where back
 * closes the screen instead of stepping through history. If any CallToPay arrived, destruction
 * posts a "ref" event, which makes the registration list reload.
 */
package com.caldario.epaper.modules.me.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.PayDetailFactory;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilepay.bean.PayDetail;

import java.io.File;

import org.json.JSONObject;

/**
 * 参赛记录
 */

public class RegistRecodActivity extends BaseHtmlActicity {
    /**
     * Defaults to 1 when the intent carries no type.
     */
    private int registType;
    private String orderNo;
    /**
     * Set by any CallToPay, free or paid, and read in onDestroy.
     */
    private boolean paySubmitted = false;
    private int userId;

    @Override
    protected void preCreate() {
        super.preCreate();
        registType = getIntent().getIntExtra("INTENT_FLAG_TYPE", 1);
    }

    @Override
    protected void init() {
        super.init();
        // Routes the web view's back requests to goBack below.
        setGoBackListener(this);
        EventBusManager.getDefault().register(this);
    }

    @Override
    protected void loadData() {
        super.loadData();
        setStartURL("file://" + EpaperPathUtils.getSignUpDir() + File.separator + "signUp.html?themeId=" + registType + "#!/record");
        cordovaWebView.loadUrl(startURL.toString());
    }

    @Override
    protected void onDestroy() {
        // Posted before unregistering; the event id "ref" is what RegistrationActivity reloads on.
        if (paySubmitted)
            EventBusManager.getDefault().post(new SubmitEvent(null, "ref"));
        EventBusManager.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(SubmitEvent event) {
        String id = event.getId();
        try {
            if ("SetTitle".equals(id)) {
                if (event.getJson() != null)
                    setTitleText(new JSONObject(event.getJson()).getString("title"));
            } else if ("CallToPay".equals(id)) {
                paySubmitted = true;
                if (event.getJson() != null) {
                    Log.d("BaseHtmlActicity", "----CallToPay-------" + event.getJson());
                    UserInfoBase usr = getUserInfoBase();
                    JSONObject json = new JSONObject(event.getJson());
                    // The "data" field holds JSON as a string, so it is parsed a second time.
                    JSONObject json1 = new JSONObject(json.getString("data"));
                    double fee = json1.getDouble("fee");
                    // A fee of zero or below counts as registered without any payment.
                    if (fee <= 0) {
                        showToastSuccess("报名成功");
                        loadData();
                    } else {
                        userId = (int) usr.getUserId();
                        orderNo = json1.getString("orderNo");
                        String buyMsg_limit = null;
                        if (json1.has("buyMsg"))
                            buyMsg_limit = json1.getString("buyMsg");
                        PayDetailFactory factory = PayDetailFactory.getInstance();
                        PayDetail detail = factory.buildPayDetail(usr.getUserId(), usr.getRealName(), json1.getString("matchTitle"), "",
                                json1.getDouble("fee"), json1.getString("goodsName"), 1, 2, json1.getString("notifyAddress"),
                                json1.getString("orderNo"), "", "9", "1", "999", "(" + json1.getString("stage") + ")", "比赛赛区：" + json1.getString
                                        ("area") + "   比赛时长：" + json1.getString("duration") + "分钟", "", buyMsg_limit);
                        // Request code 100 is the one onActivityResult checks.
                        ActivityLauncher.startPay(AppResources.StringRes.go_back, detail, this, 100);
                        // Reloads straight away, so the page already shows the new state when the
                        // user returns from payment.
                        loadData();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A cancelled result or one without data gets no toast; only the progress bar is hidden.
        if (resultCode == Activity.RESULT_OK && result != null) {
            int payResult = -1;
            switch (requestCode) {
                // pay request
                case 100:
                    // A missing extra defaults to 0, which counts as success just like an explicit
                    // 0.
                    payResult = result.getIntExtra("pay_result", 0);
                    if (payResult == 0) {
                        showToastSuccess("报名成功");
                        loadData();
                    } else {
                        showToastError("报名失败");
                        loadData();
                    }
                    break;
            }
        }
        hideMiddleProgressBar();
    }

    @Override
    public void goBack() {
        try {
            String url=cordovaWebView.getUrl();
            // Takes everything from the first "?" to the end: for
            // ".../signUp.html?themeId=1#!/record" with registType 1 this is
            // "?themeId=1#!/record", which matches and finishes the screen. A URL without "?"
            // throws and is caught below.
            String sub= url.substring(url.indexOf("?"), cordovaWebView.getUrl().length());
            if (sub.equals("?themeId="+registType+"#!/record"))
                finish();
            else{
                cordovaWebView.backHistory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
