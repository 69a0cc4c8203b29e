/*
 * Final reset step. init reads the phone and SMS code from the Intent, and the button handler
 * validates the two password fields. resetPassword then sends them, with the stored user id and
 * appId, to MeDao.reSetPSW. On a true result it opens login pre-filled and clears the activity
 * stack; any other outcome appears in the error label through showTip.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ActivityStack;

/**
 * 忘记密码的最后一步：手机号和短信验证码由 BindPhoneActivity 验证后传来（INTENT_FLAG_STR、
 * INTENT_FLAG_SMS），这里输入两遍新密码并提交。成功后回到登录页，并填好手机号和新密码。
 */
public class ResetPasswordActivity extends BaseActivity {

    private TextView phoneText;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button resetButton;
    private TextView errTipsText;

    /**
     * phone and smsCode come only from the starting Intent and are sent unchanged with the
     * request.
     */
    private String phone;
    private String smsCode;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_reset_password;
    }

    @Override
    protected void findViews() {
        phoneText = (TextView) findViewById(AppResources.IdRes.tv_reset_phone);
        passwordInput = (EditText) findViewById(AppResources.IdRes.et_new_password);
        confirmInput = (EditText) findViewById(AppResources.IdRes.et_confirm_password);
        resetButton = (Button) findViewById(AppResources.IdRes.btn_reset_password);
        errTipsText = (TextView) findViewById(AppResources.IdRes.tv_reset_err_tips);
    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.reset_password);
        phone = getIntent().getStringExtra("INTENT_FLAG_STR");
        smsCode = getIntent().getStringExtra("INTENT_FLAG_SMS");
        phoneText.setText(phone);
    }

    @Override
    protected void initEvent() {
        resetButton.setOnClickListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {
                String password = passwordInput.getText().toString();
                String confirm = confirmInput.getText().toString();
                // The checks run in this order and stop at the first failure. A badly formatted
                // password with a different confirmation shows only the format message, and
                // offline users still see input errors before the network message.
                if (!DataFormatUtils.isValidPassword(password)) {
                    showTip(getString(AppResources.StringRes.password_format_error));
                } else if (!password.equals(confirm)) {
                    showTip(getString(AppResources.StringRes.password_not_same));
                } else if (!NetworkUtils.isOnline()) {
                    showTip(getString(AppResources.StringRes.connect_disable));
                } else {
                    // The keyboard is hidden only once the request is going out.
                    hideSoftInput(v);
                    resetPassword(password, confirm);
                }
            }
        });
    }

    @Override
    protected void loadData() {
    }

    private void resetPassword(final String password, String confirm) {
        showCricleProgress();
        // The user id is read from shared storage and defaults to 0, so the string is "0" when
        // nothing is stored.
        MeDao.getInstance().reSetPSW(CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L) + "",
                EApplication.appId + "", phone, smsCode, password, confirm,
                new ServerErrorHandler(this) {
                    @Override
                    public void success(Object result) {
                        hideCricleProgress();
                        // Only Boolean.TRUE counts. null, false or any other object shows the
                        // failure tip.
                        if (Boolean.TRUE.equals(result)) {
                            showToastSuccess(AppResources.StringRes.reset_password_success);
                            // Login is started before the stack is cleared, with the phone and new
                            // password passed along.
                            ActivityLauncher.startLoginWithCredentials(ResetPasswordActivity.this, 0, phone, password, 2);
                            ActivityStack.getInstance().finishAll();
                        } else {
                            showTip(getString(AppResources.StringRes.reset_password_fail));
                        }
                    }

                    @Override
                    public void failed(int errorCode, Object error) {
                        super.failed(errorCode, error);
                        hideCricleProgress();
                        // The server's error object is shown as text through String.valueOf.
                        showTip(String.valueOf(error));
                    }

                    @Override
                    public void failed(Object error) {
                        super.failed(error);
                        hideCricleProgress();
                        showTip(getString(AppResources.StringRes.reset_password_fail));
                    }
                });
    }

    /**
     * The label is made visible here and never hidden again in this class, so an old tip stays
     * until it is replaced.
     */
    private void showTip(String text) {
        errTipsText.setText(text);
        errTipsText.setVisibility(View.VISIBLE);
    }
}
