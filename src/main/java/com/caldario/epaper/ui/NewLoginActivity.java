/*
 * Runs the login screen: it collects an account and password and hands them to a LoginPresenter,
 * which reports back through the LoginContract.LoginView methods for validation errors, loading,
 * failure and success. Every login path first sets the global AppConfig.isDebugMode, because
 * doLogin reads that flag to choose between the typed fields and fixed guest credentials. Saved
 * accounts are loaded from SharedPrefCache into a dropdown PopupWindow, and in the "100151" app
 * build a second dropdown picks a brand whose id is kept in EApplication.brandId. A global layout
 * listener scrolls the form above the soft keyboard and fades the logo. After success,
 * navigateToHome routes to the main screen, back to the caller, or to phone binding.
 */
package com.caldario.epaper.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.BrandBean;
import com.caldario.epaper.bean.RegistUser;
import com.caldario.epaper.bean.UserAccountInfo;
import com.caldario.epaper.modules.login.AccountListAdapter;
import com.caldario.epaper.modules.login.AccountRemoveListener;
import com.caldario.epaper.modules.login.BrandAdapter;
import com.caldario.epaper.modules.login.LoginContract;
import com.caldario.epaper.modules.login.LoginPresenter;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NewLoginActivity extends BaseActivity implements LoginContract.LoginView {
    /**
     * The two text fields drive everything else: their watchers toggle the delete icons and the
     * login button, and doLogin reads them unless guest mode is on.
     */
    private EditText accountInput,passwordInput;
    private Button loginButton;
    private TextView registerText;
    private TextView forgotPasswordText;
    private TextView serviceNumText;
    private LoginContract.LoginPresenter presenter;
    private ImageView accountMoreButton,selectBrandButton;
    private ImageView pwdDeleteButton,accountDeleteButton;
    private ImageView logoImage;
    private ViewGroup container;
    private LinearLayout inputLayout;
    /**
     * Each popup is built once, on first use, and afterwards only refilled through its adapter.
     * accountPopup is set back to null when no saved accounts exist, which makes the dropdown
     * button do nothing.
     */
    private PopupWindow accountPopup,brandPopup;
    private View dividerLine;
    private AccountListAdapter accountAdapter;
    private BrandAdapter brandAdapter;
    private TextView brandNameView;
    private LinearLayout guestLoginLayout;
    private RelativeLayout loginLayout;
    private String userPhone;
    private LinearLayout logoPasswordLayout;
    /**
     * Last keyboard height measured by adjustForKeyboard, in pixels, starting at 0; it is compared
     * with each new measurement so that only changes trigger scrolling and fading.
     */
    private int keyboardHeight;
    /**
     * Single click dispatcher for the account dropdown, guest, login, register, forgot-password
     * and delete buttons, routed by view id.
     */
    private RepeatClickListener clickListener = new RepeatClickListener() {

        @Override
        public void avertRepeatOnClick(View v) {

            int viewId = v.getId();

            if (viewId == AppResources.IdRes.login_more) {
                Log.i("lqi", "-----------showAccountPop---");
                showAccountDropdown();
            } else if (viewId == AppResources.IdRes.youke_login_bt) {
                // 游客登录逻辑
                AppConfig.isDebugMode = true;
                // Guest login sets the flag to true first, so doLogin ignores the fields and sends
                // its fixed guest account and password.
                doLogin();
            } else if (viewId == AppResources.IdRes.loginLogin) {
                // Reset to false so that a guest tap earlier in the session does not leave doLogin
                // using the guest credentials.
                AppConfig.isDebugMode = false;
                doLogin();
            } else if (viewId == AppResources.IdRes.login_register) {
                // Register and forgot password open the same bind-phone screen and differ only in
                // the last argument, "3" here and "1" below.
                ActivityLauncher.startBindPhone(AppResources.StringRes.go_back,NewLoginActivity.this, "","3");
            } else if (viewId == AppResources.IdRes.forgit_passwrd) {
                ActivityLauncher.startBindPhone(AppResources.StringRes.go_back,NewLoginActivity.this, "","1");

            } else if (viewId == AppResources.IdRes.account_del_text) {
                // Clearing the text also fires the account watcher. For apps other than "100151"
                // this clears the password too.
                accountInput.setText("");
                accountDeleteButton.setVisibility(View.GONE);
            } else if (viewId == AppResources.IdRes.pwd_del_text) {
                passwordInput.setText("");
                pwdDeleteButton.setVisibility(View.GONE);
            }
        }
    };
    private boolean isLoading = false;
    private boolean isBusy = false;
    private LinearLayout brandLayout;
    public static int loginMode = 1;
    int intentType = 0;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_login_layout;
    }

    @Override
    protected void findViews() {
        container = (ViewGroup) findViewById(AppResources.IdRes.container);
        inputLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_login_input);
        guestLoginLayout = (LinearLayout) findViewById(AppResources.IdRes.youke_login_bt);
        accountInput = (EditText) findViewById(AppResources.IdRes.loginAccount);
        passwordInput = (EditText) findViewById(AppResources.IdRes.edt_loginPassword);
        logoPasswordLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_logo_password);
        accountMoreButton = (ImageView) findViewById(AppResources.IdRes.login_more);
        loginButton = (Button) findViewById(AppResources.IdRes.loginLogin);
        registerText = (TextView) findViewById(AppResources.IdRes.login_register);
        forgotPasswordText = (TextView) findViewById(AppResources.IdRes.forgit_passwrd);
        serviceNumText = (TextView) findViewById(AppResources.IdRes.tv_service_num);
        brandLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_select_brand);
        // The brand picker exists only in this app id. brandNameView and selectBrandButton stay
        // null otherwise, so the brand code must keep this same guard.
        if ("100151".equals(AppConfig.appId)) {
            brandNameView = (TextView) findViewById(AppResources.IdRes.et_select_brand);
            selectBrandButton = (ImageView) findViewById(AppResources.IdRes.iv_select_other_brand);
            selectBrandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBrandDropdown();
                }
            });
            brandLayout.setVisibility(View.VISIBLE);
            // The brand popup is filled from a freshly built, fixed list, and the last chosen
            // brand is restored from the cache.
            setupBrandPopup(getBrandList());
        }
        dividerLine = findViewById(AppResources.IdRes.line_below_ll_login_input);
        loginLayout = (RelativeLayout) findViewById(AppResources.IdRes.login_rl);
        pwdDeleteButton = (ImageView) findViewById(AppResources.IdRes.pwd_del_text);
        accountDeleteButton = (ImageView) findViewById(AppResources.IdRes.account_del_text);
        logoImage = (ImageView) findViewById(AppResources.IdRes.iv_logo);
    }

    @Override
    protected void initEvent() {

        try {
            // Touching the empty background hides the keyboard. Returning false lets the touch
            // keep reaching the container's other handlers.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftInput(v);
                    return false;
                }
            });
            accountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // 输入前触发
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 输入中触发
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Outside the "100151" app, any edit of the account clears the password. That
                    // setText fires the password watcher, which then disables the login button.
                    if(!"100151".equals(AppConfig.appId)) {
                        resetPassword(s);
                    }
                    // Only one delete icon is visible at a time: showing the account one hides the
                    // password one.
                    if (s.toString().length() > 0) {
                        accountDeleteButton.setVisibility(View.VISIBLE);
                        pwdDeleteButton.setVisibility(View.GONE);
                    } else {
                        accountDeleteButton.setVisibility(View.GONE);
                    }
                    // 输入后触发
                }
            });

            passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done action on the password field logs in the same way as the
                    // login button. Returning false leaves the editor's default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        AppConfig.isDebugMode = false;
                        doLogin();
                    }
                    return false;
                }
            });

            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // 输入前触发
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 输入中触发
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String itemName = s.toString();
                    // The login button is enabled only while both fields are non-empty. It is
                    // recomputed only when the password changes, so an account edit updates it
                    // only through the password clearing described above.
                    if (TextUtils.isEmpty(itemName) || TextUtils.isEmpty(accountInput.getText().toString())) {
                        loginButton.setEnabled(false);
                    } else {
                        loginButton.setEnabled(true);
                    }
                    // 输入后触发
                    if (s.toString().length() > 0) {
                        pwdDeleteButton.setVisibility(View.VISIBLE);
                        accountDeleteButton.setVisibility(View.GONE);

                    } else {
                        pwdDeleteButton.setVisibility(View.GONE);
                    }
                }
            });

            accountMoreButton.setOnClickListener(clickListener);
            loginButton.setOnClickListener(clickListener);
            guestLoginLayout.setOnClickListener(clickListener);
            String pakageName = getPackageName();
            // For four listed package names the registration area is hidden and its click listener
            // is never attached. Forgot-password is wired in every build.
            if (pakageName.equals("com.caldario.newspaper") || pakageName.equals("com.caldario.aixiti") || pakageName.equals("com.caldario.handenglish") || pakageName.equals("com.caldario.demoenglish")) {
                loginLayout.setVisibility(View.GONE);
            }else{
                loginLayout.setVisibility(View.VISIBLE);
                registerText.setOnClickListener(clickListener);
            }
            forgotPasswordText.setOnClickListener(clickListener);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The delete icon follows focus: it shows only while its field is focused and
                // non-empty, and it hides the other field's icon.
                if (hasFocus && passwordInput.getText().length() > 0) {
                    pwdDeleteButton.setVisibility(View.VISIBLE);
                    accountDeleteButton.setVisibility(View.GONE);
                } else {
                    pwdDeleteButton.setVisibility(View.GONE);
                }
            }
        });

        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && accountInput.getText().length() > 0) {
                    accountDeleteButton.setVisibility(View.VISIBLE);
                    pwdDeleteButton.setVisibility(View.GONE);
                } else {
                    accountDeleteButton.setVisibility(View.GONE);
                }
            }
        });

        pwdDeleteButton.setOnClickListener(clickListener);
        accountDeleteButton.setOnClickListener(clickListener);

    }

    @Override
    protected void init() {
        hideTitleBar();
        setValideSource(false);
        // The keyboard listener needs container, loginButton and logoImage already looked up.
        adjustForKeyboard(container, loginButton);
        // doLogin calls into this presenter, so any login, including the automatic one in
        // loadData, depends on it having been created.
        presenter = new LoginPresenter((EApplication) getApplication(), this);
    }

    @Override
    protected void loadData() {
        String serviceNum = getString(AppResources.StringRes.service_phone);
        serviceNumText.setText("咨询客服( " + serviceNum + ")");
        Intent intent = getIntent();
        if (null != intent) {
            // The caller can pass an account, a password and a type. Type 1 fills the fields and
            // logs in at once, and type 2 only fills them. Both do nothing unless the account and
            // password are both non-empty.
            String account = intent.getStringExtra("INTENT_FLAG_STR");
            String password = intent.getStringExtra("INTENT_FLAG_PSW");
            // Kept in a field because navigateToHome checks it later. Type 3 falls to the default
            // branch here, but after login it returns a result instead of opening the main screen.
            intentType = intent.getIntExtra("INTENT_FLAG_TYPE", 0);
            switch (intentType){
                case 1:
                case 2:
                    if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                        switch (intentType) {
                            case 1:
                                accountInput.setText(account);
                                passwordInput.setText(password);
                                AppConfig.isDebugMode = false;
                                doLogin();
                                break;

                            case 2:
                                accountInput.setText(account);
                                passwordInput.setText(password);
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                default:
                    // With no usable intent type, the saved account list is loaded. The first
                    // entry, presumably the most recent, is filled in and the whole list backs the
                    // dropdown.
                    SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_USER_ACCOUNT_LIST", new RequestCallback() {
                        @Override
                        public void success(Object result) {
                            try {
                                @SuppressWarnings("unchecked")
                                ArrayList<UserAccountInfo> userAccountInfo = (ArrayList) result;
                                if (null != userAccountInfo && userAccountInfo.size() > 0) {
                                    showAccountPopup(userAccountInfo);
                                    fillAccount(userAccountInfo.get(0));
                                } else {
                                    // With no saved accounts the popup reference is dropped, so
                                    // showAccountDropdown does nothing.
                                    accountPopup = null;
                                    fillAccount(null);
                                }
                            } catch (ClassCastException cce) {
                                // A cached object of another type is only logged, which leaves the
                                // fields empty.
                                cce.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(int errCode, Object error) {

                        }

                        @Override
                        public void failed(Object error) {

                        }
                    }, false);
                    break;
            }
        }
    }

    /**
     * 填充输入框
     */
    private void fillAccount(UserAccountInfo userAccountInfo) {
        // Null means there is no saved account, and the fields are left as they are. Phone-login
        // accounts show the phone number, and all others show the numeric user id.
        if (userAccountInfo != null) {
            if (userAccountInfo.getPhonelogin()) {
                accountInput.setText(userAccountInfo.getPhoneNumber());
            } else {
                accountInput.setText(String.valueOf(userAccountInfo.getUserId()));
            }
            // The stored password is filled too, so a saved account can log in without retyping.
            passwordInput.setText(userAccountInfo.getUserPwd());
        }
    }

    private void showAccountPopup(List<UserAccountInfo> userAccountInfo) {
        // The first call builds the list view, adapter and popup. Later calls only swap the
        // adapter's contents.
        if (accountPopup == null) {
            ListView layout = (ListView) View.inflate(NewLoginActivity.this, AppResources.LayoutRes.login_account_pop, null);
            accountAdapter = new AccountListAdapter(NewLoginActivity.this, userAccountInfo);
            accountAdapter.setOnAccountRemoveListener(new AccountRemoveListener() {
                @Override
                public void onAccountRemove(List<UserAccountInfo> userAccountInfos, int pos) {
                    // Removing an account closes the popup, deletes that position from the list
                    // passed in, refreshes the adapter and saves the shortened list under the same
                    // cache key that loadData reads.
                    accountPopup.dismiss();
                    if (null != userAccountInfos) {
                        userAccountInfos.remove(pos);
                        accountAdapter.notifyDataSetChanged();
                        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_USER_ACCOUNT_LIST", (Serializable) userAccountInfos, false);
                    }
                }
            });
            layout.setAdapter(accountAdapter);
            layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing an entry fills the account in the same phone-or-id way as
                    // fillAccount, then the password.
                    UserAccountInfo userAccountInfo = (UserAccountInfo) parent.getItemAtPosition(position);
                    if (null != userAccountInfo) {
                        boolean isPhoneLogin = userAccountInfo.getPhonelogin();
                        if (isPhoneLogin) {
                            accountInput.setText(userAccountInfo.getPhoneNumber());
                        } else {
                            accountInput.setText(String.valueOf(userAccountInfo.getUserId()));
                        }
                    }
                    accountPopup.dismiss();
                    passwordInput.setText(userAccountInfo.getUserPwd());
                }
            });
            accountPopup = new PopupWindow(layout);
            // A background drawable plus outside-touchable and focusable settings let a tap
            // outside or the back key dismiss the popup.
            accountPopup.setBackgroundDrawable(new BitmapDrawable());
            accountPopup.setOutsideTouchable(true);
            accountPopup.setFocusable(true);
            accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissal restores the down-arrow icon that showAccountDropdown swapped for
                    // the up arrow.
                    accountMoreButton.setImageResource(AppResources.DrawableRes.login_more);
                }
            });
        } else {
            // Refreshing in place keeps the existing popup and its listeners.
            accountAdapter.clearAccounts();
            accountAdapter.addAccounts(userAccountInfo);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 输入框键盘适配
     */
    private void adjustForKeyboard(final View rootView, final View bottomInputView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // Root height minus the bottom of the visible window frame is the part covered by
                // the keyboard. It is about 0 when the keyboard is hidden, and it can be negative
                // by the status bar height when the frame extends past the root.
                int keyboardHeight = rootView.getHeight() - r.bottom;
                if (NewLoginActivity.this.keyboardHeight == 0 ||
                        NewLoginActivity.this.keyboardHeight != keyboardHeight) {
                    NewLoginActivity.this.keyboardHeight = keyboardHeight;
                    // Heights over 100 px count as an open keyboard. The root scrolls so that the
                    // login button's bottom meets the visible bottom. For example, a button top at
                    // y=1500 with height 120 and r.bottom=1200 gives a scroll of 420.
                    if (keyboardHeight > 100) {
                        final int[] anchorLocation = new int[2];
                        bottomInputView.getLocationInWindow(anchorLocation);
                        int scrollDistance = anchorLocation[1] + bottomInputView.getHeight() - r.bottom;
                        rootView.scrollTo(0, scrollDistance);
                        AlphaAnimation animation = new AlphaAnimation(1, 0);
                        animation.setDuration(500);
                        // setFillAfter keeps the logo at the end alpha, so it stays invisible
                        // while the keyboard is up, after the 500 ms fade.
                        animation.setFillAfter(true);
                        logoImage.startAnimation(animation);
                    } else {
                        // Small heights count as a closed keyboard and the scroll is undone. The
                        // logo fades back in over 300 ms only for exactly 0 or minus the status
                        // bar height.
                        rootView.scrollTo(0, 0);
                        if (keyboardHeight == 0 || keyboardHeight == -getStatusBarHeight()) {
                            AlphaAnimation animation = new AlphaAnimation(0, 1);
                            animation.setDuration(300);
                            animation.setFillAfter(true);
                            logoImage.startAnimation(animation);
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean isValidAccount(String account) {

        //账号正则表达式
        Pattern reg = Pattern.compile("^[A-Za-z]{3,20}$|^[\u4e00-\u9fa5]{2,5}$|^[1-9][0-9]{4,15}$");

        // The input is trimmed first. Each alternative is anchored with ^ and $, so find() still
        // has to match the whole string.
        return reg.matcher(account.trim()).find();
    }

    @Override
    public boolean onAccountError(String error) {
        // This always returns true. An empty message shows no toast and moves no focus.
        if (!TextUtils.isEmpty(error)) {
            showToastError(error);
            accountInput.requestFocus();
        }
        return true;
    }

    @Override
    public boolean onPasswordError(String error) {
        if (!TextUtils.isEmpty(error)) {
            showToastError(error);
            passwordInput.requestFocus();
        }
        return true;
    }

    @Override
    public void showLoading(boolean isLoading) {
        try {
            if (isLoading) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                showCricleProgress(null);
            } else {
                hideCricleProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginFailed(String error) {
        // The spinner is hidden here as well as through showLoading, so a failure never leaves it
        // on screen.
        hideCricleProgress();
        showToastError(error);
    }

    @Override
    public void navigateToHome() {
        // 导航到主页
        userPhone = SharedPrefCache.getInstance().getSavedPhone(true);
        CWLog.e("NewLoginActivity", "navigateToHome: userPhone" + userPhone);
        // Success counts as complete only with a saved phone number and a non-empty
        // EApplication.appTag. Otherwise the user is sent to phone binding with type "2".
        if (null != userPhone && !userPhone.equals("") && !TextUtils.isEmpty(EApplication.appTag)) {
            if (intentType==3){
                // Type 3 callers started this screen for a result, so they get RESULT_OK back
                // instead of a new main activity.
                setResult(RESULT_OK);
            }else{
                ActivityNavigator.startMainActivity(0, NewLoginActivity.this);
            }
        } else {
            Log.e("navigateToHome", "navigateToHome: userPhone == null");
            ActivityLauncher.startBindPhone(AppResources.StringRes.go_back, NewLoginActivity.this, "", "2");
        }
        // The login screen closes on every path, including the phone-binding one.
        finish();
    }

    private void resetPassword(Editable s) {
        // Both branches clear the password, so every account change in the apps that use this
        // method empties the password.
        if (s.length() > 0 && accountInput.hasFocus()) {
            passwordInput.setText("");
        } else {
            passwordInput.setText("");
        }
    }

    /**
     * 弹出账号下拉框
     */
    private void showAccountDropdown() {
        // The dropdown shows at most four rows. Its height is min(count, 4) times the input layout
        // height times 0.8333. For example, 3 accounts with a 120 px layout give 300 px, and 6
        // accounts give 400 px.
        int totalAccountNumbers = 4;
        if (accountPopup != null) {
            accountPopup.showAsDropDown(dividerLine);
            int accountNums = accountAdapter.getCount();
            if (accountNums <= 4) {
                totalAccountNumbers = accountNums;
            }
            // update resizes the popup after showAsDropDown has placed it under the divider line.
            // Width matches the input block.
            accountPopup.update(inputLayout.getWidth(), (int) (totalAccountNumbers * inputLayout.getHeight() * 0.8333333333333334));
            accountMoreButton.setImageResource(AppResources.DrawableRes.login_more_up);
        }
    }


    /**
     * 执行登录游客登录
     */
    private void doLogin() {
        try {
            String account, password;
            // The flag decides the credentials. The account is trimmed, but the password is sent
            // exactly as typed.
            if (!AppConfig.isDebugMode) {
                account = accountInput.getText().toString().trim();
                password = passwordInput.getText().toString();
            } else {
                account = "10000";
                password = "123456";
            }
            // Both branches send the same call. The brand chosen earlier is present only in
            // EApplication.brandId.
            if (View.VISIBLE == brandLayout.getVisibility() && "100151".equals(AppConfig.appId)) {
                presenter.doLogin(account, password);
            } else {

                presenter.doLogin(account, password);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 49 returns a registered user and its password. The fields are filled and
                // a dialog offers to log in with them right away.
                case 49:
                    if (data != null) {
                        // This cast and getUserId assume the result carries a RegistUser under
                        // INTENT_FLAG_OBJ.
                        RegistUser user = (RegistUser) data
                                .getSerializableExtra("INTENT_FLAG_OBJ");
                        accountInput.setText(String.valueOf(user.getUserId()));
                        String password = data.getStringExtra("INTENT_FLAG_STR");
                        passwordInput.setText(password);

                        CustomDialog customDialog = new CustomDialog(
                                NewLoginActivity.this, false, false);
                        customDialog.setTitle("注册成功");
                        customDialog.setMessage(getString(
                                AppResources.StringRes.congratulations,
                                user.getUserId() + ""));
                        customDialog
                                .setPositiveButton(
                                        getString(AppResources.StringRes.login),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                // Guest mode is cleared so that the newly registered
                                                // credentials in the fields are used.
                                                AppConfig.isDebugMode = false;
                                                doLogin();
                                            }
                                        }, true,
                                        getResources().getDrawable(
                                                AppResources.ImageRes.dialog_floor_selector));
                        customDialog.show();
                    }
                    break;
                default:
                    break;
            }
    }
    }

    /**
     * 设置品牌下拉框
     */
    private void setupBrandPopup(List<BrandBean> brandList) {
        // The last chosen brand is restored from the cache. If nothing is loaded, the first brand
        // of the fixed list is chosen and saved, so a brand id is always set.
        SharedPrefCache.getInstance().loadSerializable("KEY_NO_PWD_TO_LOGIN_BRAND_NAME", new RequestCallback() {
            @Override
            public void success(Object result) {
                try {
                    BrandBean brandbeen = (BrandBean) result;
                    brandNameView.setText(brandbeen.getBrandName());
                    EApplication.brandId = brandbeen.getBrandId();
                    CWLog.e("NewLoginActivity", "success: " + brandbeen.getBrandId());
                } catch (Exception cce) {
                }
            }

            @Override
            public void failed(int errCode, Object error) {
                // getBrandList builds a new list on each call, so this branch builds it up to
                // twice.
                if (getBrandList().size() > 0) {

                    BrandBean brandbeen = getBrandList().get(0);
                    brandNameView.setText(brandbeen.getBrandName());
                    EApplication.brandId = brandbeen.getBrandId();
                    SharedPrefCache.getInstance().saveSerializable("KEY_NO_PWD_TO_LOGIN_BRAND_NAME", brandbeen);
                }
            }

            @Override
            public void failed(Object error) {
                if (getBrandList().size() > 0) {

                    BrandBean brandbeen = getBrandList().get(0);
                    brandNameView.setText(brandbeen.getBrandName());
                    EApplication.brandId = brandbeen.getBrandId();
                    SharedPrefCache.getInstance().saveSerializable("KEY_NO_PWD_TO_LOGIN_BRAND_NAME", brandbeen);
                }
            }
        });

        // As with the account popup, the first call creates the popup and later calls only replace
        // the adapter's brands.
        if (brandPopup == null) {
            ListView layout = (ListView) View.inflate(NewLoginActivity.this, AppResources.LayoutRes.brand_account_pop, null);
            brandAdapter = new BrandAdapter(NewLoginActivity.this, brandList);
            layout.setAdapter(brandAdapter);
            layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BrandBean brandbeen = (BrandBean) parent.getItemAtPosition(position);
                    if (null != brandbeen) {
                        // A brand pick updates the global brand id and the label. The id and name
                        // are also stored through CWSys, and the whole bean is saved under the key
                        // that the restore above reads.
                        EApplication.brandId = brandbeen.getBrandId();
                        brandNameView.setText(brandbeen.getBrandName());
                    }
                    CWSys.setSharedInt("KEY_NO_PWD_TO_LOGIN_BRAND_ID",EApplication.brandId);
                    CWSys.setSharedString("KEY_NO_PWD_TO_LOGIN_CURRENT_BRAND_NAME",brandbeen.getBrandName());
                    SharedPrefCache.getInstance().saveSerializable("KEY_NO_PWD_TO_LOGIN_BRAND_NAME", brandbeen);
                    brandPopup.dismiss();
                }
            });
            brandPopup = new PopupWindow(layout);
            brandPopup.setBackgroundDrawable(new BitmapDrawable());
            brandPopup.setOutsideTouchable(true);
            brandPopup.setFocusable(true);
            brandPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissal restores the arrow icon.
                    selectBrandButton.setImageResource(AppResources.DrawableRes.login_more);
                }
            });
        } else {
            brandAdapter.clearBrands();
            brandAdapter.addBrands(brandList);
        }
    }

    /**
     * Returns a new list of 14 fixed brands on each call. Each brand holds a display name, a
     * numeric brand id and a launcher icon. Order matters because index 0 is the fallback default.
     */
    private List<BrandBean> getBrandList() {
        ArrayList<BrandBean> brandBeanList = new ArrayList<>();

        BrandBean brand1 = new BrandBean("演示版", 524726977, AppResources.ImageRes.yanshiban_ic_launcher);
        BrandBean brand2 = new BrandBean("示例品牌二", 570678343, AppResources.ImageRes.xixixiangshang_ic_launcher);
        BrandBean brand3 = new BrandBean("示例品牌三", 539177610, AppResources.ImageRes.aixiti_ic_launcher);
        BrandBean brand4 = new BrandBean("示例品牌四", 380448713, AppResources.ImageRes.fivei_ic_launcher);
        BrandBean brand5 = new BrandBean("示例品牌五", 544718987, AppResources.ImageRes.zaixianxue_ic_launcher);
        BrandBean brand6 = new BrandBean("示例品牌六", 485517281, AppResources.ImageRes.zhangshang_ic_launcher);
        BrandBean brand7 = new BrandBean("示例品牌七", 548877448, AppResources.ImageRes.zhixue_ic_launcher);
        BrandBean brand8 = new BrandBean("示例品牌八", 386058686, AppResources.ImageRes.shangpu_ic_launcher);
        BrandBean brand9 = new BrandBean("示例品牌九", 527177786, AppResources.ImageRes.zhiku_ic_launcher);
        BrandBean brand10 = new BrandBean("示例品牌十", 549591709, AppResources.ImageRes.zhihui_ic_launcher);
        BrandBean brand11 = new BrandBean("示例品牌十一", 535683172, AppResources.ImageRes.aplus_launcher);
        BrandBean brand12 = new BrandBean("示例品牌十二", 550341543, AppResources.ImageRes.xueer_you_ic_launcher);
        BrandBean brand13 = new BrandBean("示例品牌十三", 555868742, AppResources.ImageRes.jinbang_ic_launcher);
        BrandBean brand14 = new BrandBean("示例品牌十四", 549424407, AppResources.ImageRes.tingshuopai_ic_launcher);
        brandBeanList.add(brand1);
        brandBeanList.add(brand2);
        brandBeanList.add(brand3);
        brandBeanList.add(brand4);
        brandBeanList.add(brand5);
        brandBeanList.add(brand6);
        brandBeanList.add(brand7);
        brandBeanList.add(brand8);
        brandBeanList.add(brand9);
        brandBeanList.add(brand10);
        brandBeanList.add(brand11);
        brandBeanList.add(brand12);
        brandBeanList.add(brand13);
        brandBeanList.add(brand14);
        return brandBeanList;
    }

    /**
     * 弹出品牌账号下拉框
     */
    private void showBrandDropdown() {
        Log.e("showBrandAccountPop", "showBrandAccountPop: " );
        if (brandPopup != null) {
            brandPopup.showAsDropDown(brandLayout);
            // The brand popup matches the brand row's width and is four label heights tall,
            // whatever the number of brands.
            brandPopup.update(brandLayout.getWidth(), brandNameView.getHeight() * 4);

        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The status bar height comes from the system "status_bar_height" dimension. The method
        // returns 0 when that resource is absent, and adjustForKeyboard compares against the
        // negative of this value.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
