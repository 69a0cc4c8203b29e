/*
 * Handles the step of registration that collects a name and password, using a phone number and SMS
 * code received as intent extras. A shared TextWatcher enables the register button only while the
 * agreement box is checked and all three fields are non-empty. On click, registerUser2 validates
 * the input locally, checks connectivity and calls MeDao.registerUser. On success it logs in
 * through LoginPresenter, which reports back through the LoginView callbacks implemented here.
 * Validation and server errors appear in a tip view that a Handler message hides 3 seconds later.
 */
package com.caldario.epaper.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.NewRegistUser;
import com.caldario.epaper.modules.login.LoginContract;
import com.caldario.epaper.modules.login.LoginPresenter;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.JumpManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements LoginContract.LoginView {

    private EditText nameInput, passwordInput, confirmPasswordInput;

    private CheckBox agreeCheckBox;

    private TextView ruleTextView;

    private Button registerButton;

    private LoginContract.LoginPresenter presenter;

    /**
     * Read from the intent in loadData. If this or smsExtra is missing or empty, the register
     * click does nothing.
     */
    private String phoneExtra;

    private String smsExtra;


    @Override
    protected int setView() {
        return R.layout.activity_register;
    }

    @Override
    protected void findViews() {
        nameInput = (EditText) findViewById(R.id.reg_name);
        passwordInput = (EditText) findViewById(R.id.reg_pass);
        confirmPasswordInput = (EditText) findViewById(R.id.reg_pass1);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_is_agree);
        ruleTextView = (TextView) findViewById(R.id.tv_caldario_rule);
        registerButton = (Button) findViewById(R.id.btn_reg);
        errorTipsView = (TextView) findViewById(R.id.err_tips_tv);

    }

    @Override
    protected void initEvent() {
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // afterTextChanged ignores its argument, so null is passed just to recompute the
                // button state when the box is toggled.
                inputWatcher.afterTextChanged(null);
            }
        });

        ruleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JumpManager.jumpToWeb(RegisterActivity.this, R.string.go_back, "file:///android_asset/rule.html", null);
            }
        });

        nameInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput.addTextChangedListener(inputWatcher);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no phone or code extra, the click is silently ignored.
                if (!TextUtils.isEmpty(phoneExtra) && !TextUtils.isEmpty(smsExtra)) {
                    registerUser2(phoneExtra, smsExtra);
                }

            }
        });
    }


    @Override
    protected void init() {
        setTitleText("注册");
        // The presenter gets this activity as its view, so login progress and results come back
        // through showLoading, onLoginFailed and navigateToHome.
        presenter = new LoginPresenter((EApplication) getApplication(), this);
    }


    @Override
    protected void loadData() {
        // These keys must match the ones the starting activity used, or both fields stay null.
        phoneExtra = getIntent().getStringExtra("INTENT_FLAG_STR");
        smsExtra = getIntent().getStringExtra("INTENT_FLAG_SMS");


    }


    private void showErrorTip(View error, String msg) {
        errorTipsView.setText(msg);
        errorTipsView.setVisibility(View.VISIBLE);
        // Hides the tip after 3000 ms. Each call replaces any pending hide message, so the delay
        // restarts from the latest tip.
        handler.removeMessages(hideTipsWhat);
        handler.sendEmptyMessageDelayed(hideTipsWhat, 3000);
    }

    @Override
    public boolean isValidAccount(String account) {
        String regEx;
        // Three anchored alternatives: 3–20 ASCII letters, 2–5 characters in the CJK range, or a
        // 5–16 digit number not starting with 0. Examples: "12345" matches, "01234" does not.
        // Because each alternative is anchored, find() accepts only a trimmed string that matches
        // one of them whole.
        regEx = "^[A-Za-z]{3,20}$|^[\\u4e00-\\u9fa5]{2,5}$|^[1-9][0-9]{4,15}$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(account.trim());
        return m.find();
    }

    @Override
    public boolean onAccountError(String error) {
        if (!TextUtils.isEmpty(error)) {
            showToastError(error);
        }
        // Returns true whether or not a message was shown.
        return true;
    }

    @Override
    public boolean onPasswordError(String error) {
        if (!TextUtils.isEmpty(error)) {
            showToastError(error);
        }
        return true;
    }

    @Override
    public void showLoading(boolean visible) {
        if (visible) {
            showCricleProgress(null);
        } else {
            hideCricleProgress();
        }
    }

    @Override
    public void onLoginFailed(String msg) {
        // The progress view is hidden before the error dialog appears, so the two never overlap.
        hideCricleProgress();
        DialogUtils.showRequestError((Context) this, (Object) msg);
    }

    @Override
    public void navigateToHome() {
        ActivityNavigator.startMainActivity(0, this);
        finish();
    }


    /**
     * A final int with a literal initializer is a compile-time constant, which lets it serve as a
     * switch case label in the handler.
     */
    private final int hideTipsWhat = 1;
    private TextView errorTipsView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so touching the view in handleMessage is allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case hideTipsWhat:
                    // INVISIBLE rather than GONE keeps the tip's space, so the layout does not
                    // shift.
                    errorTipsView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    private void registerUser2(String mobile, String code) {
        // The values are trimmed before checking, so "abc " and "abc" count as the same password.
        // A field of only spaces enables the button but fails validation here.
        String name = nameInput.getText().toString().trim();
        String pass = passwordInput.getText().toString().trim();
        String confirmPass = confirmPasswordInput.getText().toString().trim();

        //校验
        if (!DataFormatUtils.isChineseName(name)) { // 姓名
            showErrorTip(errorTipsView, getString(R.string.register_name_hint_fail));
            return;
        }

        if (!DataFormatUtils.isValidPassword(pass)) { // 密码
            showErrorTip(errorTipsView, getString(R.string.register_password_hint_fail));
            return;
        }
        if (!pass.equals(confirmPass)) { // 确认密码
            showErrorTip(errorTipsView, getString(R.string.pass_not_same));
            return;
        }

        // Connectivity is checked only after all local checks pass.
        if (!NetworkUtils.isOnline()) {
            showErrorTip(errorTipsView, getString(R.string.request_failed));
            return;
        }

        showMiddleProgressBar(getTitleText());
        // The button stays disabled during the request. Each callback re-runs the watcher to
        // restore it from the current input.
        registerButton.setEnabled(false);
        MeDao.getInstance().registerUser(EApplication.appId + "", mobile, code, name, "1", pass, confirmPass, new ServerErrorHandler(this) {
            @Override
            public void success(Object result) {
                if (result != null) {
                    AppConfig.isDebugMode = false;
                    NewRegistUser registErrorRoot = (NewRegistUser) result;
                    // Logs in with the mobile number returned by the server, not phoneExtra, and
                    // the trimmed password.
                    presenter.doLogin(registErrorRoot.getMobile(), pass);
                } else {
                    showErrorTip(errorTipsView, "注册失败");
                }
                inputWatcher.afterTextChanged(null);
                hideMiddleProgressBar();
            }

            @Override
            public void failed(int status, Object result) {
                // The superclass handles the failure first. For statuses 10004, 27 and 17 no tip
                // is added, and for any other status the result's string form is shown.
                super.failed(status, result);
                inputWatcher.afterTextChanged(null);
                if (status != 10004 && status != 27 && status != 17) {
                    showErrorTip(errorTipsView, String.valueOf(result));
                }
                hideMiddleProgressBar();
            }

            @Override
            public void failed(Object result) {
                inputWatcher.afterTextChanged(null);
                // This overload gets no status and reports the raw result in a dialog instead of a
                // tip.
                DialogUtils.showRequestError(RegisterActivity.this, result);
                hideMiddleProgressBar();
            }
        });
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // length() counts whitespace, so spaces alone satisfy this gate.
            registerButton.setEnabled(agreeCheckBox.isChecked() && nameInput.length() > 0 && passwordInput.length() > 0 && confirmPasswordInput.length() > 0);
        }
    };

}
