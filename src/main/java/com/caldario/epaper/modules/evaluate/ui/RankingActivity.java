/*
 * Shows the ranking page in the embedded web view. loadData builds the ranking URL from the
 * content id, client id, user id and app id and loads it, and back presses return RESULT_OK. The
 * page's "GetShareInfo" submit event arrives through the event bus, which is registered in
 * initEvent and unregistered in onDestroy. That event reveals the share button, whose click turns
 * the event JSON into a ShareBean and opens a ShareDialog. Request codes 10103 and 10104 are
 * forwarded to ShareManager before the superclass handles the result.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.evaluate.bean.ShareBean;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.ShareDialog;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.google.gson.Gson;

/**
 * 排行榜独立一个activity
 */
public class RankingActivity extends BaseHtmlActicity {
	private String contentId;
	private String clientId;
	private ImageButton shareButton;
	private ImageButton backButton;
	private RelativeLayout titleBar;
	private String title;
	Gson gson = new Gson();

	@Override
	protected void init() {
		super.init();
		// 不需要在外层webview加载
		setValideSource(false);
		// 隐藏titlebar
		hideTitleBar();
		// These views are looked up in init, so onResume and setupShareButton depend on init
		// having run first.
		shareButton = (ImageButton) findViewById(AppResources.IdRes.rank_share);
		backButton = (ImageButton) findViewById(AppResources.IdRes.rank_back);
		titleBar = (RelativeLayout) findViewById(AppResources.IdRes.rll_rank_title);
		titleBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		// 注册事件
		EventBusManager.getInstance().register(this);
	}

	@Override
	protected void loadData() {
		super.loadData();
		BaseRequest.VerifyInfo verifyInfo = ApiRequest.getVerifyInfo();
		// Without verify info clientId stays null, and string concatenation then puts "null" into
		// the URL.
		if (verifyInfo != null) {
			clientId = verifyInfo.getClientId();
		}
		Intent intent = getIntent();
		contentId = intent.getStringExtra("INTENT_FLAG_CONTENTID");
		title = intent.getStringExtra("INTENT_FLAG_TITLE");
		String userId = "" + EApplication.getInstance().getUserInfo().getUserId();
		// With contentId "7", clientId "c" and user 42, the URL ends
		// "contentId=7&clientId=c&userId=42&brandId=" plus the app id and "&pageType=1". The
		// values are not URL-encoded.
		setStartURL(UrlConfig.rankingUrl + "contentId=" + contentId + "&"
				+ "clientId=" + clientId + "&userId=" + userId + "&brandId="
				+ EApplication.appId + "&pageType=1");
		CWLog.i("排行榜url:", startURL.toString());
		webView.loadUrl(startURL.toString());
		setGoBackListener(new GoBackListener() {
			@Override
			public void goBack() {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	public void onEventMainThread(SubmitEvent event) {
		// Any other event id is ignored; getId must not be null.
		if (event.getId().equals("GetShareInfo")) {
			setupShareButton(event);
		}
	}
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShareManager2.getInstance().onResume();
		// Reassigned on every resume. This button finishes without setting RESULT_OK, unlike the
		// system back path.
		backButton.setOnClickListener(new RepeatClickListener() {

			public void avertRepeatOnClick(View v) {
				finish();
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		EventBusManager.getInstance().unregister(this);
	}

	private void setupShareButton(final SubmitEvent event) {
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setOnClickListener(new RepeatClickListener() {
			public void avertRepeatOnClick(View v) {
				try {
					// In debug mode the login prompt replaces sharing entirely.
					if (AppConfig.isDebugMode) {
						new LoginPromptHelper(RankingActivity.this).showDialog();
					} else {
						// 这里share的bean活动的时候比较特殊，细节问题
						ShareBean bean = gson.fromJson(event.getJson(), ShareBean.class);
						// These values override whatever the page's JSON held for moduleId and
						// title.
						bean.moduleId = -1;
						bean.setTitle(title);
						ShareDialog shareDialog = new ShareDialog(RankingActivity.this, bean);
						shareDialog.setPointParams(contentId,RecordTypes.TYPE_TOP);
						shareDialog.show();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10103
				|| requestCode == 10104) {
			ShareManager.getInstance().onActivityResult(requestCode, resultCode,
					data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
