/*
 * Hosts the competition sign-up list page from a local HTML bundle in a Cordova WebView and
 * handles navigation and payment through events posted by the page. The part of the URL after
 * "?themeId=<registType>" decides what happens. On the root route "#!/", back closes the activity
 * and the right button shows the records link. On the form route, back first asks for confirmation
 * through the BackFace hook. Anywhere else, back steps through the web history. CallToPay opens
 * the records screen, and for a paid entry also the payment screen, then reloads the list. Events
 * are only received between onResume and onPause.
 */
package com.caldario.epaper.modules.me.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.PayDetailFactory;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.widget.CustomDialog;
import com.caldario.mobilepay.bean.PayDetail;

import java.io.File;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;

/**
 * 报名列表
 */

public class RegistrationActivity extends BaseHtmlActicity {
    /**
     * Defaults to 1 and goes into every route this class builds or compares.
     */
    private int registType;

    /**
     * Asked before goBack steps back in the page's history; false keeps the page where it is.
     */
    private interface BackFace {
        boolean isGoBack();
    }

    /**
     * Assigned in init; goBack depends on it for every route except the root.
     */
    private BackFace backFace;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.htmlactivity;
    }

    @Override
    protected void findViews() {
        super.findViews();
        // Called after super.findViews, which is where webView is looked up.
        webView.getSettings().setBuiltInZoomControls(false);
    }

    @Override
    protected void preCreate() {
        super.preCreate();
        registType = getIntent().getIntExtra("INTENT_FLAG_TYPE", 1);
    }

    @Override
    protected void init() {
        super.init();
        setGoBackListener(this);
        // The right button opens the records screen for the same registType.
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                ActivityLauncher.startRegistRecord(AppResources.StringRes.go_back, registType, RegistrationActivity.this);
            }
        });

        // Returning false blocks the default back step. On the form route the user must confirm
        // first, and the page steps back only after "退出".
        backFace = new BackFace() {
            @Override
            public boolean isGoBack() {
                boolean isGoBack = true;
                if (cordovaWebView == null || webView == null)
                    finish();

                String url = cordovaWebView.getUrl();
                // From the first "?" onward: with registType 1, ".../signUp.html?themeId=1#!/form"
                // gives "?themeId=1#!/form", which triggers the dialog.
                String sub = url.substring(url.indexOf("?"), cordovaWebView.getUrl().length());
                if (sub.equals("?themeId=" + registType + "#!/form")) {
                    CustomDialog dialog = new CustomDialog(RegistrationActivity.this);
                    dialog.setMessage("是否退出报名页面?").setNegativeButton("取消", null).setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Steps back directly on the system web view, because returning false
                            // has already stopped goBack from calling backHistory.
                            webView.goBack();
                            dialog.dismiss();

                        }
                    }).show();
                    // The dialog does not block, so false is returned immediately and goBack does
                    // nothing more; stepping back waits for "退出".
                    isGoBack = false;
                }
                return isGoBack;
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the page's events only arrive while this
        // screen is in front.
        EventBusManager.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusManager.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void loadData() {
        super.loadData();
        setStartURL("file://" + EpaperPathUtils.getSignUpDir() + File.separator + "signUp.html?themeId=" + registType);
        Log.d("jordan", "singUp------load----" + "file://" + EpaperPathUtils.getSignUpDir() + File.separator + "signUp.html?themeId=" + registType);

        cordovaWebView.loadUrl(startURL.toString());
    }

    @Override
    public void goBack() {
        try {
            String url = cordovaWebView.getUrl();
            String sub = url.substring(url.indexOf("?"), cordovaWebView.getUrl().length());
            // Only the root route closes the screen; other routes ask backFace whether to step
            // back in history.
            if (sub.equals("?themeId=" + registType + "#!/"))
                finish();
            else if (backFace.isGoBack()) {
                cordovaWebView.backHistory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(SubmitEvent event) {
        Log.d("jordan", "----eventBus----");
        String id = event.getId();
        try {
            if ("SetTitle".equals(id)) {
                if (event.getJson() != null) {
                    setTitleText(new JSONObject(event.getJson()).getString("title"));
                    String url = cordovaWebView.getUrl();
                    String sub = url.substring(url.indexOf("?"), cordovaWebView.getUrl().length());
                    // The records button is shown only on the root route and hidden on every other
                    // route.
                    if (sub.equals("?themeId=" + registType + "#!/"))
                        setRightBtnText("参赛记录");
                    else
                        hideRightBtn();
                }
            } else if ("CallToPay".equals(id)) {
                if (event.getJson() != null) {
                    Log.d("BaseHtmlActicity", "----CallToPay-------" + event.getJson());
                    UserInfoBase usr = getUserInfoBase();
                    JSONObject json = new JSONObject(event.getJson());
                    JSONObject json1 = new JSONObject(json.getString("data"));
                    double fee = json1.getDouble("fee");
                    // buyMsg is optional and stays null when the page leaves it out.
                    String buyMsg_limit = null;
                    if (json1.has("buyMsg"))
                        buyMsg_limit = json1.getString("buyMsg");
                    // A free entry skips payment: success toast, records screen, then a reload.
                    if (fee <= 0) {
                        showToastSuccess("报名成功");
                        ActivityLauncher.startRegistRecord(AppResources.StringRes.go_back, registType, this);
                        loadData();
                    } else {
                        Log.d("BaseHtmlActicity", "----CallToPayyyyyyy-------" + event.getJson());
                        PayDetailFactory factory = PayDetailFactory.getInstance();
                        PayDetail detail = factory.buildPayDetail(usr.getUserId(), usr.getRealName(), json1.getString("matchTitle"), "",
                                json1.getDouble("fee"), json1.getString("goodsName"), 1, 2, json1.getString("notifyAddress"),
                                json1.getString("orderNo"), "", "9", "1", "999", "(" + json1.getString("stage") + ")", "比赛赛区：" + json1.getString
                                        ("area") + "   比赛时长：" + json1.getString("duration") + "分钟", "", buyMsg_limit);
                        // The records screen is started before the payment screen, and the list
                        // reloads straight after both are launched.
                        ActivityLauncher.startRegistRecord(AppResources.StringRes.go_back, registType, this);
                        ActivityLauncher.startPay(AppResources.StringRes.go_back, detail, this, 100);
                        loadData();
                    }
                }
            } else if ("ref".equals(id)) {
                loadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK && result != null) {
            int payResult = -1;
            switch (requestCode) {
                // pay request
                case 100:
                    Log.d("jordan", "--------返回---------" + requestCode);
                    // A missing extra defaults to 0, which counts as a successful sign-up.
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
        // Runs for every result, including cancelled ones and other request codes.
        hideMiddleProgressBar();
    }

}
