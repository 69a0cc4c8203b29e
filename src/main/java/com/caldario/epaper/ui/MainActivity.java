/*
 * Runs the app's main screen: three fragments for work, book desk and me share one container, and
 * the code switches between them by hiding all but one while a bottom tab bar marks the chosen
 * one. The BaseActivity hook overrides split the setup: init adds the fragments and picks the
 * start tab, initEvent wires tab clicks and the event bus, and loadData registers the user for
 * push messages. An intent extra, held in jumpSource, picks the start tab and also decides what
 * Back does. A broadcast receiver, registered in init and removed in onDestroy, toggles the tab
 * bar, reloads user info and, on login broadcasts, rebuilds the session from stored token data.
 */
package com.caldario.epaper.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.login.loginhd.LoginToken;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.ui.BookDeskFragment;
import com.caldario.epaper.modules.me.ui.MeFragment;
import com.caldario.epaper.modules.me.ui.MyWorkFragment;
import com.caldario.epaper.modules.msg.dao.MsgDao;
import com.caldario.epaper.modules.share.ShareHandler;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.RequestUtil;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.ZipPackageUtils;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ActivityStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends BaseActivity {
	private final static String TAG = MainActivity.class.getSimpleName();

	/**
	 * The fragment on screen now. It is static, so every instance of this activity shares it and
	 * it outlives any one instance. showFragment pauses and hides it before it shows the next one.
	 */
	public static Fragment currentFragment;
	private FragmentManager fragmentManager;
	/**
	 * Used only for the first commit in init; each later tab switch in showFragment begins its own
	 * transaction.
	 */
	private FragmentTransaction fragmentTransaction;

	private LinearLayout tabContainer;
	private View btnHomework, btnBookDesk, btnMe;
	private TextView tvHomework, tvBookDesk, tvMe;
	private ImageView imgHomework, imgBookDesk, imgMe;

	/**
	 * init fixes the order: 0 is the work list, 1 the book desk and 2 the me page. selectTab,
	 * showFragment and every cast to MeFragment depend on that order.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
    private LoginToken loginToken;
    private BaseRequest.VerifyInfo verifyInfo;
	
	private EApplication app;

	/**
	 * Read from the intent in init. 101 opens the me tab and its settings dialog, 103 opens the
	 * book desk, and any other value, 102 by default, opens the first tab. onKeyDown also checks
	 * it to choose how Back behaves.
	 */
	private int jumpSource = 102;
	/**
	 * Keeps the settings dialog for jumpSource 101 to the first onResume, so it does not reopen
	 * each time the activity comes back.
	 */
	private boolean settingDialogShown = false;

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_main;
	}

	@Override
	protected void findViews() {
		tabContainer 	= (LinearLayout) this.findViewById(AppResources.IdRes.main_tab_container);

		tvHomework 		= (TextView) this.findViewById(AppResources.IdRes.tv_homework);
		tvBookDesk 		= (TextView) this.findViewById(AppResources.IdRes.tv_dzb);
		tvMe 			= (TextView) this.findViewById(AppResources.IdRes.tv_wo);

		imgHomework = (ImageView) this.findViewById(AppResources.IdRes.tab_img_homework);
		imgBookDesk = (ImageView) this.findViewById(AppResources.IdRes.tab_img_bookdesk);
		imgMe 		= (ImageView) this.findViewById(AppResources.IdRes.tab_img_me);

		btnHomework = this.findViewById(AppResources.IdRes.btn_homework);
		btnBookDesk = this.findViewById(AppResources.IdRes.btn_book_desk);
		btnMe = this.findViewById(AppResources.IdRes.btn_tab_me);
	}

	@Override
	protected void init() {
		setValideSource(false);
		hideTitleBar();

		// Records this activity as current in the shared stack; onDestroy sets it back to null.
		ActivityStack.getInstance().setCurrentActivity(this);

		app = (EApplication) getApplication();

		fragmentManager = getFragmentManager();

		// All three fragments are added in one transaction and all but one are then hidden, so
		// later tab switches only change visibility and do not recreate fragments.
		fragments.add(MyWorkFragment.newInstance());
		fragments.add(BookDeskFragment.newInstance());
		fragments.add(MeFragment.newInstance());
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(AppResources.IdRes.main_content, fragments.get(0));
		fragmentTransaction.add(AppResources.IdRes.main_content, fragments.get(1));
		fragmentTransaction.add(AppResources.IdRes.main_content, fragments.get(2));
		
		loadServiceDetails();

		// Example: an extra of 103 hides fragments 0 and 2, shows 1 and highlights the book desk
		// tab. A missing extra becomes 102 and takes the else branch.
		jumpSource = this.getIntent().getIntExtra("INTENT_FLAG_SETTING_JUMP_SOURCE", 102);
		if(101 == jumpSource) {
			currentFragment = fragments.get(2);
			fragmentTransaction.hide(fragments.get(0));
			fragmentTransaction.hide(fragments.get(1));
			fragmentTransaction.show(fragments.get(2));
			// commitAllowingStateLoss lets the commit go through even after instance state is
			// saved; the cost is that this change can be lost if that state is later restored.
			fragmentTransaction.commitAllowingStateLoss();
			selectTab(2);
		} else if(103 == jumpSource) {
			currentFragment = fragments.get(1);
			fragmentTransaction.hide(fragments.get(0));
			fragmentTransaction.show(fragments.get(1));
			fragmentTransaction.hide(fragments.get(2));
			fragmentTransaction.commitAllowingStateLoss();
			selectTab(1);
		} else {
			currentFragment = fragments.get(0);
			fragmentTransaction.show(fragments.get(0));
			fragmentTransaction.hide(fragments.get(1));
			CWLog.d(TAG, TAG + "init");
			fragmentTransaction.hide(fragments.get(2));
			fragmentTransaction.commitAllowingStateLoss();
			selectTab(0);
		}
		
		// Only these five actions reach mainReceiver, which stays registered until onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_LOGIN_SUCCESS");
		intentFilter.addAction("BROADCAST_CLASS_CHANGE");
		intentFilter.addAction("BROADCAST_HIDE_TAB_BAR");
		intentFilter.addAction("BROADCAST_SHOW_TAB_BAR");
		intentFilter.addAction("ACTION_EXIT_LOGIN_BY_OTHER");
		this.registerReceiver(mainReceiver, intentFilter);
		
		ZipPackageUtils.checkLocalPackages(this, null);
	}

	@Override
	protected void onResume() {
		CWLog.d(TAG, TAG + "mainactivity_--onResume");
		checkUpdate();
		super.onResume();
		ShareManager.getInstance().onResume();
		((MeFragment)fragments.get(2)).refreshServices(false);
		
		// This runs only for jumpSource 101. post puts the work on the scroll view's message
		// queue, so fullScroll runs after the pending layout, and the settings dialog opens once
		// the page is scrolled to the bottom.
		if(101 == jumpSource && !settingDialogShown) {
			settingDialogShown = true;
			final MeFragment meFragment = (MeFragment)fragments.get(2);
			meFragment.dampScrollView.post(new Runnable() {
				@Override
				public void run() {
					meFragment.dampScrollView.fullScroll(View.FOCUS_DOWN);
					meFragment.showSettingDialog();
				}
			});
		}
	}

	@Override
	protected void initEvent() {
		// The third tab view gets the same listener, but onClick maps only main_tab1, main_tab2
		// and main_tab4 to fragments.
		findViewById(AppResources.IdRes.main_tab1).setOnClickListener(tabClickListener);
		findViewById(AppResources.IdRes.main_tab2).setOnClickListener(tabClickListener);
		findViewById(AppResources.IdRes.main_tab3).setOnClickListener(tabClickListener);
		findViewById(AppResources.IdRes.main_tab4).setOnClickListener(tabClickListener);
		
		// Registering lets onEventMainThread receive Answer events; onDestroy unregisters.
		EventBusManager.getInstance().register(this);
	}

	@Override
	protected void loadData() {
		// Sets the auto-login flag each time data loads, then registers for push messages.
		CWSys.setSharedBoolean("SHARE_KEY_AUTO_LOGIN", true);

		registerPushAlias();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CWLog.e("TAT", "【MainActivity】---onDestroy");
		ActivityStack.getInstance().setCurrentActivity(null);
		
		EventBusManager.getInstance().unregister(this);
		// Clears the first-login flag under the key for the current user's suffix.
		CWSys.setSharedBoolean("SHARE_KEY_IS_FIRST_LOGIN" + SharedPrefCache.getInstance().getUserSuffix(true), false);
		unregisterReceiver(mainReceiver);
	}

	/**
	 * On Back after a normal launch, where jumpSource is neither 101 nor 103, the whole task moves
	 * to the background instead of finishing, so the main screen stays alive. After a 101 or 103
	 * launch, and for every other key, the base class handles it.
	 */
	@Override
	public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
		boolean readResult = true;
		Log.d(getClass().getName(), "---------onKeyDown--------");
		if ((paramInt == KeyEvent.KEYCODE_BACK)) {
			if((103 != jumpSource) && (101 != jumpSource)){
				moveTaskToBack(true);
				return true;
			} else {
				readResult = super.onKeyDown(paramInt, paramKeyEvent);
			}
		}else{
			readResult = super.onKeyDown(paramInt, paramKeyEvent);
		}
		return readResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 10103 and 10104 go to the share handler whatever the result. Code 1000
		// with RESULT_OK switches to the book desk.
		if(requestCode == 10103 || requestCode == 10104) {
			ShareHandler.getInstance().handleResult(requestCode, resultCode, data);
		} else if(requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				showFragment(1);
			}
		} else {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
					// Reads any returned Service from INTENT_FLAG_OBJ. The book desk is shown
					// first; if a service came back, the add-book screen then opens for it.
					case 2:
						Service service = null;
						if (null != data) {
							service = (Service) data.getSerializableExtra("INTENT_FLAG_OBJ");
						}
						
						showFragment(1);
		
						if (null != service) {
							Log.d("caldario", "#####service.getId()##########" + service.getId());
							ActivityNavigator.startAddBookFromShop(
									AppResources.StringRes.go_back, MainActivity.this, service);
						}
						break;
					// Code 22 only refreshes the services on the me page.
					case 22:
						((MeFragment)fragments.get(2)).refreshServices(false);
						break;
					default:
						break;
				}
			} else if(requestCode == 20 && resultCode == 0) {
				onRefresh(false);
			}
		}
	}

	private void onRefresh(boolean flag){
	}

	/**
	 * Asks for service details only when a user is logged in, passing that user's id and the app
	 * id. A success needs no work here. The single-argument failure shows an error dialog after
	 * the base handler runs.
	 */
	private void loadServiceDetails() {
		UserInfoBase userInfoBase = app.getUserInfoBase();
		if(null != userInfoBase) {
			MeDao.getInstance().getServiceDetails(app, EApplication.appId, (null == userInfoBase ? 0L : userInfoBase.getUserId()), 0,
					new ServerErrorHandler(this) {

				@Override
				public void success(Object data) {
				}

				@Override
				public void failed(int errorCode, Object error) {
					super.failed(errorCode, error);
				}

				@Override
				public void failed(Object error) {
					super.failed(error);
					DialogUtils.showRequestError(MainActivity.this, error);
				}
			});
		} 
	}

	/**
	 * Updates only the tab bar. It marks one label as selected, sets each icon to its pressed or
	 * default drawable and animates the chosen button. Positions outside 0 to 2 change nothing,
	 * and showFragment is what switches the content.
	 */
	public void selectTab(int position){
		switch (position) {
			case 0:
				tvHomework.setSelected(true);
				tvBookDesk.setSelected(false);
				tvMe.setSelected(false);
				imgHomework.setImageResource(AppResources.DrawableRes.main_tab_homework_press);
				imgBookDesk.setImageResource(AppResources.DrawableRes.main_tab_book_desk_default);
				imgMe.setImageResource(AppResources.DrawableRes.main_tab_me_default);
				animateTab(btnHomework);
				break;

			case 1:
				tvHomework.setSelected(false);
				tvBookDesk.setSelected(true);
				tvMe.setSelected(false);
				imgHomework.setImageResource(AppResources.DrawableRes.main_tab_homework_default);
				imgBookDesk.setImageResource(AppResources.DrawableRes.main_tab_book_desk_press);
				imgMe.setImageResource(AppResources.DrawableRes.main_tab_me_default);
				animateTab(btnBookDesk);
				break;

			case 2:
				tvHomework.setSelected(false);
				tvBookDesk.setSelected(false);
				tvMe.setSelected(true);
				imgHomework.setImageResource(AppResources.DrawableRes.main_tab_homework_default);
				imgBookDesk.setImageResource(AppResources.DrawableRes.main_tab_book_desk_default);
				imgMe.setImageResource(AppResources.DrawableRes.main_tab_me_press);
				animateTab(btnMe);
				break;

			default:
				break;
		}
	}

	/**
	 * The first scale animation keeps its end state (fill after). When it ends, a shrink animation
	 * that does not keep its end state is attached to the same button.
	 */
	private void animateTab(final View btn) {
		Animation a = AnimationUtils.loadAnimation(this, AppResources.AnimRes.tab_scale);
		a.setFillAfter(true);
		final Animation shrink = AnimationUtils.loadAnimation(this, AppResources.AnimRes.tab_scale_shrink);
		shrink.setFillAfter(false);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				btn.setAnimation(shrink);
			}
		});
		btn.setAnimation(a);
	}

	/**
	 * Shows the fragment at index 0, 1 or 2 and updates the tab bar; any other index does nothing.
	 * onPause and onResume are called by hand because hide and show alone do not move a fragment
	 * through its lifecycle. Example: on the work tab, showFragment(2) pauses fragment 0, resumes
	 * fragment 2, hides 0, shows 2 and records 2 as current.
	 */
	public void showFragment(int index){
		Fragment f = null;
		
		if(index == 0) {
			f = fragments.get(0);
			selectTab(0);
		} else if (index == 1) {
			f = fragments.get(1);
			selectTab(1);
		} else if(index == 2) {
			f = fragments.get(2);
			selectTab(2);
		}
		if(null != f) {
			if(null != currentFragment){
				currentFragment.onPause();
			}
			FragmentTransaction ft = fragmentManager.beginTransaction();
			if (f.isAdded()) {
				f.onResume();
			}
			if (null != currentFragment) {
				ft.hide(currentFragment);
			}
			ft.show(f);
			currentFragment = f;
			ft.commitAllowingStateLoss();
		}
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == AppResources.IdRes.main_tab1) {
				//我的作业
				showFragment(0);
			} else if (id == AppResources.IdRes.main_tab2) {
				//我的书桌
				showFragment(1);
			} else if (id == AppResources.IdRes.main_tab4) {
				//我
				showFragment(2);
			}
		}
	};

	/**
	 * The event bus registered in initEvent delivers Answer events here on the main thread. Any
	 * submit status other than 100 calls onRefresh(true).
	 */
	public void onEventMainThread(Answer event) {
		if (event.getSubmitStatus() != 100) {
			onRefresh(true);
		} 
	}

	/**
	 * Does nothing if no user is logged in. Otherwise it sends the JPush registration id to the
	 * server with the user and app ids. Only after that succeeds does it set the JPush alias to
	 * the user id and the tags to the app id and school id. Failures are ignored.
	 */
	public void registerPushAlias() {
		final String registerId = JPushInterface.getRegistrationID(this);

		final UserInfoBase userInfoBase = app.getUserInfoBase();
		if (userInfoBase != null) {
			final long userId = userInfoBase.getUserId();
			final String appIdStr = Integer.toString(EApplication.appId);
			SchoolDetail schoolDetail = EApplication.getInstance().getChosenSchool();
			// Stays null when no school has been chosen.
			String schoolIdStr = null;
			if(schoolDetail != null) {
				schoolIdStr = Integer.toString(schoolDetail.getSchoolId());
			}
			final String userIdStr = Long.toString(userId);
			// Copied into final locals so the anonymous callbacks can capture them.
			final String schoolTag = schoolIdStr;

			MsgDao.getInstance().setUserPushId(EApplication.appId, userId, appIdStr, 1, registerId, 
					new RequestCallback() {

				@Override
				public void success(Object data) {
					JPushInterface.setAlias(MainActivity.this, userIdStr,
							new TagAliasCallback() {

						@Override
						public void gotResult(int arg0, String arg1, Set<String> arg2) {
							// A result code of 0 means JPush accepted the alias; any other code
							// only skips the log line.
							if (arg0 == 0) {
								CWLog.d("jpushdebug", "#######set alias successed.#######" + userIdStr);
							}
						}

					});
					Set<String> tagStrs = new HashSet<String>();
					tagStrs.add(appIdStr);
					tagStrs.add(schoolTag);
					JPushInterface.setTags(MainActivity.this, tagStrs,
							new TagAliasCallback() {

						@Override
						public void gotResult(int arg0, String arg1, Set<String> arg2) {
							if (arg0 == 0) {
								CWLog.d("jpushdebug", "#######set Tag successed.#######" + arg2);
							}
						}

					});
					CWLog.e("TAT", appIdStr);
				}

				@Override
				public void failed(int arg0, Object arg1) {

				}

				@Override
				public void failed(Object arg0) {

				}
			});
		}
	}

	/**
	 * Class-change and tab bar actions are handled whatever the login type. The login and logout
	 * actions take effect only when EApplication.loginType is 1002. A logout action finishes every
	 * activity in the stack, then this one.
	 */
	BroadcastReceiver mainReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent){
				if("BROADCAST_CLASS_CHANGE".equals(intent.getAction())){
					((MeFragment)fragments.get(2)).loadUserInfo();
				} else if("BROADCAST_HIDE_TAB_BAR".equals(intent.getAction())){
					Log.d(TAG, "#####tabContainer.setVisibility(View.GONE)#######");
					tabContainer.setVisibility(View.GONE);
				} else if("BROADCAST_SHOW_TAB_BAR".equals(intent.getAction())){
					Log.d(TAG, "#####tabContainer.setVisibility(View.VISIBLE)#######");
					tabContainer.setVisibility(View.VISIBLE);
				}else if(EApplication.loginType == 1002 && null != intent){
					if ("ACTION_LOGIN_SUCCESS".equals(intent.getAction())) {
						Log.d(TAG, "#####mMainBroadcastReceiver  LoginToken.ACTION_LOGIN_SUCCESS########");
						saveLoginUser();
					}else if ("ACTION_EXIT_LOGIN".equals(intent.getAction())) {
						Log.d(TAG, "#####LoginToken.ACTION_EXIT_LOGIN#######");
						ActivityStack.getInstance().finishAll();
						finish();
					}else if ("ACTION_EXIT_LOGIN_BY_OTHER".equals(intent.getAction())) {
						Log.d(TAG, "#####LoginToken.ACTION_EXIT_LOGIN_BY_OTHER#######");
						ActivityStack.getInstance().finishAll();
						finish();
					}
				}
			}
		}
	};
	
	/**
	 * Rebuilds the session from the token and user info that the content resolver returns. With no
	 * stored token, it sends the user to the launcher login. Otherwise it fills OAuth 2.0 verify
	 * info and a new UserInfoBase, sets them on the application and on RequestUtil, and saves both
	 * to shared preferences.
	 */
	private void saveLoginUser() {
        loginToken = LoginToken.queryTokenAndUserInfo(getContentResolver());
        if (loginToken == null) {
            Log.d(TAG, "数据库中没有数据");
            LoginToken.goToLauncherLogin(this);
        } else {
            //验证信息赋值
            verifyInfo = new BaseRequest.VerifyInfo();
            verifyInfo.setClientId(AppConfig.appId);
            verifyInfo.setClientIp(DeviceUtils.getLocalIpAddress());
            verifyInfo.setOauthVersion("2.0");
            verifyInfo.setScope("all");
            verifyInfo.setAccessToken(loginToken.getToken());
            verifyInfo.setRefreshToken(loginToken.getReftoken());
            verifyInfo.setExpiresIn(loginToken.getExpresin());

            //用户信息赋值
            EApplication applicaiton = (EApplication) getApplication();
            UserInfoBase userInfo = new UserInfoBase();
            // Long.parseLong throws NumberFormatException if the stored user id is not numeric.
            // The same string is then checked as a phone number.
            userInfo.setUserId(Long.parseLong(loginToken.getUserid()));
            userInfo.setIsMobile(DataFormatUtils.isPhoneNumber(loginToken.getUserid()));
            userInfo.setAvatar(loginToken.getAvatar());
            userInfo.setNickName(loginToken.getNickName());
            userInfo.setMobile(loginToken.getMobile());
            userInfo.setRealName(loginToken.getRealName());
            applicaiton.setUserInfoBase(userInfo);
            RequestUtil.setVerifyInfo(verifyInfo);

            // Only an IOException from saving is caught and printed. The in-memory user and verify
            // info set above stay in place either way.
            try {
            	CWSys.setSharedSerializable("SHARE_KEY_USER_INFO_BASE", userInfo);
            	CWSys.setSharedLong("SHARE_PRE_CURR_LOGIN_USER", userInfo.getUserId());
            	if(!TextUtils.isEmpty(userInfo.getMobile())) {
            		// Saved only when the mobile number is not empty, under a key that ends with
            		// the current user's suffix.
            		CWSys.setSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE" + SharedPrefCache.getInstance().getUserSuffix(true), userInfo.getMobile());
            	}
                CWSys.setSharedSerializable("SHARE_KEY_VERITIFY_INFO", verifyInfo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
