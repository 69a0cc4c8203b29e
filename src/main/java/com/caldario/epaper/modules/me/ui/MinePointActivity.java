/*
 * Opens a points web page and adds a right text button that opens the point rules screen. loadData
 * reads the client id and user id from the verify info, appends them and the brand id to
 * integralUrl, logs the URL, loads it and fixes the text zoom. The button uses a repeat-click
 * guard.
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

public class MinePointActivity extends BaseHtmlActicity {
    private String clientId, userId;

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void loadData() {
        super.loadData();
        BaseRequest.VerifyInfo info = ApiRequest.getVerifyInfo();
        // When the verify info is null, the ids are left unassigned and the URL is still built and
        // loaded.
        if (info != null) {
            clientId = info.getClientId();
            userId = String.valueOf(EApplication.getInstance().getUserInfo().getUserId());
        }
        // For example, client c, user 7 and brand 3 give integralUrl +
        // "clientId=c&userId=7&brandId=3".
        String str = UrlConfig.integralUrl + "clientId=" + clientId + "&userId=" + userId + "&brandId=" + EApplication.appId;
        setStartURL(str);
        CWLog.i("我的积分url:", str);
        webView.loadUrl(startURL.toString());
        // A text zoom of 100 keeps the page text at its designed size instead of following the
        // system font scale.
        webView.getSettings().setTextZoom(100);
        setRightBtnText("积分规则", AppResources.ColorRes.book_case_title);
        setRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View view) {
                ActivityLauncher.startPointRule(AppResources.StringRes.go_back, MinePointActivity.this);
            }
        });
    }
}
