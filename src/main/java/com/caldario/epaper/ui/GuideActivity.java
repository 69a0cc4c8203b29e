/*
 * Shows the first-run guide in a swipeable pager, with a row of gray dots and a red dot marking
 * the current page, then sends the user on to the next screen. onCreate runs initViews,
 * setListeners and initPager in that order. The later two use the views found in initViews, and
 * the page listener reads the fragment list that initPager builds. Pressing the go-to-main button
 * checks the cached verify info; when both tokens exist, they are refreshed through MeDao before
 * the app picks the main or login screen, and every route ends in enterApp.
 */
package com.caldario.epaper.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.bean.RfTokenInfo;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.RequestCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends FragmentActivity implements
		View.OnClickListener {

	private ViewPager viewPager;
	private Button gotoMainButton;
	private List<Fragment> fragments;
	/**
	 * Pixel step per page for the red dot's left margin; on page 2 the dot sits at 2 * dotSpacing.
	 */
	private int dotSpacing;
	private LinearLayout dotsContainer;
	private ImageView redDot;
	/**
	 * Set in checkLoginState and updated by the refresh callback, which opens the main screen only
	 * while this is non-null.
	 */
	private BaseRequest.VerifyInfo verifyInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initViews();
		setListeners();
		initPager();
	}

	protected int getLayoutId() {
		return AppResources.LayoutRes.activity_guide;
	}

	protected void initViews() {
		gotoMainButton = (Button) findViewById(AppResources.IdRes.btn_gotomain);
		viewPager = (ViewPager) findViewById(AppResources.IdRes.view_pager);
		dotsContainer = (LinearLayout) findViewById(AppResources.IdRes.ll_gray_dots);
		redDot = (ImageView) findViewById(AppResources.IdRes.iv_red_dot);
	}

	protected void setListeners() {
		gotoMainButton.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				try {
					// With one page, position 0 equals size - 1, so the button shows on the only
					// page.
					if (position == fragments.size() - 1) {
						gotoMainButton.setVisibility(View.VISIBLE);
					} else {
						gotoMainButton.setVisibility(View.GONE);
					}
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) redDot
							.getLayoutParams();
					// 左边距：当前位置 * 每两个点之间的距离
					layoutParams.leftMargin = dotSpacing * position;
					redDot.setLayoutParams(layoutParams);
				} catch (Exception e) {
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	protected void initPager() {
		fragments = new ArrayList<Fragment>();
		fragments.add(new GuidePageFragment());
		getFragmentManager();
		// A single-page guide shows the button at once, because its first page is also its last.
		if (fragments.size() == 1) {
			gotoMainButton.setVisibility(View.VISIBLE);
		}
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};
		viewPager.setAdapter(adapter);

		addDots();
	}

	private void addDots() {
		// Adds one gray dot per fragment. The first dot keeps default parameters and each later
		// one gets a 12 dp left margin, so three pages give margins of 0, 12 and 12 dp.
		for (int i = 0; i < fragments.size(); i++) {
			ImageView dot = new ImageView(this);
			dot.setBackgroundResource(AppResources.DrawableRes.shap_gray_dot);
			dotsContainer.addView(dot);
			if (i > 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = ScreenUtils.dip2px(this, 12f);
				// leftMargin 表示和前一个小圆点之间的间距大小
				dot.setLayoutParams(params);
			}
		}
	}

	private void checkLoginState() {

		// Kept in the field so that the refresh callback updates this same object.
		verifyInfo = ApiRequest.getVerifyInfo();
		if (verifyInfo != null) {
			String accessToken = verifyInfo.getAccessToken();
			String refreshToken = verifyInfo.getRefreshToken();
			// A refresh is attempted only when both tokens are non-empty; a null object or either
			// empty token goes straight to the login screen.
			if (!TextUtils.isEmpty(accessToken)
					&& !TextUtils.isEmpty(refreshToken)) {
				Log.i("lqi", "accessToken and refreshToken present");
				refreshAccessToken(refreshToken);
			} else {
				enterApp(false);
			}
		} else {
			enterApp(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == AppResources.IdRes.btn_gotomain) {
			checkLoginState();
		}
	}

	private void enterApp(boolean isLogin) {
		if (isLogin) {
			ActivityNavigator.startMainActivity(0, this);
		} else {
			ActivityNavigator.startLoginActivity(0, this);
		}
		// Finishing after the start means pressing back from the next screen does not return to
		// the guide.
		finish();
	}

	private void refreshAccessToken(String refreshToken) {
		MeDao.getInstance().updateUserToken(refreshToken, new RequestCallback() {
			@Override
			public void success(Object obj) {
				// The cast expects MeDao to deliver an RfTokenInfo; any other type throws
				// ClassCastException here.
				RfTokenInfo info = (RfTokenInfo) obj;
				String accessToken = info.getAccessToken();
				String refreshToken = info.getRefreshToken();
				String expiresIn = info.getExpiresIn();
				// The main screen opens only after the cached info has been updated in memory and
				// saved under the shared key; a failed save is only logged.
				if (verifyInfo != null) {
					verifyInfo.setAccessToken(accessToken);
					verifyInfo.setRefreshToken(refreshToken);
					verifyInfo.setExpiresIn(expiresIn);
					ApiRequest.setVerifyInfo(verifyInfo);
					try {
						CWSys.setSharedSerializable(
								"SHARE_KEY_VERITIFY_INFO",
								verifyInfo);
					} catch (IOException e) {
						e.printStackTrace();
					}
					enterApp(true);
				} else {
					enterApp(false);
				}
			}

			@Override
			public void failed(int errorCode, Object obj) {
				// A failure that carries an error code sends the user to login.
				enterApp(false);
			}

			@Override
			public void failed(Object obj) {
				// This overload opens the main screen and leaves the cached tokens unchanged.
				enterApp(true);
			}
		});
	}

}
