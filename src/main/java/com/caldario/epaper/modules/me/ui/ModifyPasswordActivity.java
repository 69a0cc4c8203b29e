/*
 * Changes the signed-in user's password. The confirm button checks connectivity first, then
 * submitPasswordChange validates the three fields locally and sends the current and new password
 * through MeDao. On server success, the new password is written into the cached account list
 * stored under SHARE_KEY_USER_ACCOUNT_LIST for the matching user id. A non-cancelable dialog then
 * appears, and its OK button logs the user out. The progress bar shown before the request is
 * hidden on every callback path of the request handler.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.UserAccountInfo;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.LogoutHelper;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModifyPasswordActivity extends BaseActivity {
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private Button confirmButton;

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_modify_password;
	}

	@Override
	protected void findViews() {
		oldPasswordEdit = (EditText) findViewById(AppResources.IdRes.modify_password_current);
		newPasswordEdit = (EditText) findViewById(AppResources.IdRes.modify_password_new);
		confirmPasswordEdit = (EditText) findViewById(AppResources.IdRes.modify_password_confirm_new);
		confirmButton = (Button) findViewById(AppResources.IdRes.btn_confirm);
	}

	@Override
	protected void initEvent() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline taps never reach validation or the server; they only show a centered
				// no-network toast.
				if (NetworkUtils.isOnline()) {
					// 请求线上数据
					submitPasswordChange();
				} else {
					ToastUtil.INSTANCE.toastCenterNoNetError();
				}
			}
		});
	}

	@Override
	protected void init() {
		setTitleText(AppResources.StringRes.modify_password);
	}

	@Override
	protected void loadData() {
	}

	/**
	 * 提交修改密码
	 */
	private void submitPasswordChange() {
		String currentPass = oldPasswordEdit.getText().toString();
		final String newPass = newPasswordEdit.getText().toString();
		String confirmPass = confirmPasswordEdit.getText().toString();

		// Checks run in order and stop at the first failure: empty current password, then
		// new/confirm mismatch, then the new password's format. For example, "" / "a" / "b"
		// reports only the current-password error.
		if (TextUtils.isEmpty(currentPass)) {
			showToastError(AppResources.StringRes.current_password_error);
			return;
		}
		// Two empty new-password fields count as equal here, so they pass this check and are left
		// to isValidPassword.
		if (!newPass.equals(confirmPass)) {
			showToastError(AppResources.StringRes.pass_not_same);
			return;
		}
		if (!DataFormatUtils.isValidPassword(newPass)) {
			showToastError(AppResources.StringRes.register_password_hint_fail);
			return;
		}

		final String title = getTitleText();
		// The screen title is passed as the progress bar's label.
		showMiddleProgressBar(title);

		// The handler is built with the current user id as a string, and the coded failure
		// override calls super.failed before its own handling.
		MeDao.getInstance().modifyPossword(currentPass, newPass,
				new ServerErrorHandler(this, EApplication.getInstance()
						.getUserInfoBase().getUserId() + "") {
					@Override
					public void failed(int errorCode, Object error) {
						super.failed(errorCode, error);
						// Only code 100 shows the server's error object as toast text; other codes
						// get no toast from this override.
						if (errorCode == 100) {
							showToastError(String.valueOf(error));
						}
						hideMiddleProgressBar();
					}

					@Override
					public void failed(Object error) {
						// Failures without a code show a request-error dialog instead of a toast.
						DialogUtils.showRequestError(
								ModifyPasswordActivity.this, error);
						hideMiddleProgressBar();
					}

					@Override
					public void success(Object result) {
						// 弹出框，提示密码修改成功，重新登录
						// 修改本地保存的密码
						// 更新SharedPreferences里面的密码信息
						SharedPrefCache.getInstance().loadSerializable(
								"SHARE_KEY_USER_ACCOUNT_LIST",
								new RequestCallback() {

									@SuppressWarnings("unchecked")
									@Override
									public void success(Object result) {
										List<UserAccountInfo> userAccountInfos = (ArrayList<UserAccountInfo>) result;
										if (null != userAccountInfos
												&& userAccountInfos.size() > 0) {
											// The loop stops at the first entry whose user id
											// equals the signed-in user's. The list is saved back
											// even when no entry matched.
											for (int i = 0; i < userAccountInfos
													.size(); i++) {
												if (userAccountInfos.get(i)
														.getUserId() == EApplication
														.getInstance()
														.getUserInfoBase()
														.getUserId()) {
													userAccountInfos
															.get(i)
															.setUserPwd(newPass);
													break;
												}
											}
											SharedPrefCache
													.getInstance()
													.saveSerializable(
															"SHARE_KEY_USER_ACCOUNT_LIST",
															(Serializable) userAccountInfos,
															false);
										}
									}

									@Override
									public void failed(int errorCode,
											Object error) {
									}

									@Override
									public void failed(Object error) {
									}
								}, false);
						// The success dialog and hiding of the progress bar do not depend on the
						// cache update's outcome.
						showSuccessDialog();
						hideMiddleProgressBar();
					}
				});
	}

	/**
	 * 修改密码成功提示
	 */
	private void showSuccessDialog() {
		CustomDialog dialog = new CustomDialog(ModifyPasswordActivity.this);
		// Non-cancelable, so the OK button, which logs out, is the only way to close it.
		dialog.setCancelable(false);
		dialog.setMessage(AppResources.StringRes.modify_password_success);
		dialog.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout is handed to executeOtherThread with 10 as its second argument,
						// not run directly in the click.
						executeOtherThread(new Runnable() {
							@Override
							public void run() {
								LogoutHelper
										.logout(ModifyPasswordActivity.this);
							}

						}, 10);
					}
				}, true, getResources()
						.getDrawable(AppResources.SelectorRes.dialog_floor_selector));
		dialog.show();
	}
}
