/*
 * Collects a feedback message and sends it to the server along with the user's real name and
 * mobile number. A text watcher turns the submit button on only while the input holds text. On
 * click, the handler checks the network, trims the text and treats two exact commands as switches
 * for the app debug flag instead of sending them. A successful send shows a toast and closes the
 * screen one second later.
 */
package com.caldario.epaper.modules.me.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.application.BaseApplication;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ToastUtil;

public class IssueRespActivity extends BaseActivity {
    private Button submitButton;

    private EditText ideaInput;
    private ViewGroup container;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, and it
     * is used only to delay finish.
     */
    private Handler handler = new Handler();

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Sees the text before the edit, so afterTextChanged, which runs later for the same
            // edit, sets the final button state.
            if (s.length() <= 0) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text still enables the button; that case is caught by the trim check
            // in the click handler.
            if (s.length() <= 0) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        }
    };

    @Override
    protected int setView() {
        return AppResources.LayoutRes.yijianfankui;
    }

    @Override
    protected void findViews() {
        submitButton = (Button) findViewById(AppResources.IdRes.btn_submit_idea);
        ideaInput = (EditText) findViewById(AppResources.IdRes.et_yijian);
        container = (ViewGroup) findViewById(AppResources.IdRes.contail);
    }

    @Override
    protected void initEvent() {
        submitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch go on to the click listener, so the keyboard is
                // hidden on any touch while the click still fires.
                hideSoftInput(v);
                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    if (!NetworkUtils.isOnline()) {
                        ToastUtil.INSTANCE.toastCenterNoNetError();
                    } else {
                        String contents = ideaInput.getText().toString().trim();
                        if (contents.length() > 0) {
                            // The trimmed text must match exactly; "sendlog#" turns the debug flag
                            // on, "closelog#" turns it off, and neither is sent.
                            if (contents.equals("sendlog#")) {
                                BaseApplication.sDebugEnabled = true;
                                ToastUtil.INSTANCE.toastInCenter(IssueRespActivity.this, "日志已打开");
                                return;
                            } else if (contents.equals("closelog#")) {
                                BaseApplication.sDebugEnabled = false;
                                ToastUtil.INSTANCE.toastInCenter(IssueRespActivity.this, "日志已关闭");
                                return;
                            } else {
                                // Sends the input text as typed, without trimming, while the
                                // trimmed copy is used only for the empty and command checks.
                                MeDao.getInstance().getIssued(IssueRespActivity.this, ideaInput.getText().toString(), getUserInfoBase().getRealName(), getUserInfoBase().getMobile(), new ServerErrorHandler(IssueRespActivity.this, getUserInfoBase().getUserId() + "") {
                                    @Override
                                    public void success(Object result) {
                                        ToastUtil.INSTANCE.toastCenterSuccess("提交成功");
                                        // The screen closes 1000 ms after the success toast rather
                                        // than at once.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        }, 1000);
                                    }

                                    @Override
                                    public void failed(Object error) {
                                        super.failed(error);
                                        ToastUtil.INSTANCE.toastCenterError("提交失败");
                                    }

                                    @Override
                                    public void failed(int flag, Object error) {
                                        super.failed(flag, error);
                                        ToastUtil.INSTANCE.toastCenterErrorWithErrorCode("提交失败", flag);
                                    }
                                });
                            }
                        } else {
                            // Reached when trimming leaves nothing, for example "   " becomes ""
                            // with length 0.
                            Toast toast = Toast.makeText(IssueRespActivity.this, "提交内容不能全为空格", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while handling the click ends in a failure toast
                    // instead of propagating.
                    e.printStackTrace();
                    ToastUtil.INSTANCE.toastCenterError("提交失败");
                }
            }
        });
    }

    @Override
    protected void init() {
        setTitleText("意见反馈");
        // Attached in init, after findViews has set submitButton, which the watcher uses; until
        // the first edit the button keeps the state it has in the layout.
        ideaInput.addTextChangedListener(textWatcher);
    }

    @Override
    protected void loadData() {
    }
}
