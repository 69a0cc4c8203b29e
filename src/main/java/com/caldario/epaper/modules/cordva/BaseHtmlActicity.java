/*
 * Hosts a Cordova web view inside the base activity and switches between the page and a no-network
 * panel. findViews binds the web view and panel widgets, and init depends on it having run first,
 * since it uses webView and try_again. init then builds the Cordova engine, loads the plugin
 * entries and preferences read by ConfigXmlParser, and installs custom web view and chrome
 * clients. Main-frame load errors, one fixed page title and the offline check in loadData all hide
 * the web view and show the panel, and the retry button reloads startURL. Finished-page URLs
 * reported through the Cordova interface are queued, and goBack walks the web history before
 * finishing.
 */
package com.caldario.epaper.modules.cordva;

import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class BaseHtmlActicity extends BaseActivity implements GoBackListener{
    protected SystemWebViewEngine systemWebViewEngine;
    protected CordovaWebView cordovaWebView;
    public SystemWebView webView;
    protected RelativeLayout no_net_work;
    private TextView tvTip;
    protected Button try_again;
    private String currentTitle;

    public static final String TAG = "BaseHtmlActicity";

	/**
	 * Holds at most 5 URLs reported under the "onPageFinished" message id; nothing in this class
	 * takes from it, so once 5 are queued every later URL is dropped.
	 */
	public final ArrayBlockingQueue<String> onPageFinishedUrl = new ArrayBlockingQueue<>(5);

    /**
     * Records finished-page URLs and then passes every message, including that one, on to the
     * default Cordova handling.
     */
    protected CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this) {
        @Override
        public Object onMessage(String id, Object data) {
            if ("onPageFinished".equals(id)) {
                try{
                    // add throws IllegalStateException when all 5 slots are taken; the catch drops
                    // the URL so the message still reaches super.onMessage.
                    onPageFinishedUrl.add((String) data);
                }catch (IllegalStateException ignore){

                }
            }
            return super.onMessage(id, data);
        }
    };

    public CordovaWebView getCordovaWebView() {
        return cordovaWebView;
    }

    /**
     * 回调给网页，执行结果
     */
    protected void sendCallBack(String callbakId, String result) {
        // Nothing is sent when either the id or the result is null or empty, so the page's
        // callback then never fires. The CallbackContext built for the id sends its success result
        // through cordovaWebView, which init assigns.
        if (!TextUtils.isEmpty(callbakId) && !TextUtils.isEmpty(result)) {
            CallbackContext callbackContext = new CallbackContext(callbakId, cordovaWebView);
            callbackContext.success(result);
        }
    }

    protected void sendCallBackInt(String callbakId, int result) {
        // Only the id is checked here, and a null id throws NullPointerException.
        if (!callbakId.isEmpty()) {
            CallbackContext callbackContext = new CallbackContext(callbakId, cordovaWebView);
            callbackContext.success(result);
        }
    }

    /**
     * Stays null until setStartURL is called; the retry button reads it.
     */
    protected StringBuffer startURL;

    public void setStartURL(String url) {
        startURL = new StringBuffer(url);
    }

    @Override
	protected int setView() {
		return AppResources.LayoutRes.htmlactivity;
	}

	@Override
	protected void findViews() {
        // Any RuntimeException while binding the views, such as a failed cast, is swallowed, which
        // leaves the later fields null.
        try {
            webView = (SystemWebView) findViewById(AppResources.IdRes.cordovaWebView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDomStorageEnabled(true);
            // LOLLIPOP is API 21, so both checks apply the same setting; compatibility mode lets
            // an HTTPS page load some HTTP subresources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            no_net_work = (RelativeLayout) findViewById(AppResources.IdRes.no_net_work);
            try_again = (Button) findViewById(AppResources.IdRes.try_again);
            tvTip = (TextView) findViewById(AppResources.IdRes.work_submit_tip);

            webView.goBack();


        } catch (RuntimeException e) {
        }
    }

    @Override
    protected void initEvent() {
    }


    @Override
    protected void init() {
        // android的插件引擎
        systemWebViewEngine = new SystemWebViewEngine(webView);
        // The engine is wrapped before init, which registers the plugin entries and preferences
        // the parser read from the app's Cordova config.
        cordovaWebView = new CordovaWebViewImpl(systemWebViewEngine);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(BaseHtmlActicity.this);
        /**
         * 初始化
         */
        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // Each override calls super so Cordova's own handling still runs. Only main-frame errors
        // switch to the no-network panel, so a failed image or script leaves the page visible.
        SystemWebViewClient webViewClient = new SystemWebViewClient(systemWebViewEngine) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (view != null && no_net_work != null && request.isForMainFrame()) {
                    view.setVisibility(View.GONE);
                    no_net_work.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        };

        SystemWebChromeClient chromeClient = new SystemWebChromeClient(systemWebViewEngine) {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Titles are ignored while offline or when empty. A title equal to the literal
                // hides the page and shows the panel; any other title shows the page again, so a
                // reload that succeeds undoes an earlier error state.
                if(NetworkUtils.isOnline() && !TextUtils.isEmpty(title)) {
                    currentTitle = title;
                    setTitleText(title);
                    if (title.equals("找不到网页")) {
                        if(webView != null && no_net_work != null) {
                            webView.setVisibility(View.GONE);
                        }
                        no_net_work.setVisibility(View.VISIBLE);
                    } else {
                        webView.setVisibility(View.VISIBLE);
                        no_net_work.setVisibility(View.GONE);
                    }

                }
            }


        };
        // These replace the clients the engine installed; the subclasses keep Cordova's behaviour
        // by delegating to super.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        try_again.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Retry does nothing while offline. Online, it reloads startURL and hides the
                // panel, but the web view stays hidden if the last title was the error literal
                // until onReceivedTitle receives a different title.
                if(NetworkUtils.isOnline()) {
                    if("找不到网页".equals(currentTitle)) {
                        webView.setVisibility(View.GONE);
                    }else {
                        webView.setVisibility(View.VISIBLE);
                    }
                    webView.loadUrl(startURL.toString());
                    no_net_work.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed first, then the Cordova engine and the plugins. cordovaWebView
        // is nulled afterwards, so getCordovaWebView returns null from then on.
        if (webView != null) {
            webView.destroy();
            webView.setVisibility(View.GONE);
        }
        if (cordovaWebView != null) {
            cordovaWebView.getEngine().destroy();
            cordovaWebView.getPluginManager().onDestroy();
            cordovaWebView = null;
        }

        super.onDestroy();
    }
    @Override
    protected void loadData() {
        // Only shows the panel with this message when offline; when online it does nothing and
        // loads no URL itself.
        showNetErrorWork(getResources().getString(AppResources.StringRes.get_errorresing_info));
    }

    public void onLoadOver() {

    }

    public void onBackFinish() {

    }

    protected void showNetErrorWork(String message) {
        if (!NetworkUtils.isOnline()) {
            if (tvTip != null) {
                tvTip.setText(message);
            }
            if(webView != null && no_net_work != null) {
                webView.setVisibility(View.GONE);
            }
            no_net_work.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void goBack() {
        // Steps back through the web history while there is any and finishes the activity only
        // when none is left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void finish()  {
        // The decor view is cleared on the UI thread with a white background before the real
        // finish. Removing children from the last index down keeps the indices of children not yet
        // visited unchanged.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ViewGroup contentView = (ViewGroup) getWindow().getDecorView();
                contentView.setBackgroundColor(getResources().getColor(AppResources.ColorRes.white));
                for (int i = contentView.getChildCount() - 1; i >= 0; i--) {
                    if(contentView.getChildAt(i).getParent() != null){
                        contentView.removeView(contentView.getChildAt(i));
                    }
                }
                BaseHtmlActicity.super.finish();
            }
        });

    }

}
