/*
 * Drives the login screen: it restores the most recently saved account from a cached list, may log
 * in automatically, and submits an account and password through MeDao.getUserToken. A successful
 * reply opens the main activity and finishes this one. QQ and Weixin logins run through
 * OtherLoginController, whose callbacks (onLoginComplete, onLoginError, onLoginCancel) lead either
 * to a server token exchange or back to the form. Every failure path calls initLayout before
 * showing a toast, so the form is visible and editable again even after an auto-login hid it.
 * mController is assigned in init and is then used by onResume, onDestroy and onActivityResult, so
 * those methods depend on init having run.
 */
package com.caldario.epaper.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.LoginAccountInfo;
import com.caldario.epaper.bean.LoginInfo;
import com.caldario.epaper.bean.RegistUser;
import com.caldario.epaper.R;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.otherlogin.OtherLoginConfig;
import com.caldario.epaper.modules.otherlogin.OtherLoginController;
import com.caldario.epaper.modules.otherlogin.OtherLoginListener;
import com.caldario.epaper.modules.otherlogin.OtherLoginType;
import com.caldario.epaper.modules.otherlogin.bean.QQLoginParam;
import com.caldario.epaper.util.VolleyCallBackInfo;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements OtherLoginListener {
	/**
	 * Marks the registration screen's result, so onActivityResult handles it here and does not
	 * forward it to the third-party login controller.
	 */
	private static final int REQUEST_CODE_REGISTER_ACCOUNT = 49;

	EditText loginAccount;
	EditText loginPassword;
	ImageView loginMore;
	Button loginLogin;
	private ViewGroup container, loginContainer;

	PopupWindow loginAccountPop;
	private LoginAccountAdapter adapter;
	private ImageView loginQQ;
	private ImageView loginWEIXIN;

	private TextView loginRegister;

	@Override
	protected int setView() {
		return R.layout.activity_login_layout;
	}

	@Override
	protected void findViews() {
		container = (ViewGroup) findViewById(R.id.container);
		loginContainer = (ViewGroup) findViewById(R.id.loginContainer);
		loginAccount = (EditText) findViewById(R.id.loginAccount);
		loginPassword = (EditText) findViewById(R.id.loginPassword);
		loginMore = (ImageView) findViewById(R.id.login_more);
		loginLogin = (Button) findViewById(R.id.loginLogin);
		loginQQ = (ImageView) findViewById(R.id.loginQQ);
		loginWEIXIN = (ImageView) findViewById(R.id.loginWEIXIN);
		loginRegister = (TextView) findViewById(R.id.login_register);

	}

	@Override
	protected void initEvent() {
		// Any touch on the background hides the keyboard. Returning false leaves the touch
		// unconsumed.
		container.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput(v);
				return false;
			}
		});
		loginAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// accountChange empties the password on every account edit, whichever branch it
				// takes. So code that fills both fields must set the account before the password,
				// or the password is wiped.
				accountChange(s);
				validLogin();
			}
		});
		loginPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validLogin();
			}
		});

		loginPassword
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// IME_NULL is what a hardware Enter key reports, so both the soft "Go"
						// action and Enter hide the keyboard and submit.
						if (actionId == EditorInfo.IME_ACTION_GO
								|| actionId == EditorInfo.IME_NULL) {
							InputMethodManager imm = (InputMethodManager) LoginActivity.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(loginPassword
									.getWindowToken(), 0);
							login();
						}
						return false;
					}
				});

		// One shared listener handles every clickable view and dispatches on the view id.
		loginMore.setOnClickListener(mViewOnClickListener);
		loginLogin.setOnClickListener(mViewOnClickListener);
		loginQQ.setOnClickListener(mViewOnClickListener);
		loginWEIXIN.setOnClickListener(mViewOnClickListener);
		loginRegister.setOnClickListener(mViewOnClickListener);

	}

	OtherLoginController mController;

	@Override
	protected void init() {
		hideTitleBar();
		setValideSource(false);
		controlKeyboardLayout(container, loginLogin);

		// The config passes these literal strings as app ids. getWeixinTokentAction and
		// getQQTokentAction send the same literals to the server.
		mController = OtherLoginController.getInstance();
		mController.init(this, new OtherLoginConfig() {

			@Override
			public String getWeixinAppId() {
				return "WEIXIN_APP_ID";
			}

			@Override
			public String getQQAppID() {
				return "QQ_APP_ID";
			}

		}, this);
	}

	@Override
	protected void loadData() {
		// The result is accepted only when it is a non-empty List. The last entry is treated as
		// the current account. A missing, empty or failed load calls initAccount(null), which
		// clears both fields.
		SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_LOGIN_ACCOUNT_LIST",
				new RequestCallback() {

					@Override
					@SuppressWarnings("unchecked")
					public void success(Object data) {
						result(data instanceof List, data instanceof List ? (List<LoginAccountInfo>) data : null);
					}

					@Override
					public void failed(int code, Object error) {
						result(false, null);
					}

					@Override
					public void failed(Object error) {
						result(false, null);
					}

					public void result(boolean success, List<LoginAccountInfo> result) {
						if (success && result != null && !result.isEmpty()) {
							initMorePop(result);
							initAccount(result.get(result.size() - 1));
						} else {
							initAccount(null);
						}
					}
				}, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mController.release();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are forwarded whatever their resultCode, so the
		// third-party SDK also sees cancelled or failed results.
		if (requestCode != REQUEST_CODE_REGISTER_ACCOUNT) {
			mController.onActivityResult(requestCode, resultCode, data);
		}

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REGISTER_ACCOUNT:
				if (data != null) {
					// The registration screen returns a RegistUser under INTENT_FLAG_OBJ and the
					// password under INTENT_FLAG_STR. The dialog's button then logs in with
					// exactly these values.
					RegistUser user = (RegistUser) data
							.getSerializableExtra("INTENT_FLAG_OBJ");

					loginAccount.setText(user.getUserId() + "");
					loginPassword.setText(data
							.getStringExtra("INTENT_FLAG_STR"));

					final CustomDialog dd = new CustomDialog(this, false, false);
					dd.setTitle("注册成功");
					dd.setMessage(getString(R.string.congratulations, user.getUserId() + ""));
					dd.setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							login();
						}
					}, true,
							getResources().getDrawable(
									R.drawable.dialog_floor_selector));

					dd.show();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Only auto-login type 0 fills the fields. Any other stored type leaves the fields as they are
	 * and also skips the delayed login.
	 */
	final void initAccount(LoginAccountInfo info) {

		final boolean autoLogin = CWSys.getSharedBoolean(
				"SHARE_KEY_AUTO_LOGIN", false);
		int autoLoginType = CWSys.getSharedInt(
				"SHARE_KEY_AUTO_LOGIN_TYPE", 0);

		switch (autoLoginType) {
		case 0:
			if (info == null) {
				loginAccount.setText("");
				loginPassword.setText("");
			} else {
				loginAccount.setText(info.getUserId() + "");
				loginPassword.setText(info.getUserPwd());
			}
			break;
		}

		// Auto-login hides the form behind the welcome background and submits after 800 ms. If
		// that login fails, initLayout shows the form again.
		if (autoLogin) {
			loginContainer.setVisibility(View.GONE);
			container
					.setBackgroundResource(R.drawable.login_welcome);

			final int finalAutoLoginType = autoLoginType;
			// The Handler is bound to the thread that calls initAccount, so the delayed login runs
			// on that same thread.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					switch (finalAutoLoginType) {
					case 0:
						login();
						break;
					}
				}
			}, 800);
		} else {
			container.setBackgroundResource(R.mipmap.login_bg);
			loginContainer.setVisibility(View.VISIBLE);
			validLogin();
		}

	}

	final void accountChange(Editable editable) {
		if (editable.length() > 0 && loginAccount.hasFocus()) {
			 loginPassword.setText("");
		} else {
			loginPassword.setText("");
		}
	}

	/**
	 * Keeps scrollToView above the soft keyboard. The hidden height is the root view height minus
	 * the bottom of the visible frame. For example, 1920 - 1100 = 820 is above 100, so the
	 * keyboard is taken as shown. With the button at y 1000 and 120 tall, the root scrolls by 1000
	 * + 120 - 1100 = 20.
	 */
	private void controlKeyboardLayout(final View root, final View scrollToView) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						Rect rect = new Rect();
						// 获取root在窗体的可视区域
						root.getWindowVisibleDisplayFrame(rect);

						// 获取root在窗体不可视区域高度(被其他View遮挡的区域高度)
						int rootInvisibleHeight = root.getRootView()
								.getHeight() - rect.bottom;

						// 若不可视区域高度大于100，则键盘显示
						if (rootInvisibleHeight > 100) {
							// getLocationInWindow fills index 0 with x and index 1 with y, and
							// only y is used.
							int[] location = new int[2];
							// 获取scrollToView在窗体的坐标
							scrollToView.getLocationInWindow(location);
							// 计算root滚动高度，使scrollToView在可见区域的可见位置
							int srollHeight = (location[1] + scrollToView
									.getHeight()) - rect.bottom;
							root.scrollTo(0, srollHeight);
						} else {
							// 键盘隐藏
							root.scrollTo(0, 0);
						}
					}
				});
	}

	/**
	 * Builds the popup only once, with an adapter over the given list. Later calls just replace
	 * the adapter's contents, so listeners are not attached again.
	 */
	final void initMorePop(List<LoginAccountInfo> list) {
		if (loginAccountPop == null) {
			ListView contentView = (ListView) View.inflate(this,
					R.layout.login_account_pop,
					null);
			adapter = new LoginAccountAdapter(this, list);
			contentView.setAdapter(adapter);
			contentView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							loginAccountPop.dismiss();
							LoginAccountInfo info = (LoginAccountInfo) adapter
									.getItem(position);

							// The account is set first because its watcher clears the password.
							// The saved password is restored only when remenberPassword is 1.
							loginAccount.setText(info.getUserId() + "");
							 // 设置从历史记录中选择用户信息.
							 if(info.remenberPassword == 1){
				                  loginPassword.setText(info.getUserPwd());
							 }else{
								 loginPassword.setText("");
							 }
						}
					});

			loginAccountPop = new PopupWindow(contentView);
			// On Android, a background drawable must be set for outside touches to dismiss the
			// popup. The dismiss listener resets the arrow icon.
			loginAccountPop.setBackgroundDrawable(new BitmapDrawable());
			loginAccountPop.setOutsideTouchable(true);
			loginAccountPop.setFocusable(true);
			loginAccountPop
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							loginMore
									.setImageResource(R.mipmap.login_more_down);
						}
					});

		} else {
			adapter.clear();
			adapter.addAll(list);
		}

	}

	/**
	 * Does nothing until initMorePop has run, which happens only when the cached list was
	 * non-empty. The height is capped at four rows, each as tall as the account field. For
	 * example, 6 accounts with a 120 px field give 4 * 120 = 480 px.
	 */
	final void showAccountPop() {

		if (loginAccountPop != null) {
			loginAccountPop.showAsDropDown(loginAccount);
			int itemCount = adapter.getCount();
			if (itemCount > 4) {
				itemCount = 4;
			}
			loginAccountPop.update(loginAccount.getWidth(), itemCount
					* loginAccount.getHeight());
			loginMore.setImageResource(R.mipmap.login_more_up);
		}
	}

	/**
	 * Checks run in order: empty account, empty password, then account format. The first failure
	 * restores the form and toasts. initLayout is needed here because an auto-login may have
	 * hidden the form.
	 */
	final void login() {
		final String userId = loginAccount.getText().toString();

		final String userPwd = loginPassword.getText().toString();

		if (TextUtils.isEmpty(userId)) {
			initLayout();
			showToastError(R.string.account_null);
		} else if (TextUtils.isEmpty(userPwd)) {
			initLayout();
			showToastError(R.string.password_null);
		} else if (!validUserName(userId)) {
			initLayout();
			showToastError(R.string.account_format_wrong);
		}

		else {
			// The inputs stay disabled until the callback runs. Success leaves the activity, and
			// both failure branches re-enable them through initLayout.
			loginLogin.setEnabled(false);
			loginAccount.setEnabled(false);
			loginPassword.setEnabled(false);
			MeDao.getInstance().getUserToken(
					(EApplication) getApplication(), userId,
					userPwd, new VolleyCallBackInfo<LoginInfo>() {

						@Override
						public void onSuccess(LoginInfo entity) {
							if (entity != null
									&& entity.getErrorcode() == 0) {
								loginSuccess();
							} else {
								initLayout();
								// A null reply is passed as a plain Exception, so
								// loginFailed(Object) shows the unknown-error message.
								if (entity == null)
									loginFailed(new Exception(""));
								else
									loginFailed(
											entity.getErrorcode(),
											entity.getErrorinfo());
							}
						}

						@Override
						public void onError(VolleyError error) {

							initLayout();
							loginFailed(error);
						}
					});
		}

	}

	/**
	 * The login button is enabled only while both fields are non-empty.
	 */
	final void validLogin() {
		if (!TextUtils.isEmpty(loginAccount.getText().toString())
				&& !TextUtils.isEmpty(loginPassword.getText().toString())) {
			loginLogin.setEnabled(true);
		} else {
			loginLogin.setEnabled(false);
		}
	}

	private boolean validTextNull(EditText editText, int err) {
		if (editText.getText() != null
				&& !"".equals(editText.getText().toString())) {
			return true;
		} else {
			showToastError(err);
			return false;
		}
	}

	/**
	 * Checks the trimmed name against three fully anchored patterns. The first is 3 to 20 Latin
	 * letters, the second 2 to 5 characters in U+4E00 to U+9FA5, and the third 5 to 16 digits with
	 * no leading zero. So "12345" passes, while "01234" and "ab" fail.
	 */
	private boolean validUserName(String userName) {
		String trim = userName.trim();
		String regular = "^[A-Za-z]{3,20}$|^[\u4E00-\u9FA5]{2,5}$|^[1-9][0-9]{4,15}$";
		return Pattern.compile(regular).matcher(trim).find();
	}

	final void loginSuccess() {
		ActivityNavigator.startMainActivity(0, this);
		finish();
	}

	/**
	 * Shows the form again and re-enables the fields. The button state is recomputed from the
	 * current text, not simply turned on.
	 */
	final void initLayout() {
		container
				.setBackgroundResource(R.mipmap.login_bg);
		loginContainer.setVisibility(View.VISIBLE);
		validLogin();
		loginAccount.setEnabled(true);
		loginPassword.setEnabled(true);
	}

	/**
	 * Codes 10004 and 1008 share the password message, and 110006 gets the account message. Any
	 * other code is joined directly to its text, so 500 with "busy" shows "500busy".
	 */
	final void loginFailed(int errCode, String errInfo) {
		switch (errCode) {
		case 10004:
		case 1008:
			showToastError(R.string.login_error_password);
			break;
		case 110006:
			showToastError(R.string.login_error_account);
			break;
		default:
			showToastError(errCode + "" + errInfo);
			break;
		}
	}

	/**
	 * Only Volley's no-connection and timeout errors get specific messages. Every other object,
	 * including the plain Exception used for null replies, shows unknown_error.
	 */
	final void loginFailed(Object error) {
		if (error instanceof NoConnectionError) {
			showToastError(R.string.connect_disable);
		} else if (error instanceof TimeoutError) {
			showToastError(R.string.connect_timeout);
		} else {

			showToastError(R.string.unknown_error);
		}
	}

	/**
	 * The type of data depends on loginType: a QQLoginParam for QQ and a SendAuth.Resp for Weixin.
	 * Only the Weixin response's code field is sent on to the server.
	 */
	@Override
	public void onLoginComplete(OtherLoginType loginType, Object data) {
		switch (loginType) {
		case QQ:
			QQLoginParam param = (QQLoginParam) data;
			getQQTokentAction(param);
			break;
		case WEIXIN:
			SendAuth.Resp response = (SendAuth.Resp) data;
			loginLogin.setEnabled(false);
			getWeixinTokentAction(response.code);
			break;
		}
	}

	/**
	 * Any third-party failure restores the form regardless of stCode and ret, which re-enables the
	 * login button disabled in the click handler.
	 */
	@Override
	public void onLoginError(OtherLoginType loginType, int stCode,
			String ret) {
		initLayout();
		showToastError(R.string.login_err);
	}

	@Override
	public void onLoginCancel() {
		initLayout();
		showToastError(R.string.user_cancel);
	}

	/**
	 * Exchanges the Weixin authorization code for a server token. The reply is handled the same
	 * way as a password login.
	 */
	private void getWeixinTokentAction(String code) {

		MeDao.getInstance().getTokenByCode("WEIXIN_APP_ID",
				code, "WEIXIN", 1,
				new VolleyCallBackInfo<LoginInfo>() {

					@Override
					public void onSuccess(LoginInfo entity) {
						if (entity != null
								&& entity.getErrorcode() == 0)
							loginSuccess();
						else {
							initLayout();
							if (entity == null)
								loginFailed(new Exception(""));
							else
								loginFailed(entity.getErrorcode(),
										entity.getErrorinfo());
						}

					}

					@Override
					public void onError(VolleyError error) {

						initLayout();
						loginFailed(error);
					}
				});

	}

	/**
	 * Sends the QQ openid, access token and expiry to the server. The reply is handled the same
	 * way as a password login.
	 */
	private void getQQTokentAction(QQLoginParam param) {

		MeDao.getInstance().getTokenByOpenId("QQ_APP_ID",
				param.getOpenid(), param.getAccess_token(),
				param.getExpires_in(), null, "QQ", new VolleyCallBackInfo<LoginInfo>() {

					@Override
					public void onSuccess(LoginInfo entity) {
						if (entity != null
								&& entity.getErrorcode() == 0)
							loginSuccess();
						else {
							initLayout();
							if (entity == null)
								loginFailed(new Exception(""));
							else
								loginFailed(entity.getErrorcode(),
										entity.getErrorinfo());
						}

					}

					@Override
					public void onError(VolleyError error) {

						initLayout();
						loginFailed(error);
					}
				});

	}

	/**
	 * The QQ and Weixin branches disable the login button before handing off to the controller. It
	 * is enabled again by initLayout in the error and cancel callbacks.
	 */
	private RepeatClickListener mViewOnClickListener = new RepeatClickListener() {

		@Override
		public void avertRepeatOnClick(View v) {

			int id = v.getId();
			if (id == R.id.login_more) {
				showAccountPop();
			} else if (id == R.id.loginLogin) {
				login();
			} else if (id == R.id.loginQQ) {
				loginLogin.setEnabled(false);
				mController.loginQQ(false);
			} else if (id == R.id.loginWEIXIN) {
				loginLogin.setEnabled(false);
				mController.loginWeixin();
			} else if (id == R.id.login_register) {

				ActivityLauncher.startBindPhone(R.string.login, LoginActivity.this, "", "3");
			}

		}
	};

	/**
	 * Removes the entry, saves the shortened list under the same cache key, then reloads it. The
	 * reload refills the popup adapter and the fields from the new last entry. If the list becomes
	 * empty, the reload clears the fields through initAccount(null).
	 */
	final void deleteAccount(List<LoginAccountInfo> listData, int position) {
		loginAccountPop.dismiss();
		LoginAccountInfo info = listData.remove(
				position);
		if (info != null) {
			SharedPrefCache.getInstance().saveSerializable(
					"SHARE_KEY_LOGIN_ACCOUNT_LIST", (Serializable) listData,
					false);
			loadData();
		}
	}
}
