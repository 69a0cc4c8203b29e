/*
 * Opens a grade-statistics web page and adds a right text button that leads to the learning-record
 * page. loadData reads the client id and user id from the verify info, appends them and the brand
 * id to statisticalUrl, logs the result, loads it in the web view and wires the button.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.RepeatClickListener;

public class MineGradeActivity extends BaseHtmlActicity {
    private String clientId, userId;

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void loadData() {
        super.loadData();
        BaseRequest.VerifyInfo info = ApiRequest.getVerifyInfo();
        // If the verify info is null, clientId and userId are not assigned here, yet the URL below
        // is still built and loaded.
        if (info != null) {
            clientId = info.getClientId();
            userId = String.valueOf(EApplication.getInstance().getUserInfo().getUserId());
        }
        // For example, client c, user 7 and brand 3 produce statisticalUrl +
        // "clientId=c&userId=7&brandId=3", with no encoding applied.
        String str = UrlConfig.statisticalUrl + "clientId=" + clientId + "&userId=" + userId + "&brandId=" + EApplication.appId;
        setStartURL(str);
        CWLog.i("我的成绩url:", str);
        webView.loadUrl(startURL.toString());
        setRightBtnText("学习记录", AppResources.ColorRes.book_case_title);
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View view) {
                ActivityLauncher.startLearnRecordH5(1, MineGradeActivity.this, AppResources.StringRes.go_back, 20, "", "");
            }
        });
    }
}
