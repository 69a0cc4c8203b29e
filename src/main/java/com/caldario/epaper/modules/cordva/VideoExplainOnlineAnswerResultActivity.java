/*
 * Shows the score and time of a finished video-explanation exercise and lets the student submit
 * the answer to the server. loadData reads the intent extras, including an optional previously
 * failed Answer, and fills the time and score views; the submit button hands that Answer to
 * AnswerSubmitter. Progress comes back as Answer events on the event bus, and updateSubmitStatus
 * turns them into spinner state, button text, dialogs and result codes. finish is overridden so
 * that while the last reported status is 100 (submitting), leaving needs confirmation in a dialog,
 * which then closes through super.finish.
 */
package com.caldario.epaper.modules.cordva;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.AnswerSubmitter;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;

import java.io.Serializable;

public class VideoExplainOnlineAnswerResultActivity extends BaseActivity {

    public static final String TAG = "caldario";
    private DownLoadInfo mDownLoadInfo;
    private com.caldario.epaper.modules.epaper.bean.Module mModule;
    private int position;
    private String mJsonSource;
    private int totalTime = 0;
    /**
     * Kept as the string "0" when the intent has no work id, because it becomes part of the cache
     * key cleared after a successful submit.
     */
    private String workId = 0 + "";
    private String score = 0.0 + "";
    private int mJumpSourcePage;
    private int mServiceId;
    private String classId;
    ImageView iv_circle;
    LinearLayout ll_submiting;
    /**
     * Holds the Answer from the intent and is replaced by each status-100 event; submitAgain, the
     * status checks in finish and the score display all read it.
     */
    private Answer submitFailedAnswer;
    private UserInfoBase userInfo;
    private RotateAnimation rotaAnimation;
    private TextView tv_show_total_time;

