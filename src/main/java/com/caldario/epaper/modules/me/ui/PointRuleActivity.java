/*
 * Opens the points-rules web page in the WebView. Its address is the base rules URL followed by
 * clientId, userId and brandId query parameters.
 */
package com.caldario.epaper.modules.me.ui;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.volley.BaseRequest;

public class PointRuleActivity extends BaseHtmlActicity {
    private String userId;
    private String clientId;

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void loadData() {
        super.loadData();
        BaseRequest.VerifyInfo verifyInfo = ApiRequest.getVerifyInfo();
        // Without verify info both ids stay null, and Java string concatenation writes the text
        // "null" into the URL for them.
        if (verifyInfo != null) {
            clientId = verifyInfo.getClientId();
            userId = EApplication.getInstance().getUserInfo().getUserId() + "";
        }
        String url = UrlConfig.integralRulesUrl + "clientId=" + clientId + "&userId=" + userId + "&brandId=" + EApplication.appId;
        setStartURL(url);
        CWLog.i("积分规则url:", url);
        // Fixes text zoom at 100 percent, so the system font-size setting does not scale the page.
        webView.getSettings().setTextZoom(100);
        webView.loadUrl(startURL.toString());
    }
}
