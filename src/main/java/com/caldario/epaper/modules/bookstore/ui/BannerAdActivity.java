/*
 * Web page screen for a banner whose target is a link. The banner object arrives serialized in the
 * launching Intent and is read in preCreate, and its link address becomes the start page that the
 * inherited web view loads.
 */
package com.caldario.epaper.modules.bookstore.ui;

import com.caldario.epaper.modules.bookstore.bean.BannerBean;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.libs.utils.CWLog;

public class BannerAdActivity extends BaseHtmlActicity {

    private BannerBean bannerBean;

    @Override
    protected void preCreate() {
        super.preCreate();
        CWLog.i(" BannerAdActivity:","run");
        bannerBean = (BannerBean) this.getIntent().getSerializableExtra(
                "INTENT_FLAG_OBJ");
        if (bannerBean != null) {
            CWLog.d(" precreate_getLinkAddress###",bannerBean.getLinkAddress());
        }
    }

    @Override
    protected void loadData() {
        super.loadData();

        // When the Intent carried no banner, nothing is loaded, because bannerBean is only
        // assigned in preCreate.
        if (bannerBean != null){
            String dataUrl = bannerBean.getLinkAddress();
            CWLog.i(" LOADdataUrl:",dataUrl);

            setStartURL(dataUrl);

            CWLog.i(" startURL:",startURL.toString());
            webView.loadUrl(startURL.toString());
        }
    }
}