    private int type;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_video_explain_online_answer_result;
    }

    @Override
    protected void findViews() {
        ll_submiting = (LinearLayout) findViewById(AppResources.IdRes.ll_submiting);
        iv_circle = (ImageView) findViewById(AppResources.IdRes.iv_circle);
        tv_show_total_time = (TextView) findViewById(AppResources.IdRes.tv_show_total_time);
        btnSubmit = (Button) findViewById(AppResources.IdRes.submit_btn);
        tvScore = (TextView) findViewById(AppResources.IdRes.ls_result_score);
    }

    @Override
    protected void initEvent() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps only show a toast; the button is disabled only once a request is
                // actually about to be sent.
                if (!NetworkUtils.isOnline()) {
                    showToastError("网络不可用，请连接网络后重试");
                    btnSubmit.setEnabled(true);
                } else {
                    btnSubmit.setEnabled(false);
                    // The button text decides the path: it reads "重新提交" when the intent asked for
                    // a resubmit or after a failure status, so the label doubles as state.
                    if (btnSubmit.getText().toString().equals("重新提交")) {
                        submitAgain();
                    } else {
                        submit();
                    }
                }
            }
        });
        EventBusManager.getDefault().register(this);
    }

    /**
     * Called for each Answer posted to the event bus this activity registers with in initEvent,
     * and forwards it to updateSubmitStatus.
     */
    public void onEventMainThread(final Answer answer) {
        updateSubmitStatus(answer);
    }

    private String mDoWorkId;

    private void updateSubmitStatus(Answer answer) {
        System.out.println("answer.getSubmitStatus()" + answer.getSubmitStatus());

        // Status codes as handled here: 1 and 2 mean failure, 3 only re-enables the button, 15 and
        // 17 are error toasts, 100 means submitting and 101 means success; any other code is
        // ignored.
        switch (answer.getSubmitStatus()) {
            case 1:
            case 2:
                btnSubmit.setEnabled(true);
                hideSubmitingCircle();
                showToastError("作业提交失败");
                btnSubmit.setText("重新提交");
                break;
            case 3:
                btnSubmit.setEnabled(true);
                break;
            case 15:
                showToastError("classid非Integer");
                btnSubmit.setEnabled(true);
                hideSubmitingCircle();
                btnSubmit.setText("重新提交");
                // stops here; the login-invalid handling is separate
                break;
            case 17:
                showToastError("登录失效");
                hideSubmitingCircle();
                btnSubmit.setText("重新提交");
                // This goes through the overridden finish below, so if the stored answer still
                // reports status 100 the quit dialog opens instead of closing.
                finish();
                break;
            case 100:
                // Storing the in-flight answer is what makes finish ask for confirmation while the
                // upload runs.
                submitFailedAnswer = answer;
                showSubmitingCircle();
                break;
            case 101:
                hideSubmitingCircle();
                showSubmitSuccuedDialog();

                // The cached failed answer is cleared only when this answer's version matches the
                // module resource at position; with position 0 and workId "0" the key is
                // "FailedAnswer0" + versionId + "0", overwritten with null.
                if (!TextUtils.isEmpty(answer.getVersionId()) && answer.getVersionId()
                        .equals(mModule.getResourceList().get(position).getVersionId())) {
                    SharedPrefCache.getInstance()
                            .saveSerializable(
                                    "FailedAnswer" + position + mModule.getResourceList().get(position).getVersionId()
                                            + workId,
                                    (Serializable) null);
                }
                setResult(RESULT_OK);
                break;
            default:
                break;
        }
    }

    /**
     * The spinner is one RotateAnimation reused across calls: 0 to 357 degrees around the image
     * centre, 2000 ms per turn, repeated without end at constant speed.
     */
    private void showSubmitingCircle() {
        ll_submiting.setVisibility(View.VISIBLE);
        iv_circle.setBackgroundResource(AppResources.DrawableRes.loading);
        ll_submiting.setVisibility(View.VISIBLE);
        if (rotaAnimation == null) {
            rotaAnimation = new RotateAnimation(
                    0,
                    357,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);
        }
        iv_circle.setAnimation(rotaAnimation);
        rotaAnimation.setRepeatCount(Animation.INFINITE);
        rotaAnimation.setDuration(2000);
        rotaAnimation.setFillAfter(false);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotaAnimation.setInterpolator(linearInterpolator);
        rotaAnimation.startNow();
    }

    /**
     * Hiding the layout does not stop the animation by itself, so it is cleared from the image as
     * well.
     */
    private void hideSubmitingCircle() {
        ll_submiting.setVisibility(View.GONE);
        if (rotaAnimation != null) {
            iv_circle.clearAnimation();
        }
    }

    /**
     * The first call copies submitFailedAnswer into tempAnswer, and later calls keep sending that
     * same reference; the spinner is shown before the request so the user sees progress at once.
     */
    private void submit() {
        if (tempAnswer == null) {
            tempAnswer = submitFailedAnswer;
        }
        showSubmitingCircle();
        AnswerSubmitter.getInstance()
                .submitAnswer(
                        tempAnswer,
                        getUserInfoBase().getUserId(),
                        new SubmitBaseCallBack(true),
                        mHandler,
                        tempAnswer.getModuleId());
    }

    /**
     * Resends the stored answer without turning on the spinner; the next status-100 event shows
     * it.
     */
    private void submitAgain() {
        AnswerSubmitter.getInstance()
                .submitAnswer(
                        submitFailedAnswer,
                        getUserInfoBase().getUserId(),
                        new SubmitBaseCallBack(true),
                        mHandler,
                        submitFailedAnswer.getModuleId());
    }

    /**
     * Request code 1010 passed to startChangeClass is the one onActivityResult checks to retry the
     * submit after a class was chosen.
     */
    private void showConfirmAddClassDialog() {
        final CustomDialog dialog = new CustomDialog(VideoExplainOnlineAnswerResultActivity.this, false, false);
        dialog.setMessage(AppResources.StringRes.no_add_class_tip);
        dialog.setCancelable(true);
        dialog.setNegativeButton(getString(AppResources.StringRes.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                dialog.dismiss();
                btnSubmit.setEnabled(true);
            }
        });
        dialog.setPositiveButton(getString(AppResources.StringRes.add_class),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityLauncher.startChangeClass(
                                AppResources.StringRes.go_back,
                                VideoExplainOnlineAnswerResultActivity.this,
                                1,
                                1010);
                    }
                }, true).show();
    }

    /**
     * RESULT_OK for 1010 retries submit(); a cancelled child activity of any request code
     * re-enables the submit button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1010:
                    submit();
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            btnSubmit.setEnabled(true);
        }
    }

    private CustomDialog mDialog;
    private Button btnSubmit;
    private TextView tvScore;
    private boolean resubmit = false;

    @Override
    protected void init() {
        setTitleText("成绩");

        mDialog = new CustomDialog(VideoExplainOnlineAnswerResultActivity.this);
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        // mDoWorkId "0" is turned into null below, so later null checks treat both as no work id.
        type = intent.getIntExtra("INTENT_FLAG_TYPE", -1);
        mDoWorkId = getIntent().getStringExtra("INTENT_FLAG_DO_WORK_ID");
        if (mDoWorkId != null && mDoWorkId.equals("0")) {
            mDoWorkId = null;
        }
        if (intent != null) {
            resubmit = intent.getBooleanExtra("INTENT_FLAG_RESUBMIT", false);
            mDownLoadInfo = (DownLoadInfo) intent
                    .getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
            mModule = (com.caldario.epaper.modules.epaper.bean.Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
            workId = intent.getStringExtra("INTENT_FLAG_WORK_ID");
            if (TextUtils.isEmpty(workId)) {
                workId = 0 + "";
            }
            position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
            mJsonSource = intent.getStringExtra("INTENT_FLAG_STR");
            totalTime = intent.getIntExtra("INTENT_FLAG_WORK_TIME", 0);
            score = intent.getStringExtra("INTENT_FLAG_WORK_SCORE");
            mJumpSourcePage = intent
                    .getIntExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", -1);
            mServiceId = getIntent()
                    .getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
            classId = intent.getStringExtra("INTENT_FLAG_CLASS_ID");

            submitFailedAnswer = (Answer) intent.getSerializableExtra("INTENT_FLAG_ANSWER");
            // Time from the intent wins; the answer's own duration is used only when the intent
            // gave 0 or less.
            if (submitFailedAnswer != null && totalTime <= 0) {
                totalTime = submitFailedAnswer.getWorkLong();
            }
            tv_show_total_time.setText(ListenSpeakUtil.formatDuration(this, totalTime));

            // Score source: the intent string (or "0.0" if empty) unless an answer is present, in
            // which case its actual score, formatted through speech_word_score, replaces it;
            // non-positive scores go through DataFormatUtils.formatFloat first.
            String scoreStr = TextUtils.isEmpty(score) ? "0.0" : score;
            if (submitFailedAnswer != null) {
                if (Float.valueOf(submitFailedAnswer.getActualScore()) <= 0) {
                    scoreStr = getString(AppResources.StringRes.speech_word_score,
                            DataFormatUtils.formatFloat(0 + submitFailedAnswer.getActualScore()));
                } else {
                    scoreStr = getString(AppResources.StringRes.speech_word_score, submitFailedAnswer.getActualScore() + "");
                }
            }
            // strip trailing zeros and a trailing decimal point
            if (scoreStr.indexOf(".") > 0) {
                // Example: "85.50" becomes "85.5", and "90.0" becomes "90." and then "90"; a
                // string without a dot past its first character is left as it is.
                scoreStr = scoreStr.replaceAll("0+?$", "");
                scoreStr = scoreStr.replaceAll("[.]$", "");
            }

            if (resubmit) {
                btnSubmit.setText("重新提交");
            } else {
                btnSubmit.setText("交作业");
            }

            SpannableString tempScoreStr = new SpannableString(scoreStr + "分");
            // The span covers every character but the last, so the number is drawn at double size
            // and the trailing "分" at normal size; "85.5分" spans indexes 0 to 4.
            tempScoreStr.setSpan(new RelativeSizeSpan(2f), 0, tempScoreStr.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvScore.setText(tempScoreStr);
        }
    }

    Answer tempAnswer = null;
    /**
     * Bound to the main looper and passed to AnswerSubmitter with each request.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Gson mGson = new Gson();

    /**
     * Only the no-argument success sets RESULT_OK; the other callbacks do nothing, so button,
     * spinner and dialog updates rely on the Answer events handled in updateSubmitStatus.
     */
    class SubmitBaseCallBack extends RequestCallback {
        private boolean isShowSubmitingDialog;

        public SubmitBaseCallBack(boolean isShowSubmitingDialog) {
            this.isShowSubmitingDialog = isShowSubmitingDialog;
        }

        @Override
        public void success(Object obj) {
        }

        @Override
        public void success() {
            setResult(RESULT_OK);
        }

        @Override
        public void failed(Object obj) {
        }

        @Override
        public void failed(int error_code, Object obj) {
        }
    }

    /**
     * Both buttons set RESULT_OK and close the screen; "look detail" also opens the
     * learning-record H5 page unless this screen was reached from source page 11.
     */
    private void showSubmitSuccuedDialog() {
        mDialog.setMessage("作业提交成功!");
        mDialog.setCancelable(false);
        mDialog.setPositiveButton(AppResources.StringRes.look_detail,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        mDialog.dismiss();
                        finish();
                        if (mJumpSourcePage != 11) {
                            ActivityLauncher.startLearnRecordH5(
                                    -1, VideoExplainOnlineAnswerResultActivity.this, AppResources.StringRes.go_back,
                                    20, "", "");
                        }
                    }
                })
                .setNegativeButton(AppResources.StringRes.str_return_homework_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                mDialog.dismiss();
                                finish();
                            }
                        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initEvent so no Answer events reach a destroyed
        // activity.
        EventBusManager.getDefault().unregister(this);
    }

    /**
     * While the stored answer reports status 100 the screen stays open and asks first; otherwise
     * the spinner is stopped before closing.
     */
    @Override
    public void finish() {
        if (submitFailedAnswer != null && submitFailedAnswer.getSubmitStatus() == 100) {
            showAreYouSureQuitDialog();
            return;
        }
        hideSubmitingCircle();
        super.finish();
    }

    /**
     * The shared mDialog is reused, so its message, title and buttons are overwritten here.
     */
    private void showAreYouSureQuitDialog() {
        mDialog.setMessage(AppResources.StringRes.submit_work_submiting);
        mDialog.setCancelable(false);
        mDialog.setTitle("提示");
        // The button labelled cancel keeps the user on the screen, only setting RESULT_OK and
        // dismissing.
        mDialog.setPositiveButton(AppResources.StringRes.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        mDialog.dismiss();
                    }
                })
                .setNegativeButton(AppResources.StringRes.str_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                mDialog.dismiss();
                                hideSubmitingCircle();
                                // Calls the superclass finish directly, since the overridden
                                // finish would reopen this dialog while the status is still 100.
                                VideoExplainOnlineAnswerResultActivity.super.finish();
                            }
                        }).show();
    }
}
