/*
 * Runs a phone-number screen that collects a number and an SMS code, requests the code from the
 * server and checks it, then binds the number or opens registration or password reset. loadData
 * reads the intent extra "INTENT_FLAG_ID" and picks the title, the hint and ia_type, which every
 * later step branches on. All three clickable views share touchListener: the get-code view leads
 * to requestVerityCode and tickCountdown, and the confirm button leads to validateVerityCode and
 * then possibly bindPhone. Errors end in showErrorTip, either directly or through handler, whose
 * message codes match the server error codes. handler also drives the one-second countdown and the
 * delayed finish.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.bean.BindPhoneInfo;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.LogoutHelper;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;

public class BindPhoneActivity extends BaseActivity {
    private String MCPPToken;
    /**
     * Mode string from the intent: "1" to "4" each select a title, hint and ia_type in loadData,
     * and "2" also changes what the back key does.
     */
    private String MCPPUid;
    private ViewGroup bindPhoneContainer;
    private Button button;
    private ViewGroup constraintLayout;
    private TextView errTipsText;
    private TextView getVerityCodeTxv;
    private TextView hintText;
    /**
     * Set by loadData: "1" gives 3, "2" gives 1, "3" gives 2 and "4" gives 4. Any other mode
     * leaves it 0, and then a valid code leads to nothing in validateVerityCode's switch.
     */
    private int ia_type;
    private EditText phoneNumberInput;
    private String phoneNumberHint;
    private String userPhoneHint;
    private String userRealName;
    private EditText verityCodeInput;
    private LinearLayout waiterPhoneTipsLayout;
    private TextView waiterPhoneTxv;

    /**
     * Seconds left before the get-code view is enabled again; tickCountdown lowers it by one per
     * tick and puts it back to 60 when it reaches 0.
     */
    private int countdown_seconds = 60;
    /**
     * Message codes for handler. Those from 62 to 67 have the same values as server error codes,
     * so the failed callbacks pass a server code straight on as a message.
     */
    private final int MSG_HIDE_ERR_TIP = 1;
    private final int MSG_PHONE_SAME_AS_BOUND = 8001;
    private final int MSG_VERITY_CODE_WRONG = 80002;
    private final int MSG_PHONE_BOUND_OTHER = 60001;
    private final int MSG_PHONE_REGISTERED = 60003;
    private final int MSG_PHONE_NOT_BOUND = 60002;
    private final int MSG_PHONE_INVALID = 1200;
    private final int MSG_COUNTDOWN_TICK = 2;
    private final int MSG_FINISH_AFTER_DELAY = 3;
    private final int MSG_FINISH = 4;
    /**
     * Read from "INTENT_FLAG_TYPE"; when it is 1, the go-back listener logs the user out before
     * finishing.
     */
    private int phoneType = 0;
    private final String logTag = "nextstep";
    /**
     * The Handler is built during construction without a Looper argument, so it runs its messages
     * on the thread that created the activity. Case 1 hides the tip, 2 advances the countdown, 3
     * opens the main screen and finishes, 4 only finishes, and the rest show fixed error texts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BindPhoneActivity.this.errTipsText.setVisibility(View.INVISIBLE);
                    return;
                case 2:
                    BindPhoneActivity.this.tickCountdown();
                    return;
                case 3:
                    ActivityNavigator.startMainActivity(0, BindPhoneActivity.this);
                    BindPhoneActivity.this.finish();
                    return;
                case 4:
                    BindPhoneActivity.this.finish();
                    return;
                case MSG_PHONE_INVALID /* 1200 */:
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "请输入正确的手机号!");
                    return;
                case 8001:
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "更换的手机号不能与已绑定的手机号相同!");
                    return;
                case MSG_PHONE_BOUND_OTHER /* 60001 */:
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "该手机号已绑定其他账号！");
                    return;
                case MSG_PHONE_NOT_BOUND /* 60002 */:
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "该手机号没有绑定账号!");
                    return;
                case MSG_PHONE_REGISTERED /* 60003 */:
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "该手机号已注册，请直接登录!");
                    return;
                case MSG_VERITY_CODE_WRONG /* 80002 */:
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "验证码不正确，请重新输入!");
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * One listener serves the confirm button, the hotline view and the get-code view, and it tells
     * them apart by view id. The 2000 is passed to RepeatClickListener's constructor.
     */
    private RepeatClickListener touchListener = new RepeatClickListener(2000) {
        @Override
        public void avertRepeatOnClick(View v) {
            int i = v.getId();
            // Confirm checks, in order, being online, the phone format and the code format, and
            // only the first failure is shown. validateVerityCode runs only when all three pass.
            if (i == R.id.btn_confirm) {
                String verityCode = BindPhoneActivity.this.verityCodeInput.getText().toString().trim();
                String phoneNumber = BindPhoneActivity.this.phoneNumberInput.getText().toString();
                if (!NetworkUtils.isOnline()) {
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_disable));
                } else if (!DataFormatUtils.isPhoneNumber(phoneNumber)) {
                    BindPhoneActivity.this.handler.sendEmptyMessage(1200);
                } else if (!DataFormatUtils.isSmsCode(verityCode)) {
                    BindPhoneActivity.this.handler.sendEmptyMessage(80002);
                } else {
                    BindPhoneActivity.this.validateVerityCode(verityCode, phoneNumber);
                }
            } else if (i == R.id.waiter_phone) {
                ActivityLauncher.dialPhone(0, BindPhoneActivity.this, BindPhoneActivity.this.getString(R.string.service_phone));
            } else if (i == R.id.tv_get_verity_code) {
                String phoneNumber2 = BindPhoneActivity.this.phoneNumberInput.getText().toString();
                // The get-code branch checks the number format before being online, the reverse of
                // the confirm order. So when offline with a malformed number, it shows the format
                // message instead.
                if (!DataFormatUtils.isPhoneNumber(phoneNumber2)) {
                    BindPhoneActivity.this.handler.sendEmptyMessage(1200);
                } else if (!NetworkUtils.isOnline()) {
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_disable));
                } else if (phoneNumber2.equals(SharedPrefCache.getInstance().getSavedPhone(true)) && BindPhoneActivity.this.ia_type == 4) {
                    BindPhoneActivity.this.handler.sendEmptyMessage(8001);
                } else {
                    // A NullPointerException from requestVerityCode is dropped here and no code is
                    // requested.
                    try {
                        BindPhoneActivity.this.requestVerityCode(phoneNumber2, BindPhoneActivity.this.ia_type);
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
    };

    /**
     * Uses the given view's window token, so any attached view in the window works. Does nothing
     * when the input method service is unavailable.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void init() {
        setValideSource(true);
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                // Mode "2" (ia_type 1): going back opens login and runs the logout through
                // executeOtherThread with 10, instead of on this thread.
                if (BindPhoneActivity.this.ia_type == 1) {
                    ActivityLauncher.startLogin(BindPhoneActivity.this);
                    BindPhoneActivity.this.executeOtherThread(new Runnable() {
                        @Override
                        public void run() {
                            LogoutHelper.logout(BindPhoneActivity.this);
                        }
                    }, 10);
                }
                // This check is separate from the one above, so both logouts can happen on a
                // single go-back.
                if (BindPhoneActivity.this.phoneType == 1) {
                    LogoutHelper.logout(BindPhoneActivity.this);
                }
                BindPhoneActivity.this.finish();
            }
        });
        // Keeps the confirm button above the soft keyboard by scrolling the container.
        adjustScrollForKeyboard(this.bindPhoneContainer, this.button);
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        this.MCPPToken = intent.getStringExtra("INTENT_FLAG_STR");
        this.MCPPUid = intent.getStringExtra("INTENT_FLAG_ID");
        this.phoneType = intent.getIntExtra("INTENT_FLAG_TYPE", 0);
        // These four checks rely on findViews having run first, because they use hintText,
        // waiterPhoneTipsLayout and the two hint strings it loads.
        if ("1".equals(this.MCPPUid)) {
            setTitleText("验证手机号");
            this.waiterPhoneTipsLayout.setVisibility(View.VISIBLE);
            this.hintText.setText("请输入已绑定的手机号");
            this.ia_type = 3;
        }
        if ("2".equals(this.MCPPUid)) {
            setTitleText("绑定手机号");
            // When there is no user info, userRealName stays null and is still passed to
            // String.format.
            if (getUserInfoBase() != null) {
                this.userRealName = getUserInfoBase().getRealName();
            }
            String hint = String.format(this.userPhoneHint, this.userRealName);
            this.hintText.setText(hint);
            this.ia_type = 1;
        }
        if ("3".equals(this.MCPPUid)) {
            setTitleText("验证手机号");
            this.hintText.setText(R.string.tips_bind_phone);
            this.ia_type = 2;
        }
        if ("4".equals(this.MCPPUid)) {
            setTitleText("更换手机号");
            this.hintText.setText(this.phoneNumberHint);
            this.ia_type = 4;
        }
    }

    @Override
    protected void initEvent() {
        // Every edit to either field calls refreshButtonStates again, so the confirm button and
        // the get-code colour always follow the current text.
        this.phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable eable) {
                BindPhoneActivity.this.refreshButtonStates();
            }
        });
        this.verityCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable eable) {
                BindPhoneActivity.this.refreshButtonStates();
            }
        });
        this.button.setOnClickListener(this.touchListener);
        this.waiterPhoneTxv.setOnClickListener(this.touchListener);
        this.getVerityCodeTxv.setOnClickListener(this.touchListener);
        // Any touch on the container hides the keyboard. Returning false leaves the touch
        // unconsumed, so children and scrolling still receive it.
        this.bindPhoneContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BindPhoneActivity.this.hideSoftInput(v);
                return false;
            }
        });
        // Confirm starts disabled until refreshButtonStates sees an 11-character number and a
        // 6-character code.
        this.button.setEnabled(false);
    }

    private void requestVerityCode(String strPhone, int ia_type) {
        // changing the phone number requests the code with the same type as binding
        if (ia_type == 4) {
            ia_type = 1;
        }
        // An empty number sends nothing and leaves no spinner. Otherwise the keyboard is hidden
        // and a progress spinner is shown; every callback below hides it again.
        if (!strPhone.isEmpty()) {
            InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            showCricleProgress(null);
            // Sends the logged-in user id ("0" when none is stored), the app id, the number and
            // the type as strings. For example, change mode arrives as 4 and is sent as "1".
            MeDao.getInstance().getSmsVerityCode(CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L) + "", EApplication.appId + "", strPhone, ia_type + "", new RequestCallback() {
                @Override
                public void success(Object obj) {
                    BindPhoneActivity.this.hideCricleProgress();
                    // The result is cast to Boolean. When it is true, the first tickCountdown call
                    // starts the 60-second lock on the get-code view.
                    boolean flag = ((Boolean) obj).booleanValue();
                    if (flag) {
                        BindPhoneActivity.this.tickCountdown();
                    } else {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.unknown_error));
                    }
                }

                @Override
                public void failed(Object obj) {
                    BindPhoneActivity.this.hideCricleProgress();
                    // Volley's no-connection and timeout errors each get their own message; any
                    // other failure object shows the generic unknown-error text.
                    if (obj instanceof NoConnectionError) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_disable));
                    } else if (obj instanceof TimeoutError) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_timeout));
                    } else {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.unknown_error));
                    }
                }

                @Override
                public void failed(int errorCode, Object obj) {
                    BindPhoneActivity.this.hideCricleProgress();
                    Log.d("nextstep", "#######data.toString()#########" + obj.toString());
                    Log.d("nextstep", "#######errorCode#########" + errorCode);
                    // The four known server codes are forwarded to handler, which shows a fixed
                    // message for each. Any other code shows the server's object as text.
                    if (errorCode == 60001) {
                        BindPhoneActivity.this.handler.sendEmptyMessage(MSG_PHONE_BOUND_OTHER);
                    } else if (errorCode == 8001) {
                        BindPhoneActivity.this.handler.sendEmptyMessage(8001);
                    } else if (errorCode == MSG_PHONE_REGISTERED) {
                        BindPhoneActivity.this.handler.sendEmptyMessage(MSG_PHONE_REGISTERED);
                    } else if (errorCode == MSG_PHONE_NOT_BOUND) {
                        BindPhoneActivity.this.handler.sendEmptyMessage(MSG_PHONE_NOT_BOUND);
                    } else {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, String.valueOf(obj));
                    }
                }
            });
        }
    }

    /**
     * Lengths are counted after trim, so only leading and trailing spaces are dropped. For
     * example, an 11-character number with the code "12345" leaves confirm disabled but turns the
     * get-code text green.
     */
    private void refreshButtonStates() {
        String strPhone = this.phoneNumberInput.getText().toString().trim();
        String verityCode = this.verityCodeInput.getText().toString().trim();
        if (strPhone != null && verityCode != null && strPhone.length() == 11 && verityCode.length() == 6) {
            this.button.setEnabled(true);
        } else {
            this.button.setEnabled(false);
        }
        // Only the colour depends on the number; whether the get-code view is enabled is
        // controlled by tickCountdown.
        if (strPhone != null && strPhone.length() == 11) {
            this.getVerityCodeTxv.setTextColor(getResources().getColor(R.color.color_light_green));
        } else {
            this.getVerityCodeTxv.setTextColor(getResources().getColor(R.color.color_btn_disable));
        }
    }

    /**
     * Runs on every global layout of the container. A gap of more than 100 px between the
     * container's height and the bottom of the visible frame is taken as the keyboard being open.
     */
    private void adjustScrollForKeyboard(final View constraintLayout, final View view) {
        constraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                constraintLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = constraintLayout.getHeight();
                int heightDifference = screenHeight - r.bottom;
                if (heightDifference > 100) {
                    int[] locationInWindow = new int[2];
                    view.getLocationInWindow(locationInWindow);
                    // Worked case: height 1920 and r.bottom 1100 give a gap of 820. If the view's
                    // bottom is at 1250, the scroll is 1250 − 1100 = 150, which lifts the view to
                    // the keyboard's top edge.
                    int bottomPost = locationInWindow[1] + view.getHeight();
                    int keyboardTop = r.bottom;
                    int srollHeight = bottomPost - keyboardTop;
                    Log.e("nextstep", "onGlobalLayout: srollHeight==" + srollHeight);
                    // When the view already sits above the keyboard, the current scroll is left
                    // unchanged.
                    if (srollHeight > 0) {
                        constraintLayout.scrollTo(0, srollHeight);
                        return;
                    }
                    return;
                }
                // With no keyboard detected, the scroll is reset to the top.
                constraintLayout.scrollTo(0, 0);
            }
        });
    }

    /**
     * Each call shows the remaining seconds, disables the view and schedules the next tick one
     * second later. Removing any pending tick first keeps only one in the queue, so an extra call
     * cannot double the speed.
     */
    private void tickCountdown() {
        if (this.countdown_seconds > 0) {
            this.getVerityCodeTxv.setTextColor(Color.parseColor("#b7bdba"));
            this.getVerityCodeTxv.setText(this.countdown_seconds + "秒");
            this.getVerityCodeTxv.setEnabled(false);
            this.handler.removeMessages(2);
            this.handler.sendEmptyMessageDelayed(2, 1000L);
            this.countdown_seconds--;
            return;
        }
        // Reached on the call after "1秒" is shown, about 60 seconds after the first tick. It
        // re-arms the counter for the next request and enables resending.
        this.countdown_seconds = 60;
        this.getVerityCodeTxv.setTextColor(getResources().getColor(R.color.color_light_green));
        this.getVerityCodeTxv.setText(getResources().getString(R.string.resend_message_again));
        this.getVerityCodeTxv.setEnabled(true);
    }

    @Override
    protected void findViews() {
        this.bindPhoneContainer = (ViewGroup) findViewById(R.id.bind_phone_container);
        this.constraintLayout = (ViewGroup) findViewById(R.id.bind_phone_linearconner);
        this.hintText = (TextView) findViewById(R.id.hint_tv_bind_phone);
        // The two hint formats are loaded here, ahead of loadData, which uses them.
        this.userPhoneHint = getResources().getString(R.string.please_input_user_phone_number);
        this.phoneNumberHint = getResources().getString(R.string.please_input_phone_number);
        this.getVerityCodeTxv = (TextView) findViewById(R.id.tv_get_verity_code);
        this.phoneNumberInput = (EditText) findViewById(R.id.et_phone_number);
        this.verityCodeInput = (EditText) findViewById(R.id.et_verity_code);
        this.button = (Button) findViewById(R.id.btn_confirm);
        this.waiterPhoneTipsLayout = (LinearLayout) findViewById(R.id.waiter_phone_tips_layout);
        this.waiterPhoneTxv = (TextView) findViewById(R.id.waiter_phone);
        this.errTipsText = (TextView) findViewById(R.id.err_tips_tv);
    }

    @Override
    protected int setView() {
        return R.layout.activity_bind_phone;
    }

    @Override
    public void onBackPressed() {
        // For mode "2", the back key repeats the ia_type 1 go-back path: open login, log out on
        // another thread and finish. It does not check phoneType.
        if ("2".equals(this.MCPPUid)) {
            ActivityLauncher.startLogin(this);
            executeOtherThread(new Runnable() {
                @Override
                public void run() {
                    LogoutHelper.logout(BindPhoneActivity.this);
                }
            }, 10);
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows no spinner, and the online check is made only by the confirm click. A false result
     * from the server shows nothing.
     */
    private void validateVerityCode(final String verityCode, final String strPhone) {
        MeDao.getInstance().ValidSmsVerityCode(CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L) + "", EApplication.appId + "", strPhone, verityCode, new ServerErrorHandler(this) {
            @Override
            public void success(Object obj) {
                boolean flag = ((Boolean) obj).booleanValue();
                if (flag) {
                    // After a valid code, modes 1 and 4 bind the number, 2 opens registration with
                    // the code and number, and 3 opens password reset with them.
                    switch (BindPhoneActivity.this.ia_type) {
                        case 1:
                            BindPhoneActivity.this.bindPhone(verityCode, strPhone);
                            return;
                        case 2:
                            ActivityNavigator.startRegisterActivity(R.string.login, BindPhoneActivity.this, verityCode, strPhone);
                            return;
                        case 3:
                            ActivityLauncher.startResetPassword(BindPhoneActivity.this, R.string.go_back, strPhone, verityCode);
                            return;
                        case 4:
                            BindPhoneActivity.this.bindPhone(verityCode, strPhone);
                            return;
                        default:
                            return;
                    }
                }
            }

            @Override
            public void failed(Object obj) {
                if (obj instanceof NoConnectionError) {
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_disable));
                } else if (obj instanceof TimeoutError) {
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_timeout));
                } else {
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.unknown_error));
                }
            }

            @Override
            public void failed(int errorCode, Object obj) {
                // Only a number bound elsewhere and a wrong code get fixed messages; any other
                // code shows the server's object as text.
                if (errorCode == 60001) {
                    BindPhoneActivity.this.handler.sendEmptyMessage(MSG_PHONE_BOUND_OTHER);
                } else if (errorCode == 80002) {
                    BindPhoneActivity.this.handler.sendEmptyMessage(MSG_VERITY_CODE_WRONG);
                } else {
                    BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, String.valueOf(obj));
                }
            }
        });
    }

    private void bindPhone(String verityCode, final String strPhone) {
        // When offline, nothing is sent and the request-failed text is shown instead.
        if (NetworkUtils.isOnline()) {
            MeDao.getInstance().BindPhone(CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L) + "", EApplication.appId + "", strPhone, verityCode, new ServerErrorHandler(this) {
                @Override
                public void success(Object obj) {
                    BindPhoneInfo bindPhoneInfo = (BindPhoneInfo) obj;
                    // Stores the returned mobile under a key suffixed with the current user, plus
                    // the whole info object. A storage exception is only printed, and the success
                    // message still follows.
                    try {
                        CWSys.setSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE" + SharedPrefCache.getInstance().getUserSuffix(true), bindPhoneInfo.getMobile());
                        CWSys.setSharedSerializable("SHARE_PRE_CURR_BIND_PHONE_INFO", bindPhoneInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The success text goes through showErrorTip too. After one second, message 4
                    // (change mode) just finishes, while message 3 (bind mode) first opens the
                    // main screen.
                    if (BindPhoneActivity.this.ia_type == 4) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "更换手机号成功！");
                        BindPhoneActivity.this.handler.sendEmptyMessageDelayed(4, 1000L);
                    } else if (BindPhoneActivity.this.ia_type == 1) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, "绑定手机号成功！");
                        BindPhoneActivity.this.handler.sendEmptyMessageDelayed(3, 1000L);
                    }
                }

                @Override
                public void failed(Object obj) {
                    if (obj instanceof NoConnectionError) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_disable));
                    } else if (obj instanceof TimeoutError) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.connect_timeout));
                    } else {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, BindPhoneActivity.this.getString(R.string.unknown_error));
                    }
                }

                @Override
                public void failed(int errorCode, Object obj) {
                    // The ServerErrorHandler base handles the code first; the server text is then
                    // shown for every code except 17.
                    super.failed(errorCode, obj);
                    if (errorCode != 17) {
                        BindPhoneActivity.this.showErrorTip(BindPhoneActivity.this.errTipsText, String.valueOf(obj));
                    }
                }
            });
        } else {
            showErrorTip(this.errTipsText, getString(R.string.request_failed));
        }
    }

    private void showErrorTip(View v, String text) {
        Log.e("nextstep", "errTips: ");
        // Always writes to errTipsText, whatever view is passed in. It scrolls the container back
        // to the top and hides the keyboard through the phone input.
        this.errTipsText.setText(text);
        this.errTipsText.setVisibility(View.VISIBLE);
        this.bindPhoneContainer.scrollTo(0, 0);
        hideKeyboard(this.phoneNumberInput);
        // Each call removes any earlier queued hide and queues its own hide after 3 s, so every tip
        // stays for the full 3 s.
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(1, 3000L);
    }
}
