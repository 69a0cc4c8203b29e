package com.caldario.mobilelib.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.callback.GoBackListener;

/**
 * Screen showing one web page (extra INTENT_STRING_URL, http(s):// or file://) under the title
 * bar; the title is INTENT_STRING_TITLE, or the page's own title when that is empty. Subclasses
 * hook in with a WebPageListener (data loading, page finished) or a BrowserActionListener (set
 * up, and leaving the screen, which then replaces finishing on back).
 */
public class BrowserActivity extends BaseActivity {

	public static final String INTENT_STRING_URL = "INTENT_STRING_URL";
	public static final String INTENT_STRING_TITLE = "INTENT_STRING_TITLE";

	public interface WebPageListener {
		/** Called after the page has been asked to load: the place to fetch the page's data. */
		void onLoadData();

		/** Called each time the page has finished loading. */
		void onPageFinished();
	}

	public interface BrowserActionListener {
		void onInit();

		/** The user wants to leave the screen; the listener decides (and finishes). */
		void onExit();
	}

	private WebView webView;
	private ProgressBar progressBar;
	private String url;
	private String title;
	private WebPageListener webPageListener;
	private BrowserActionListener browserActionListener;

	public void setWebPageListener(WebPageListener listener) {
		this.webPageListener = listener;
	}

	public void setBrowserActionListener(BrowserActionListener listener) {
		this.browserActionListener = listener;
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	public void preCreate() {
		super.preCreate();
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra(INTENT_STRING_URL);
			title = intent.getStringExtra(INTENT_STRING_TITLE);
		}
	}

	@Override
	protected int setView() {
		return AppResources.Layout.libs_activity_browser;
	}

	@Override
	protected void findViews() {
		webView = (WebView) findViewById(AppResources.Id.browser_webview);
		progressBar = (ProgressBar) findViewById(AppResources.Id.browser_progress);
	}

	@Override
	protected void initEvent() {
		setGoBackListener(new GoBackListener() {
			@Override
			public void goBack() {
				leave();
			}
		});
	}

	@Override
	public void init() {
		if (!TextUtils.isEmpty(title)) {
			setTitleText(title);
		}
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String loadedUrl) {
				super.onPageFinished(view, loadedUrl);
				progressBar.setVisibility(View.GONE);
				if (webPageListener != null) {
					webPageListener.onPageFinished();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(pageTitle)) {
					setTitleText(pageTitle);
				}
			}
		});
		if (browserActionListener != null) {
			browserActionListener.onInit();
		}
	}

	@Override
	public void loadData() {
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
		if (webPageListener != null) {
			webPageListener.onLoadData();
		}
	}

	private void leave() {
		if (browserActionListener != null) {
			browserActionListener.onExit();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			leave();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}
}
