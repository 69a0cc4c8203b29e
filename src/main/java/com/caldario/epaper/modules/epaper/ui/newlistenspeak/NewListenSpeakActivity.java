/*
 * Runs a timed listening-and-speaking exam screen as a state machine built on the inherited state,
 * index and view fields. Exam JSON is read and can be filtered to chosen items. Progress (answers,
 * time, current item, done flags) is restored from shared preferences and a serialized cache,
 * keyed by download, module, resource position, work id and work UUID. When prompt or stem audio
 * from the shared AudioPlayer ends, playListener.stop branches on state to start the next phase.
 * Ends of timed phases arrive in onStateChanged, and recorder messages arrive on messageHandler.
 * Items handled in a conversation or video screen report back through onActivityResult.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.ListenSpeakEvent;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ModuleSet;
import com.caldario.epaper.modules.epaper.bean.QuestionRule;
import com.caldario.epaper.modules.epaper.bean.QuestionScore;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.ui.QuestionPickerDialog;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.KnowTipDialog;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.SettingTipDialog;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.audio.recorder.Mp3Recorder;
import com.caldario.libs.audio.recorder.OnRecorderListener;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DateFormat;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.caldario.mobilelib.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 最新听说
 */
public class NewListenSpeakActivity extends NewBaseListenSpeakActivity {

    /**
     * 当前录音文件路径
     */
    private String currentAudioPath;

    /**
     * 录音过程中的最大音量
     */
    private int maxVolume;

    /**
     * Message code posted by showSlideDownTip and handled as case 107 in messageHandler, where it
     * slides the resume tip away; this value and that case label must stay equal.
     */
    protected final int hideTipWhat = 107;

    /**
     * 是否跳过大题
     */
    private boolean skipBigStemPlay = false;

    /**
     * One-shot stop flag (see messageHandler), whether the stem plays again, whether the play tip
     * shows, how many items were switched, and whether a child stem plays.
     */
    private boolean isStopped = false, isPlayAgain = false, showPlayTip = true, playChildStem = true;
    /**
     * Incremented in onActivityResult each time the index moves past an item, once per item
     * skipped in the redo loop as well as for the returned position.
     */
    private int switchCount = 0;

    /**
     * Cancelled in onDestroy after the handler timers and the shared player are stopped.
     */
    private Timer timer = new Timer();

    /**
     * 需要授权的权限
     */
    private String[] requiredPermissions = new String[]{"android.permission.RECORD_AUDIO"};

    /**
     * Receives recorder events, delayed stem replays and the tip-hide message on the main thread.
     * Before any case runs, two one-shot flags are checked: while isHandlerStopped or isStopped is
     * set, the message is dropped and that flag is cleared. Each set therefore swallows exactly
     * one pending message. onDestroy and finishExam set both flags to cut off queued work.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // A finishing activity ignores every message, so a late callback cannot move the exam
            // or touch its views.
            if (isFinishing()) return true;

            if (isHandlerStopped) {
                isHandlerStopped = false;
                return true;
            }

            if (isStopped) {
                isStopped = false;
                return true;
            }

            // A NullPointerException from any case is printed, and the message is still reported
            // as handled by returning true.
            try {
                CWLog.d("newlistenspeak", "########录音msg.what#########" + msg.what);
                // 答题倒计时
                switch (msg.what) {
                    // Shows the volume bar and starts the answer countdown tick. maxVolume is
                    // reset so the low-volume check in case 1 measures only the peak of this
                    // recording.
                    case 0:
                        bottomView.setRecordVisibility(View.VISIBLE);
                        CWLog.d("newlistenspeak", "########录音倒计时#########");
                        startCountdownTick();
                        maxVolume = 0;
                        break;

                    // 录音状态切换到播放
                    case 1:
                        // When userLeft is set, only the flag is cleared and nothing is saved or
                        // played. When replaying is set (cases 4 and 5 set it), the message is
                        // ignored, because onResume reloads the item instead.
                        try {
                            if (userLeft) {
                                userLeft = false;
                            } else if (!replaying) {
                                // maxVolume is the largest whole-number dB seen by case 9.
                                // Example: a peak of 40 is below 55 and shows the too-low-volume
                                // toast with its icon, but the answer is still kept and the flow
                                // goes on.
                                if (maxVolume < 55) {
                                    ToastUtil.INSTANCE.toastCenter(NewListenSpeakActivity.this, AppResources.StringRes.read_sound_too_low_tips, AppResources.DrawableRes.ic_increase_volume);
                                }
                                state = ListenSpeakUtil.State.END_AUDIO;
                                // With skipEndAudio set, the end-of-recording prompt is skipped
                                // and the answer is saved and the flow advances at once. Otherwise
                                // the prompt plays, and playListener.stop in the END_AUDIO state
                                // saves the answer when the prompt ends.
                                if (skipEndAudio) {
                                    skipEndAudio = false;
                                    if (bigIndex < resourceDetails.size()) {
                                        int infoRetail = resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail();
                                        saveAnswerAndNext(infoRetail);
                                    }
                                } else {
                                    AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.endAudioId, NewListenSpeakActivity.this, null);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    // 录音音量改变
                    case 9:
                        // Reads the "db" double from the message data. A NaN reading returns
                        // early, so neither the meter nor maxVolume changes. Example: 62.8 moves
                        // the meter and is truncated to 62 before comparing with the peak.
                        Bundle b = msg.getData();
                        if (b != null) {
                            double db = b.getDouble("db");
                            if (Double.isNaN(db)) {
                                CWLog.d("newlistenspeak", "########Double.isNaN(db)#########" + db);
                                return true;
                            }

                            bottomView.updateVolume(db);
                            int db_ = Double.valueOf(db).intValue();
                            if (db_ > maxVolume) {
                                maxVolume = db_;
                            }
                        }

                        break;
                    case 4:
                        CWLog.d("newlistenspeak", "########     Mp3Recorder.MSG_ERROR_AUDIO_RECORD    录音失败#########");
                        // Both error codes set replaying, so case 1 ignores the next recording
                        // end, and the next onResume restarts the current item through
                        // switchToQuestion(bigIndex).
                        replaying = true;
                        DialogUtils.showPromptDialog(NewListenSpeakActivity.this);
                        break;
                    case 5:
                        CWLog.d("newlistenspeak", "########     Mp3Recorder.MSG_ERROR_AUDIO_RECORD    录音失败#########");
                        replaying = true;
                        DialogUtils.showPromptDialog(NewListenSpeakActivity.this);
                        break;
                    // 小题音频或者视频播放完毕
                    case 101:
                        // Delayed replay posted by playListener.stop for a repeating stem; msg.obj
                        // is the object the player passed to stop. showPlayTip is set back to true
                        // so onPlaying shows the countdown tip again during the replay. A null or
                        // empty obj plays nothing.
                        showPlayTip = true;
                        if (msg.obj != null && !TextUtils.isEmpty(msg.obj.toString())) {
                            bottomView.setQuestionType(questionType);
                            AudioPlayer.getInstance().play(msg.obj.toString());
                        }
                        break;
                    case 107: {
                        // Hides the resume tip shown by showSlideDownTip. The view is set to GONE
                        // only in onAnimationEnd, so it stays drawn while it slides up.
                        Animation anim = AnimationUtils.loadAnimation(NewListenSpeakActivity.this,
                                AppResources.AnimRes.slide_up2);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                slideTipView.setVisibility(View.GONE);
                            }
                        });
                        slideTipView.startAnimation(anim);
                        break;
                    }
                    default:
                        break;
                }
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
            return true;
        }
    });

    @Override
    public void init() {
        // The player is shared through getInstance, so this screen registers playListener here. It
        // registers it again on the 10001 result from the conversation screen.
        super.init();
        AudioPlayer.getInstance().setOnPlayListener(playListener);
        // The answer-card button is shown and wired only here. A tap on it calls showAnswerCard
        // with the current items and messageHandler.
        findViewById(AppResources.IdRes.tv_answer_card).setVisibility(View.VISIBLE);
        findViewById(AppResources.IdRes.tv_answer_card).setOnClickListener(answerCardClickListener);
    }

    @Override
    protected void loadData() {
        try {
            // A work UUID stored for this download, module, resource position and work id marks an
            // attempt already begun, and it decides between a fresh start and a resume.
            String mCurrentWorkUuid = CWSys.getSharedString(
                    ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module,
                            resourcePosition, workId), null);
            // Per-user preference for playing stem audio automatically. It reads true when it has
            // never been stored.
            autoPlay = CWSys.getSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + getUserInfoBase().getUserId(), true);
            // In debug builds with test mode on, saved progress is ignored and a fresh attempt
            // starts. The current workUuid is stored, and test mode is turned off so this path is
            // taken once.
            if (AppConfig.isDebugMode && AppConfig.isTestMode) {
                resetAndLoad();
                AppConfig.isTestMode = false;
                CWSys.setSharedString(
                        ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module,
                                resourcePosition, workId), workUuid);
            } else {
                AppConfig.isTestMode = false;
                // No saved UUID: start from item 0 and store the current workUuid, so every later
                // answer, time and index key is built from it.
                if (TextUtils.isEmpty(mCurrentWorkUuid)
                        || mCurrentWorkUuid == null) {
                    resetAndLoad();
                    CWSys.setSharedString(
                            ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module,
                                    resourcePosition, workId), workUuid);
                } else {
                    // Resume: adopt the saved UUID before loadAnswers, because every restore key
                    // in that method includes workUuid.
                    workUuid = mCurrentWorkUuid;
                    loadAnswers();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // replaying is set by recorder error cases 4 and 5. The next resume clears it and restarts
        // the current item from its group start.
        if (replaying) {
            replaying = false;
            switchToQuestion(bigIndex);
        }
    }

    protected void loadAnswers() {
        // Restores a saved attempt from the serialized cache. On success, the cached answers,
        // saved time, saved item index and item count decide between resuming, reopening the
        // result page, submitting, or (for action 3) opening the mistake item. On failure, a redo
        // whose page flag is stored goes to results or submission; any other attempt restarts.
        SharedPrefCache.getInstance().loadSerializable(ListenSpeakUtil.buildAnswerRecordKey(downloadInfo, module,
                resourcePosition, workId, workUuid), new RequestCallback() {

            @Override
            public void success(Object result) {
                answers = (ArrayList<LswAnswer>) result;
                // Saved time is added to timeSpent rather than assigned, so any time already
                // counted on this screen is kept.
                timeSpent += CWSys.getSharedInt(ListenSpeakUtil.buildTimeKey(downloadInfo, module,
                        resourcePosition, workId, workUuid), 0);
                int currentQuestionNo = CWSys.getSharedInt(ListenSpeakUtil.buildQuestionNoKey(downloadInfo, module,
                        resourcePosition, workId, workUuid), 0);
                int currentQuestionCount = CWSys.getSharedInt(ListenSpeakUtil.buildQuestionCountKey(downloadInfo, module,
                        resourcePosition, workId, workUuid), 0);
                // Example: saved question number 3 with a saved count of 5 is not complete, and
                // the exam resumes at bigIndex 3. Number 5 with count 5 is complete.
                boolean isComplete = currentQuestionCount >= 0 && currentQuestionNo >= currentQuestionCount;
                // For action 1 or 2, an unfinished index still counts as complete if the redo-page
                // flag was stored for this attempt.
                if (!isComplete && (action == 1 || action == 2)) {
                    isComplete = CWSys.getSharedBoolean(ListenSpeakUtil.buildRedoPageKey(downloadInfo, module, resourcePosition,
                            workId, workUuid), false);
                }
                // 进入错题
                if (action == 3) {
                    // Action 3 always opens the item at mistakeIndex, whatever progress was saved.
                    bigIndex = mistakeIndex;
                    loadExam(false);
                } else if (isComplete) {
                    // 已经答完, 如果查看完结果,finish,否则,重新提交
                    boolean isResultPage = CWSys.getSharedBoolean(ListenSpeakUtil.buildResultPageKey(downloadInfo, module, resourcePosition,
                            workId, workUuid), false);
                    // If the result page was already reached, it is reopened with the restored
                    // answers and this screen closes. Otherwise the attempt ended without a result
                    // page, so submitResult runs now.
                    if (isResultPage) {
                        ActivityNavigator.startListenSpeakResult(AppResources.StringRes.listen_speak, hostActivity, downloadInfo, module, checkedIndices, resourcePosition,
                                workId, classId, timeSpent, serviceId, answers, listenspeakExam, 23, workContents, action);
                        finish();
                    } else {
                        submitResult();
                    }
                } else {
                    // isContinue makes showQuestionPage play the slide-down resume tip, once,
                    // before the saved item starts.
                    isContinue = true;
                    Log.e("newlistenspeak", "success: " + isContinue);
                    bigIndex = currentQuestionNo;
                    loadExam(false);
                }
            }

            @Override
            public void failed(int flag, Object result) {
                failed(null);
            }

            @Override
            public void failed(Object result) {
                // Without cached answers, only action 1 consults the redo-page flag; for every
                // other action the attempt counts as unfinished.
                boolean isComplete = action == 1 ? CWSys.getSharedBoolean(ListenSpeakUtil.buildRedoPageKey(downloadInfo, module, resourcePosition,
                        workId, workUuid), false) : false;
                if (isComplete) {
                    // 已经答完, 如果查看完结果,finish,否则,重新提交
                    boolean isResultPage = CWSys.getSharedBoolean(ListenSpeakUtil.buildResultPageKey(downloadInfo, module, resourcePosition,
                            workId, workUuid), false);
                    if (isResultPage) {
                        ActivityNavigator.startListenSpeakResult(AppResources.StringRes.listen_speak, hostActivity, downloadInfo, module,
                                checkedIndices, resourcePosition, workId, classId, timeSpent, serviceId,
                                answers, listenspeakExam,
                                23, workContents, action);
                        finish();
                    } else {
                        submitResult();
                    }
                } else {
                    // Unfinished attempt: restart at item 0, or at mistakeIndex for action 3.
                    if (action == 3) {
                        bigIndex = mistakeIndex;
                    } else {
                        bigIndex = 0;
                    }
                    // The answer directory for the stored UUID is deleted before reloading, so
                    // files from the attempt whose answers could not be read are not kept beside
                    // the new ones.
                    String tempDir = EpaperPathUtils.getAnswerDirEnsured(CWSys.getSharedString(ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module,
                            resourcePosition, workId)));
                    FileUtils.delete(tempDir);
                    onPrepareFinish();
                    loadExam(false);
                }
            }
        });
    }

    /**
     * Runs only after a resume (isContinue) and for any action but 3. It clears isContinue so the
     * tip is not shown again, and posts hideTipWhat to slide the tip away after 3000 ms.
     */
    private void showSlideDownTip() {
        if (action != 3 && isContinue) {
            Animation anim = AnimationUtils.loadAnimation(NewListenSpeakActivity.this,
                    AppResources.AnimRes.slide_down2);
            slideTipView.startAnimation(anim);
            slideTipView.setVisibility(View.VISIBLE);
            messageHandler.sendEmptyMessageDelayed(hideTipWhat, 3000);
            isContinue = false;
        }
    }

    /**
     * Fresh start: index 0, base-class preparation, then loadExam(false) through listenPhoneState.
     */
    private void resetAndLoad() {
        bigIndex = 0;
        onPrepareFinish();
        listenPhoneState();
    }

    @Override
    protected void onBigStemReady() {
        onBigStemPlayOver();
    }

    /**
     * Stores the answer for the current question, then advances. Items whose template infoRetail
     * is 2 load the child at the current subIndex and childIndex; any other item goes through
     * pauseForSwitch. The value is re-read from resourceDetails, and nothing advances once
     * bigIndex is past the last item. Any exception is printed.
     */
    private void saveAnswerAndNext(int infoRetail) {
        // 保存答案
        try {
            bottomView.reset();

            // buildCurrentAnswer must run before any index moves, because it reads the question at
            // bigIndex, subIndex and childIndex and the latest currentAudioPath.
            recordAnswer(buildCurrentAnswer());
            if (bigIndex < resourceDetails.size()) {
                if (resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail() == 2) {

                    loadChildQuestion(resourceDetails.get(bigIndex).getQuestions().get(subIndex).getChildren().get(childIndex), true, resourceDetails);
                } else {
                    pauseForSwitch(resourceDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The one listener for prompt, stem and end audio. Its stop callback moves the exam on
     * according to state, so state has to be set before each play call that should lead somewhere.
     */
    private OnPlayListener playListener = new OnPlayListener() {

        @Override
        public void onReadPlayer(long pos, Object obj) {

        }

        @Override
        public void stop(Object obj) {
            int infoRetail = -1;
            try {
                if (isFinishing()) {
                    return;
                }
                bottomView.setPlayBtnState(false);
                // Same one-shot flag as in messageHandler: a stop that follows onDestroy or
                // finishExam is swallowed once and clears the flag.
                if (isStopped) {
                    isStopped = false;
                    return;
                }

                if (bigIndex < resourceDetails.size()) {
                    infoRetail = resourceDetails.get(bigIndex).getTemplateSettings()
                            .getInfoRetail();
                }
                CWLog.d("newlistenspeak", "播放结束，status=" + state + "----infoRetail" + infoRetail);
                bottomView.setNextTipsVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The switch runs even if the block above threw; infoRetail is then -1.
            switch (state) {
                // The start-exam prompt finished: start the elapsed-time clock and load the
                // current item group.
                case START:
                    startElapsedTimer();
                    if (bigIndex < resourceDetails.size()) {
                        startGroupLoad(resourceDetails);
                    }
                    break;
                case BIG_QUESTION_STEM:
                    // Marks the play tip as seen for this user, then continues exactly as
                    // onBigStemReady does.
                    CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_PLAY" + getUserInfoBase().getUserId(), true);
                    onBigStemPlayOver();
                    break;
                case SMALL_QUESTION_STEM:
                case CHILD_QUESTION_STEM: {
                    try {
                        bottomView.reset();
                        // repeatTimes counts the plays still owed. Example: at 2 the stem has
                        // played once, the count drops to 1, and message 101 replays it after 3000
                        // ms. The next stop drops it to 0 and moves on.
                        repeatTimes = repeatTimes - 1;
                        if (repeatTimes > 0) {
                            isPlayAgain = true;
                            showPlayTip = false;
                            Message msg_ = new Message();
                            msg_.what = 101;
                            msg_.obj = obj;
                            messageHandler.sendMessageDelayed(msg_, 3000);
                        } else {
                            isPlayAgain = false;
                            // 循环结束
                            elapsedCountdown = repeatTimes = 0;
                            // The counters are cleared and any queued 101 is removed, so a pending
                            // replay cannot restart the stem after the flow has moved on.
                            removeTimerMessage(101, messageHandler);
                            // 是否分发到options
                            boolean isInfoRetail = false;
                            // The rule's infoRetail is read here; it is a different value from the
                            // template-level infoRetail held in the local used further down.
                            if (bigIndex < resourceDetails.size()) {
                                isInfoRetail = resourceDetails.get(bigIndex)
                                        .getTemplateSettings()
                                        .getListeningAndSpeakingRule()
                                        .getInfoRetail() != 0;
                            }

                            // After a small-question stem, the ready countdown starts with its
                            // tip. questionType 5 uses the rule's root ready time, and every other
                            // type uses the normal ready time.
                            if (state == ListenSpeakUtil.State.SMALL_QUESTION_STEM) {
                                // 小题播放模式--播放完小题结束，语音指令"准备倒计时"
                                if (bigIndex < resourceDetails.size()) {
                                    QuestionRule rule = resourceDetails.get(
                                            bigIndex).getTemplateSettings().getListeningAndSpeakingRule();
                                    startReadyCountdown(
                                            questionType == 5 ? rule.getRootReadyTime() : rule.getReadyTime(), true);
                                }
                            } else if (isInfoRetail) {
                                // 小题库模式
                                if (bigIndex < resourceDetails.size()) {
                                    List<Questions> mChild = resourceDetails.get(
                                            bigIndex).getQuestions().get(subIndex)
                                            .getChildren();
                                    // A non-zero rule-level infoRetail continues with the child at
                                    // the current childIndex instead of a ready countdown.
                                    startSmallQuestionByType(mChild.get(childIndex), resourceDetails);
                                }
                            } else {
                                // Otherwise, a template infoRetail of 2 pauses and switches item,
                                // and any other value continues through startQuestionFlow.
                                if (infoRetail == 2) {
                                    pauseForSwitch(resourceDetails);
                                } else {
                                    startQuestionFlow(resourceDetails);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case ANSWER:
                    // 录音前进行倒计时
                    try {
                        Log.d("newlistenspeak", "#########允许开始答题########");
                        if (bigIndex < resourceDetails.size()) {
                            // The rule's answer time becomes both the countdown and the progress
                            // bar's maximum.
                            countdown = resourceDetails.get(bigIndex).getTemplateSettings().getListeningAndSpeakingRule().getAnswerTime();
                            bottomView.setMaxProgress(countdown);
                        }
                        List<String> image = null;
                        if (bigIndex < resourceDetails.size()) {
                            infoRetail = resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail();
                            // Only infoRetail 3 items with a child at the current indices can
                            // supply images. Each list and index is checked before get, so a
                            // missing child leaves image null.
                            if (infoRetail == 3
                                    && resourceDetails.get(bigIndex).getQuestions() != null
                                    && subIndex < resourceDetails.get(bigIndex).getQuestions().size()
                                    && resourceDetails.get(bigIndex).getQuestions().get(subIndex).getChildren() != null
                                    && childIndex < resourceDetails.get(bigIndex).getQuestions().get(subIndex).getChildren().size()) {
                                image = ListenSpeakUtil.getImageUrls(resourceDetails.get(bigIndex).getQuestions().get(subIndex).getChildren().get(childIndex).getTrunk());
                            }
                        }
                        // Question types 1 and 3 are answered by choosing options, so only the
                        // countdown runs and nothing is recorded. Type 3 also hides the state bar
                        // and prepares the option views.
                        if (questionType == 1
                                || questionType == 3) {
                            if (questionType == 3) {
                                Log.d("RemoveAllViews", "########ls_bottom_view.setStateBarVisibility(View.GONE)#########");
                                bottomView.setStateBarVisibility(View.GONE);
                                questionLayout.prepareOptions();
                            }
                            startCountdownTick();
                        } else if (infoRetail == 3
                                && image != null && image.size() > 0) {
                            // An infoRetail 3 child with an image is answered in the video
                            // explanation screen, which is given a new mp3 path under this
                            // attempt's media directory. Its 1006 result plays the end-audio
                            // prompt.
                            currentAudioPath = EpaperPathUtils.getAnswerMediaDir(workUuid)
                                    + File.separator + System.currentTimeMillis() + ".mp3";
                            VideoExplanationLauncher.start(AppResources.StringRes.go_back, NewListenSpeakActivity.this,
                                    1006, image.get(0), 1, currentAudioPath, examTitle, questionLayout.getBigStem());
                        } else {
                            // Every other type records from zero elapsed time; startRecording
                            // passes messageHandler to the recorder.
                            CWLog.d("newlistenspeak", "题目类型：" + questionType);
                            elapsedCountdown = 0;
                            startRecording();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case END_AUDIO:
                    // The end prompt finished. Option types only pause and switch, because their
                    // choice was stored by saveSelectedOption in onStateChanged. Recorded types
                    // save the answer first through saveAnswerAndNext.
                    try {
                        if (questionType == 1
                                || questionType == 3) {
                            pauseForSwitch(resourceDetails);
                        } else {
                            saveAnswerAndNext(infoRetail);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case END:
                    CWLog.d("newlistenspeak", "END-提交答案");
                    // Setting bigIndex to the item count marks the whole exam as passed before the
                    // answers are saved and submitted.
                    bigIndex = listenspeakExam.getItems().size();
                    saveAnswers(bigIndex, timeSpent);
                    finishExam();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlaying(long duration, long cur) {
            if (isFinishing()) return;

            boolean showIndicator = false;
            switch (state) {
                case BIG_QUESTION_STEM:
                    // Remaining whole seconds: with duration 12500 and cur 3000, the cast gives
                    // 9500 and integer division by 1000 gives 9.
                    int time = (int) (duration - cur) / 1000;
                    Spannable msg = null;
                    msg = new SpannableString(getString(
                            AppResources.StringRes.tip_timer2,
                            getString(isPlayAgain ? AppResources.StringRes.tip_play_again : AppResources.StringRes.tip_play),
                            time + ""));
                    // Colours everything after the first 余 in the formatted tip. If the text has
                    // none, indexOf gives -1, the span starts at 0, and the whole tip is coloured.
                    msg.setSpan(new ForegroundColorSpan(NewListenSpeakActivity.this
                                    .getResources().getColor(
                                            AppResources.ColorRes.color_light_green)), msg
                                    .toString().indexOf("余") + 1, msg.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bottomView.showTip(msg, elapsedCountdown, true, 3, state, false);

                    // 声效界面
                    if (questionLayout.getOptionsLayout().getVisibility() == View.VISIBLE) {
                        // Option views from the previous question are cleared while the big stem
                        // plays, if the options layout is visible.
                        Log.d("RemoveAllViews", "#####question_layout.optionsLayoutRemoveAllViews()############");
                        questionLayout.removeOptionViews();
                    }
                    break;
                case SMALL_QUESTION_STEM:
                case CHILD_QUESTION_STEM:
                    // Progress is in milliseconds: elapsedCountdown follows the play position, and
                    // the bar's maximum is the clip's duration.
                    elapsedCountdown = (int) cur;
                    bottomView.setMaxProgress((int) duration);
                    // showPlayTip is false only between a stem's end and its delayed replay;
                    // message 101 sets it back.
                    if (showPlayTip) {
                        time = (int) (duration - cur) / 1000;
                        msg = new SpannableString(getString(
                                AppResources.StringRes.tip_timer2,
                                getString(isPlayAgain ? AppResources.StringRes.tip_play_again : AppResources.StringRes.tip_play),
                                time + ""));

                        msg.setSpan(new ForegroundColorSpan(NewListenSpeakActivity.this.getResources().getColor(AppResources.ColorRes.color_light_green)),
                                        msg.toString().indexOf("余") + 1,
                                        msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        bottomView.showTip(msg, elapsedCountdown, false, -1, state, showIndicator);
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onPlayStart(Object obj) {

        }

        @Override
        public void onBuffer(Object obj, long cur, long buffer) {

        }

        @Override
        public void onError(int errCode, Object obj) {
            // A failed clip is reported and then treated as finished by calling stop, so the state
            // machine still advances instead of waiting for an end that never comes.
            if (!isFinishing()) {
                ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.play_audio_fail);
                CWLog.d("newlistenspeak", "playListener onError errcode:" + errCode
                        + ",object:" + obj);
                playListener.stop(obj);
            }
        }
    };

    private View.OnClickListener answerCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == AppResources.IdRes.tv_answer_card) {
                // The handler is passed along with the items so the answer card can reach the same
                // message queue.
                showAnswerCard(resourceDetails, messageHandler);
            }
        }
    };

    /**
     * Runs when a timed phase ends, with pre being the state that is left. It clears both
     * countdowns and the bottom bar, then picks the next phase from pre. Nothing happens once
     * bigIndex is past the last item, and any exception is printed.
     */
    @Override
    protected void onStateChanged(ListenSpeakUtil.State pre) {
        try {
            countdown = 0;
            elapsedCountdown = 0;
            bottomView.reset();
            if (bigIndex < resourceDetails.size()) {
                List<Questions> mQuestions = resourceDetails.get(bigIndex)
                        .getQuestions();
                bottomView.setNextTipsVisibility(View.INVISIBLE);
                switch (pre) {
                    case READY_CHILD_QUESTION:
                        // 子题准备模式--准备完子题提示
                        Log.e("bottomview", "############子题准备倒计时结束############mReadyTime###" + readyTime);
                        // The per-user prepare tip counts as seen only when a ready time greater
                        // than zero was shown.
                        if (readyTime > 0) {
                            CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_PREPARE" + getUserInfoBase().getUserId(), true);
                        }
                        // The child's ready time is over, so the answer phase starts.
                        confirmExit();
                        break;
                    case LOOK_CHILD_QUESTION:

                        if (lookTime > 0) {
                            CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_READ" + getUserInfoBase().getUserId(), true);
                        }
                        // 子题查看模式--阅读结束语切换到
                        if (bigIndex < resourceDetails.size()) {

                            // A non-zero rule-level infoRetail, or a template infoRetail of 2,
                            // starts the ready countdown; the value 2 also clears playChildStem.
                            // Any other value loads the child question at the current indices with
                            // its stem.
                            boolean isInfoRetail = resourceDetails.get(bigIndex)
                                    .getTemplateSettings()
                                    .getListeningAndSpeakingRule()
                                    .getInfoRetail() != 0;
                            int infoRetail = resourceDetails.get(bigIndex)
                                    .getTemplateSettings().getInfoRetail();

                            CWLog.d("newlistenspeak", "-----------lqi-----isInfoRetail: -->" + isInfoRetail + "--------------infoRetail: ------>"
                                    + infoRetail);

                            // 是否分发到options
                            if (isInfoRetail) {
                                if (bigIndex < resourceDetails.size()) {
                                    startReadyCountdown(
                                            resourceDetails.get(bigIndex).getTemplateSettings()
                                                    .getListeningAndSpeakingRule()
                                                    .getReadyTime(),
                                            false);
                                }
                            } else {
                                if (infoRetail == 2) {
                                    if (bigIndex < resourceDetails.size()) {
                                        startReadyCountdown(
                                                resourceDetails.get(bigIndex)
                                                        .getTemplateSettings()
                                                        .getListeningAndSpeakingRule()
                                                        .getReadyTime(),
                                                false);
                                        playChildStem = false;
                                    }
                                } else {
                                    if (bigIndex < resourceDetails.size()) {
                                        List<Questions> mChild = resourceDetails
                                                .get(bigIndex)
                                                .getQuestions()
                                                .get(subIndex)
                                                .getChildren();
                                        loadChildQuestion(
                                                mChild.get(childIndex),
                                                true,
                                                resourceDetails
                                        );
                                    }
                                }
                            }
                        }
                        break;
                    case READY_SMALL_QUESTION: {
                        Log.d("bottomview", "############小题准备倒计时结束 ############mReadyTime##" + readyTime);
                        if (readyTime > 0) {
                            CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_PREPARE" + getUserInfoBase().getUserId(), true);
                        }

                        // With no small questions the item is skipped. If the current small
                        // question has no children, the answer phase starts directly.
                        if (mQuestions == null || mQuestions.isEmpty()) {
                            pauseForSwitch(resourceDetails);
                            return;
                        }

                        List<Questions> mChild = mQuestions.get(subIndex)
                                .getChildren();
                        if (mChild == null || mChild.isEmpty()) {
                            confirmExit();
                            return;
                        }

                        // Children always start from index 0 once the small-question ready time
                        // ends.
                        childIndex = 0;
                        Questions m = mChild.get(childIndex);

                        // 是否分发到options
                        boolean isInfoRetail = false;
                        if (bigIndex < resourceDetails.size()) {
                            isInfoRetail = resourceDetails.get(bigIndex)
                                    .getTemplateSettings()
                                    .getListeningAndSpeakingRule()
                                    .getInfoRetail() != 0;
                        }

                        if (isInfoRetail) {
                            if (bigIndex < resourceDetails.size()) {
                                QuestionRule rule = resourceDetails.get(bigIndex).getTemplateSettings().getListeningAndSpeakingRule();
                                int audioViews = rule.getAudioViews();
                                int ruleLookTime = rule.getLookTime();
                                int ruleReadyTime = rule.getReadyTime();

                                // State is set to CHILD_QUESTION_STEM before the child's trunk is
                                // handed to handleAttachments with the rule's audio views, look
                                // time and ready time.
                                state = ListenSpeakUtil.State.CHILD_QUESTION_STEM;

                                handleAttachments(m.getTrunk(), audioViews, ruleLookTime, ruleReadyTime, true, false);

                            }
                        } else {
                            if (bigIndex < resourceDetails.size()) {
                                startSmallQuestionByType(m, resourceDetails);
                            }
                        }
                        break;
                    }

                    case ANSWER:

                        CWLog.i("newlistenspeak", "答题/录音结束自动切换到下一题");

                        // Option types store the chosen option, lock the options and play the
                        // end-answer prompt in END_AUDIO state. With skipEndAudio set, the prompt
                        // is skipped and pauseForSwitch runs at once.
                        if (questionType == 1 || questionType == 3) {
                            CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_ANSWER" + getUserInfoBase().getUserId(), true);
                            bottomView.setStateBarVisibility(View.VISIBLE);
                            if (skipEndAudio) {
                                skipEndAudio = false;
                                pauseForSwitch(resourceDetails);
                            } else {
                                state = ListenSpeakUtil.State.END_AUDIO;
                                questionLayout.saveSelectedOption();
                                questionLayout.setOptionsEnabled(false); // 设置选项不可用
                                bottomView.showProgress(false, -1);
                                AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.endAnswerId, this, null);
                            }
                        } else {
                            // Recording types mark the record tip seen, hide the volume bar and
                            // stop the recorder. isStopped is cleared first, so messageHandler
                            // does not drop the message that follows the stop.
                            CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_RECORD" + getUserInfoBase().getUserId(), true);
                            // 录音结束后提交作业
                            bottomView.setRecordVisibility(View.GONE);
                            if (recorder != null) {
                                isStopped = false;
                                recorder.stop();
                            }
                        }
                        break;
                    case LOOK_SMALL_QUESTION:
                        if (lookTime > 0) {
                            CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_READ" + getUserInfoBase().getUserId(), true);
                        }
                        // 小题查看模式--阅读结束自动语音指令"播放指令"
                        if (mQuestions == null || mQuestions.isEmpty()) {
                            CWLog.i("newlistenspeak", "没有小题自动切换到下一题");
                            pauseForSwitch(resourceDetails);
                            return;
                        }

                        // The small question's look time is over. An infoRetail 2 item with an
                        // image opens the video explanation screen, whose 1008 result loads the
                        // small question; otherwise the small question loads now.
                        Questions m = mQuestions.get(subIndex);

                        if (bigIndex < resourceDetails.size()) {
                            int infoRetail = resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail();
                            Questions questions = resourceDetails.get(bigIndex).getQuestions().get(subIndex);
                            CWLog.d("newlistenspeak", "------小题阅读结束-------infoRetail-------" + infoRetail);
                            List<String> image = ListenSpeakUtil.getImageUrls(questions.getTrunk());
                            if (infoRetail == 2
                                    && image != null && image.size() > 0) {

                                VideoExplanationLauncher.start(AppResources.StringRes.go_back, NewListenSpeakActivity.this,
                                        1008, image.get(0), 0, null, examTitle, questionLayout.getBigStem());
                            } else {
                                loadSmallQuestion(resourceDetails, m, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters the answer phase: options are enabled, then the start-answer prompt plays for option
     * types (1 and 3) and the start-record prompt for the others. When that prompt ends,
     * playListener.stop in the ANSWER state starts the countdown or the recording. A
     * NullPointerException here is ignored.
     */
    protected void confirmExit() {
        try {
            state = ListenSpeakUtil.State.ANSWER;
            questionLayout.setOptionsEnabled(true);
            logState();
            // 播放"录音提示"
            // 播放"答题提示"
            int eid;
            if (questionType == 1
                    || questionType == 3) {
                eid = ListenSpeakUtil.ExamStatusIds.startAnswerId;
            } else {
                eid = ListenSpeakUtil.ExamStatusIds.startAudioId;
            }
            AudioPlayer.getInstance().play(eid,
                    NewListenSpeakActivity.this, null);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Follows every big stem. Repeats are cleared, option types get the option layout of the
     * current small question, and the stem highlight goes off. An infoRetail 3 item whose small
     * question has an image opens the video explanation screen (1005), unless skipBigStemPlay or
     * isStopped is set. Otherwise the flag is cleared and the small question starts.
     */
    private void onBigStemPlayOver() {
        Log.e("newlistenspeak", "onBigStemPlayOver: ");
        repeatTimes = 0;
        if (questionType == 1 || questionType == 3) {
            if (bigIndex >= resourceDetails.size()) {
                return;
            }
            Questions mQuestion = resourceDetails.get(bigIndex).getQuestions().get(subIndex);
            Log.d("newlistenspeak", "######  BIG_QUESTION_STEM loadOptionLayout ######" + state);
            questionLayout.loadOptionLayout(mQuestion.getOptions(), questionType);
        }
        questionLayout.setBigStemHighLight(false);
        if (bigIndex < resourceDetails.size()) {
            int infoRetail = resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail();
            Questions mQuestions = null;
            List<String> images = null;
            if (resourceDetails.get(bigIndex).getQuestions() != null && subIndex < resourceDetails.get(bigIndex).getQuestions().size()) {
                mQuestions = resourceDetails.get(bigIndex).getQuestions().get(subIndex);
                images = ListenSpeakUtil.getImageUrls(mQuestions.getTrunk());
            }
            if (infoRetail == 3
                    && images != null && images.size() > 0
                    && !skipBigStemPlay
                    && !isStopped) {

                VideoExplanationLauncher.start(AppResources.StringRes.go_back, NewListenSpeakActivity.this,
                        1005, images.get(0), 0, null, examTitle, questionLayout.getBigStem());
            } else {
                // switchToQuestion sets skipBigStemPlay, so after a switch the image screen is
                // bypassed once, and the flag resets here.
                skipBigStemPlay = false;
                startSmallQuestion(resourceDetails, mQuestions);
            }
        }
    }


    @Override
    public void onDestroy() {
        // Both one-shot flags are set, so the next handler message and the next player stop are
        // dropped. Queued timers, the shared player and the Timer are then stopped, and this
        // screen's context entry is removed.
        super.onDestroy();
        isHandlerStopped = true;
        isStopped = true;
        stopAllTimers(messageHandler);
        AudioPlayer.getInstance().stop();
        AudioPlayer.getInstance().release();
        if (timer != null)
            timer.cancel();
        ContextInitializer.getInstance().remove("newlistenspeak");
    }

    /**
     * Only starts loadExam(false), so the question page opens rather than the result page.
     */
    public void listenPhoneState() {
        loadExam(false);
    }

    /**
     * Reads the exam JSON while a progress bar is shown, and ends in onExamLoaded or in closing
     * the screen. Type 1 downloads use the module JSON path built from book, chapter, module and
     * version ids. Other types use the resource file of the module entry at resourcePosition.
     */
    public void loadExam(final boolean showAfterLoad) {
        showMiddleProgressBar(getTitleText());
        String answerFilePath;
        if (downloadInfo.getType() == 1) {
            answerFilePath = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(),
                    downloadInfo.getChapterId(), downloadInfo.getModuleId(), downloadInfo.getVersionId());
        } else {
            answerFilePath = EpaperPathUtils.getStoragePath(((ModuleContent) module.getResourceList().get(
                    resourcePosition)).getResourceFile());
        }
        AnswerManager.getInstance().readFileAsJson(answerFilePath,
                ListenspeakExam.class, new ServerErrorHandler(hostActivity) {

                    @Override
                    public void success(Object result) {
                        super.success(result);

                        listenspeakExam = (ListenspeakExam) result;

                        // checkedIndices lists item positions separated by commas. Example: "0,2"
                        // keeps items 0 and 2 in that order and drops the rest, so every later
                        // index refers to the filtered list.
                        if (!TextUtils.isEmpty(checkedIndices)) {
                            String[] checkedIds = checkedIndices.split(",");
                            List<ResourceDetail> mills = new ArrayList<ResourceDetail>();
                            for (String string : checkedIds) {
                                mills.add(listenspeakExam.getItems().get(Integer.parseInt(string)));
                            }
                            listenspeakExam.setItems(mills);
                        }

                        // Action 1 also restores per-item done flags. Missing or empty flags are
                        // rebuilt as all false before the page opens.
                        if (action == 1) {
                            SharedPrefCache
                                    .getInstance()
                                    .loadSerializable(
                                            ListenSpeakUtil
                                                    .buildDoRecordKey(downloadInfo, module,
                                                            resourcePosition, workUuid),
                                            new RequestCallback() {

                                                @Override
                                                public void success(
                                                        Object result) {
                                                    doneFlags = (ArrayList<Boolean>) result;
                                                    if (doneFlags == null
                                                            || doneFlags.isEmpty()) {
                                                        initRedoFlags();
                                                    }
                                                    hideMiddleProgressBar();
                                                    onExamLoaded(showAfterLoad);
                                                }

                                                @Override
                                                public void failed(
                                                        Object result) {
                                                    initRedoFlags();
                                                    hideMiddleProgressBar();
                                                    onExamLoaded(showAfterLoad);
                                                }

                                                @Override
                                                public void failed(int flag,
                                                                   Object result) {
                                                    failed(null);

                                                }
                                            });
                        } else {
                            hideMiddleProgressBar();
                            onExamLoaded(showAfterLoad);
                        }
                    }

                    @Override
                    public void failed(int flag, Object result) {
                        super.failed(flag, result);
                        // Both failure forms end in the method below: the error is logged, the
                        // screen is finished, and result is cast to Integer for the error toast.
                        failed(result);
                    }

                    @Override
                    public void failed(Object result) {
                        ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 6,获取资源失败", "听说模考追踪中途finish", true);
                        NewListenSpeakActivity.this.finish();
                        showToastError((Integer) result);
                        hideMiddleProgressBar();
                    }
                }

        );
    }

    public void onExamLoaded(boolean showAfterLoad) {
        // showAfterLoad jumps to the result page with the current answers and closes this screen,
        // except for action 3, which always shows the questions.
        if (showAfterLoad && action != 3) {
            ActivityNavigator.startListenSpeakResult(AppResources.StringRes.listen_speak, hostActivity,
                    downloadInfo, module, checkedIndices, resourcePosition, workId, classId, timeSpent,
                    serviceId, answers, listenspeakExam,
                    23, workContents,
                    action);
            ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 5", "听说模考追踪中途finish", true);
            finish();
        } else {
            showQuestionPage();
        }
    }

    /**
     * Builds the question page and starts the current item. Items shown in the conversation screen
     * (part view 1 or infoRetail 11) start there with request 10001. Other items begin with the
     * start-exam prompt, whose end reaches the START case of playListener.stop. One-time tip
     * dialogs may come first.
     */
    private void showQuestionPage() {
        setTitleText(examTitle);

        if (listenspeakExam == null)
            return;

        // 未提交时,可切换,重做时,显示完成状态
        if (action == 1) {
            // Action 1 gets a picker button. Picking a different item switches to it, picking the
            // current one does nothing, and the commit choice finishes the exam and submits.
            setRightBtnBG(AppResources.DrawableRes.nav_switch_question);
            setRightBtnListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View view) {
                    QuestionPickerDialog dialog = new QuestionPickerDialog(NewListenSpeakActivity.this, doneFlags);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    WindowManager.LayoutParams params = dialog.getWindow()
                            .getAttributes();
                    params.width = ScreenUtils.getScreenWidth(getApplicationContext());
                    dialog.getWindow().setAttributes(params);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    dialog.setOnQuestionPickListener(new QuestionPickerDialog.OnQuestionPickListener() {

                        @Override
                        public void onQuestionPicked(int position, boolean commit) {
                            if (!commit) {
                                if (position != bigIndex) {
                                    switchToQuestion(position);
                                }
                            } else {
                                finishExam();
                            }
                        }
                    });

                    dialog.show();
                }

            });
        }

        // resourceDetails is taken from the exam after filtering. An empty list stops here, with
        // only the title and picker set up.
        resourceDetails = listenspeakExam.getItems();

        if (resourceDetails == null || resourceDetails.isEmpty()) {
            return;
        }

        int total = resourceDetails.size();
        progressPoint.setPoint(total);
        progressPoint.initPoints();
        progressPoint.invalidate();
        // The bottom hint starts at 1 of the item total.
        bottomNo.setHint(getString(AppResources.StringRes.show_bottom_no, 1, total));
        questionLayout.setShowTotalTime(DateFormat.showTime(timeSpent));
        if (bigIndex < resourceDetails.size()) {
            ResourceDetail resourceDetail = resourceDetails.get(bigIndex);
            if (resourceDetail == null) {
                return;
            }
            final ModuleSet moduleSet = resourceDetail.getTemplateSettings();
            if (moduleSet == null) return;
            // Two per-user flags make the select tip and the settings tip appear once each. Both
            // are read before either is written, so this visit uses the stored values.
            final boolean isTip = CWSys.getSharedBoolean("SHARE_KEY_IS_SHOW_LSW_TIP_SELECT" + getUserInfoBase().getUserId(), false);
            final boolean isFirst = CWSys.getSharedBoolean("SHARE_KEY_IS_SHOW_LSW_TIP" + getUserInfoBase().getUserId(), false);
            // Items for the conversation screen skip the inline layout. Other items get the resume
            // tip and their part loaded, and a positive returned type replaces questionType.
            if (moduleSet.getIsPartView() != 1 && moduleSet.getInfoRetail() != 11) {
                showSlideDownTip();
                if (bigIndex >= resourceDetails.size()) {
                    return;
                }
                // 题的类型，从分屏的情况判断
                int type = questionLayout.loadPart(resourceDetails, bigIndex, subIndex, bottomView.getSeekBarView());
                if (type > 0)
                    questionType = type;
            }

            // Action 3 gathers the stored mistake answers whose versionId matches a child of any
            // question in this item, or the question itself when it has no children, to pass to
            // the conversation screen.
            if (action == 3) {
                ArrayList<LswAnswer> currentAnswers = new ArrayList<>();
                try {
                    if (mistakeIndex < resourceDetails.size()) {
                        List<Questions> qList = resourceDetails.get(mistakeIndex).getQuestions();
                        for (Questions questions : qList) {
                            List<Questions> childrenList = questions.getChildren();
                            if (childrenList != null && !childrenList.isEmpty() && childrenList.size() > 0) {
                                for (Questions children : childrenList) {
                                    for (LswAnswer lswAnswer : mistakeAnswers) {
                                        if (lswAnswer.getVersionId().equals(children
                                                .getVersionId())) {
                                            currentAnswers.add(lswAnswer);
                                        }
                                    }
                                }

                            } else {
                                for (LswAnswer lswAnswer : mistakeAnswers) {
                                    if (lswAnswer.getVersionId().equals(questions
                                            .getVersionId())) {
                                        currentAnswers.add(lswAnswer);
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (moduleSet.getIsPartView() == 1) {
                    ActivityNavigator.startConversation(1, AppResources.StringRes.go_back,
                            NewListenSpeakActivity.this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, false, currentAnswers, 10001);

                } else if (moduleSet.getInfoRetail() == 11) {
                    ActivityNavigator.startConversation(11, AppResources.StringRes.go_back, NewListenSpeakActivity.this, doneFlags,
                            action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, false, currentAnswers, 10001);

                } else {
                    // A mistake redo of an inline item skips the start-exam prompt, and starts the
                    // clock and the group at once.
                    startElapsedTimer();
                    startGroupLoad(resourceDetails);
                }

            } else if (action == 1 && !isTip) {

                // First action-1 visit: the select tip comes first. Its button then shows the
                // settings tip if that has not been seen, or starts the item.
                CWSys.setSharedBoolean("SHARE_KEY_IS_SHOW_LSW_TIP_SELECT" + getUserInfoBase().getUserId(), true);
                final KnowTipDialog dialog = new KnowTipDialog(this);
                dialog.setKnowClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (!isFirst) {
                            CWSys.setSharedBoolean("SHARE_KEY_IS_SHOW_LSW_TIP" + getUserInfoBase().getUserId(), true);
                            final SettingTipDialog settingTipDialog = new SettingTipDialog(NewListenSpeakActivity.this);
                            settingTipDialog.setStem(moduleSet.getContent());
                            settingTipDialog.setGoToSettingListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    settingTipDialog.dismiss();
                                    // Going to settings passes 1014, which onActivityResult
                                    // handles by re-reading autoPlay and starting the current
                                    // item.
                                    ActivityLauncher.startMain(hostActivity, AppResources.StringRes.go_back, 1014, 101);
                                }
                            });

                            settingTipDialog.setNotGoToSettingListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    settingTipDialog.dismiss();
                                    if (moduleSet.getIsPartView() == 1) {
                                        startElapsedTimer();
                                        ActivityNavigator.startConversation(1, AppResources.StringRes.go_back,
                                                NewListenSpeakActivity.this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                                    } else if (moduleSet.getInfoRetail() == 11) {
                                        startElapsedTimer();
                                        ActivityNavigator.startConversation(11, AppResources.StringRes.go_back, NewListenSpeakActivity.this, doneFlags,
                                                action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                                    } else {
                                        // Inline items begin with the start-exam prompt; its end
                                        // reaches the START case in playListener.stop.
                                        AudioPlayer.getInstance().play(
                                                ListenSpeakUtil.ExamStatusIds.startExamId,
                                                hostActivity, null);
                                    }
                                }
                            });

                            settingTipDialog.show();
                        } else {
                            if (moduleSet.getIsPartView() == 1) {
                                startElapsedTimer();
                                ActivityNavigator.startConversation(1, AppResources.StringRes.go_back, NewListenSpeakActivity.this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                            } else if (moduleSet.getInfoRetail() == 11) {
                                startElapsedTimer();
                                ActivityNavigator.startConversation(11, AppResources.StringRes.go_back,
                                        NewListenSpeakActivity.this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                            } else {
                                AudioPlayer.getInstance().play(
                                        ListenSpeakUtil.ExamStatusIds.startExamId,
                                        hostActivity, null);
                            }
                        }
                    }
                });

                dialog.show();
            } else if (!isFirst) {
                CWSys.setSharedBoolean("SHARE_KEY_IS_SHOW_LSW_TIP" + getUserInfoBase().getUserId(), true);
                final SettingTipDialog settingTipDialog = new SettingTipDialog(this);
                settingTipDialog.setStem(moduleSet.getContent());
                settingTipDialog.setGoToSettingListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        settingTipDialog.dismiss();
                        ActivityLauncher.startMain(hostActivity, AppResources.StringRes.go_back, 1014, 101);
                    }
                });

                settingTipDialog.setNotGoToSettingListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        settingTipDialog.dismiss();
                        if (moduleSet.getIsPartView() == 1) {
                            startElapsedTimer();
                            ActivityNavigator.startConversation(1, AppResources.StringRes.go_back,
                                    NewListenSpeakActivity.this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                        } else if (moduleSet.getInfoRetail() == 11) {
                            startElapsedTimer();
                            ActivityNavigator.startConversation(11, AppResources.StringRes.go_back, NewListenSpeakActivity.this, doneFlags,
                                    action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                        } else {
                            AudioPlayer.getInstance().play(
                                    ListenSpeakUtil.ExamStatusIds.startExamId,
                                    hostActivity, null);
                        }
                    }
                });

                settingTipDialog.show();
            } else {
                // Both tips already seen: the item starts directly.
                if (moduleSet.getIsPartView() == 1) {
                    startElapsedTimer();
                    ActivityNavigator.startConversation(1, AppResources.StringRes.go_back,
                            this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                } else if (moduleSet.getInfoRetail() == 11) {
                    startElapsedTimer();
                    ActivityNavigator.startConversation(11, AppResources.StringRes.go_back,
                            this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
                } else {
                    AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.startExamId, hostActivity, null);
                }
            }
        }
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Each recording gets a new file named by the current time in milliseconds.
        // buildCurrentAnswer later stores this path as the answer content.
        currentAudioPath = EpaperPathUtils.getAnswerMediaDir(workUuid)
                + File.separator + System.currentTimeMillis()
                + ".mp3";
        // The work UUID is stored before recording, so reopening the screen resumes this attempt
        // instead of starting a fresh one.
        CWSys.setSharedString(
                ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module,
                        resourcePosition, workId), workUuid);

        CWLog.d("newlistenspeak", "开始录音");

        // messageHandler is passed to the recorder, and its cases log and react to recording
        // events; the listener below only logs message types.
        recorder = new Mp3Recorder(currentAudioPath, 16000, messageHandler);
        recorder.setOnRecorderListener(new OnRecorderListener() {

            @Override
            public void onRecorderListener(int msgType) {
                CWLog.d("newlistenspeak", "######onRecorderListener msgType#########" + msgType);
            }
        });
        recorder.start();
    }

    /**
     * One false flag per loaded item, in item order. The list stays empty when no exam is loaded.
     */
    protected void initRedoFlags() {
        doneFlags = new ArrayList<Boolean>();
        if (listenspeakExam != null) {
            for (ResourceDetail resourceDetail : listenspeakExam.getItems()) {
                doneFlags.add(false);
            }
        }
    }

    /**
     * Stops the handler, timers and shared player like onDestroy but keeps the screen, then
     * submits. Both one-shot flags make the next handler message and the next player stop be
     * dropped.
     */
    private void finishExam() {
        bottomView.reset();
        isHandlerStopped = true;
        isStopped = true;
        stopAllTimers(messageHandler);
        AudioPlayer.getInstance().stop();
        AudioPlayer.getInstance().release();
        submitResult();
    }

    /**
     * Continues the flow when a launched screen returns. The codes handled here include 23 and
     * 1014 and the 1005, 1006, 1008 and 10001 passed when this class starts the video explanation
     * and conversation screens. Most branches need RESULT_OK, and a cancelled 10001 closes this
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The result page confirmed: OK is passed up and this screen closes.
            if (requestCode == 23) {
                setResult(RESULT_OK);
                ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 7", "听说模考追踪中途finish", true);
                finish();
            } else if (requestCode == 1) {
                // A returned position switches item unless it is the current one. No data means
                // the exam is finished and submitted.
                if (data != null) {
                    int position = data.getIntExtra("INTENT_FLAG_ID", 0);
                    if (position == bigIndex) {
                    } else {
                        switchToQuestion(position);
                    }
                } else {
                    finishExam();
                }
            } else if (requestCode == 1005) {

                if (data != null) {
                    int status = data.getIntExtra("INTENT_FLAG_HONE_STATUS", -1);
                    // Status 1 or 101 finishes this screen, but the code below still runs and may
                    // start the small question.
                    if (status == 1 || status == 101) {
                        ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 8", "听说模考追踪中途finish", true);
                        finish();
                    }
                }

                // After the big-stem image screen, infoRetail 3 items go on to their small
                // question, as onBigStemPlayOver does without the image.
                if (bigIndex >= resourceDetails.size()) {
                    return;
                }

                int infoRetail = resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail();
                Questions questions = resourceDetails.get(bigIndex).getQuestions().get(subIndex);

                if (infoRetail == 3) {
                    startSmallQuestion(resourceDetails, questions);
                }
            } else if (requestCode == 1006) {
                if (data != null) {
                    int status = data.getIntExtra("INTENT_FLAG_HONE_STATUS", -1);
                    if (status == 1 || status == 101) {
                        finish();
                    }
                }
                // After an answer in the video screen, the UUID is stored and the end-audio prompt
                // plays in END_AUDIO state. Saving and advancing then follow the same path as for
                // a recording.
                CWSys.setSharedString(
                        ListenSpeakUtil.buildWorkUuidKey(downloadInfo, module,
                                resourcePosition, workId), workUuid);
                state = ListenSpeakUtil.State.END_AUDIO;
                AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.endAudioId, this, null);
            } else if (requestCode == 1008) {
                if (bigIndex >= resourceDetails.size()) {
                    return;
                }

                int infoRetail = resourceDetails.get(bigIndex).getTemplateSettings().getInfoRetail();
                Questions questions = resourceDetails.get(bigIndex).getQuestions().get(subIndex);

                // After the small-question image screen, infoRetail 2 items load their small
                // question.
                if (infoRetail == 2) {
                    loadSmallQuestion(resourceDetails, questions, true);
                }
            } else if (requestCode == 10001 && data != null) {
                int status = data.getIntExtra("INTENT_FLAG_HONE_STATUS", -1);
                if (status == 1 || status == 101) {
                    ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 8", "听说模考追踪中途finish", true);
                    finish();
                }
                // The conversation screen returns its answers, the next position and which button
                // ended it. Returned answers replace stored ones through replaceAnswer and are
                // saved at once, before any navigation.
                AudioPlayer.getInstance().setOnPlayListener(playListener);
                List<LswAnswer> list = (List<LswAnswer>) data.getSerializableExtra("INTENT_FLAG_LISTEN_SPEAK_ANSWERS");
                int nextPosition = data.getIntExtra("INTENT_FLAG_LISTEN_SPEAK_NEXT_BIGINDEX", 0);
                boolean isBack = data.getBooleanExtra("INTENT_FLAG_FROM_BACK_BUTTON", false);
                boolean isCompleteExam = data.getBooleanExtra("INTENT_FLAG_FROM_COMPLETED_BUTTON", false);
                boolean isComplete = data.getBooleanExtra("INTENT_FLAG_FROM_COMPLETED_QUESTION", false);
                if (list != null && list.size() > 0) {
                    for (LswAnswer lswAnswer : list) {
                        replaceAnswer(lswAnswer);
                    }
                    saveAnswers(bigIndex, timeSpent);
                }
                // Back from the conversation screen closes this one too, after the answers above
                // were saved.
                if (isBack) {
                    finish();
                } else {
                    // 从错题重做过来的, 进行提交
                    if (action == 3) {
                        // Mistake redo posts the done flags, all answers and the time on the event
                        // bus, then closes.
                        ListenSpeakEvent listenSpeakEvent = new ListenSpeakEvent();
                        listenSpeakEvent.setDoRecordFlags(doneFlags);
                        listenSpeakEvent.setLswAnswerList(answers);
                        listenSpeakEvent.setWorkTime(timeSpent);
                        EventBusManager.getDefault().post(listenSpeakEvent);
                        finish();
                    } else {
                        // 从继续做题过来的, 下一题
                        if (action == 2) {
                            // Continue mode: go to the returned position, or finish when it is
                            // past the end. The index is saved before switching.
                            bigIndex = nextPosition;
                            switchCount++;
                            if (bigIndex >= resourceDetails.size()) {
                                finishAllItems();
                            } else {
                                //更新做题记录
                                saveCurrentIndex(true, bigIndex);
                                switchToQuestion(bigIndex);
                            }
                        } else {
                            // 从重做来的单题完成或大题完成.
                            // 如果传回完成题目的index, 记录完成状态
                            if (isComplete && doneFlags != null && doneFlags.size() > 0) {
                                // Redo mode: this item is marked done, answerListener is told, and
                                // the flags are cached under the do-record key.
                                doneFlags.set(bigIndex, true);
                                if (answerListener != null) {
                                    answerListener.onResultsReady(doneFlags);
                                }
                                SharedPrefCache
                                        .getInstance()
                                        .saveSerializable(
                                                ListenSpeakUtil.buildDoRecordKey(downloadInfo,
                                                        module, resourcePosition, workUuid),
                                                doneFlags);
                            }

                            if (isCompleteExam) {
                                finishAllItems();
                            } else {
                                bigIndex = nextPosition;
                                switchCount++;
                                if (bigIndex >= resourceDetails.size()) {
                                    finishAllItems();
                                } else {
                                    if (doneFlags != null && doneFlags.size() > 0) {
                                        // Skips items already done. Example: flags
                                        // [false,true,true,false] with next position 1 skip items
                                        // 1 and 2 and switch to 3. When every remaining flag is
                                        // true, the loop leaves bigIndex at the size and the exam
                                        // finishes.
                                        while (bigIndex < doneFlags.size()) {
                                            // 没完成的继续做,跳过完成的
                                            if (!doneFlags.get(bigIndex)) {
                                                saveCurrentIndex(true, bigIndex);
                                                switchToQuestion(bigIndex);
                                                break;
                                            }
                                            switchCount++;
                                            bigIndex++;
                                        }
                                        if (bigIndex >= doneFlags.size()) {
                                            finishAllItems();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            // Cancelling the conversation screen closes this one as well.
            if (resultCode == RESULT_CANCELED && requestCode == 10001) {
                finish();
            }
        }

        // Runs for any result code. After settings, the autoPlay preference is re-read and the
        // current item starts as in showQuestionPage.
        if (requestCode == 1014) {
            autoPlay = CWSys.getSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + getUserInfoBase().getUserId(), true);
            ModuleSet moduleSet = resourceDetails.get(bigIndex).getTemplateSettings();
            if (moduleSet.getIsPartView() == 1) {
                ActivityNavigator.startConversation(1, AppResources.StringRes.go_back,
                        this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
            } else if (moduleSet.getInfoRetail() == 11) {
                ActivityNavigator.startConversation(11, AppResources.StringRes.go_back,
                        NewListenSpeakActivity.this, doneFlags, action, bigIndex, resourceDetails, isContinue, examTitle, workUuid, true, null, 10001);
            } else {
                AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.startExamId, NewListenSpeakActivity.this, null);
            }
        }

    }

    /**
     * Returns the child at childIndex when the small question has children, or else the small
     * question itself. Returns null when bigIndex is past the end or the item has no questions. If
     * a lookup throws, the small question found so far, or null, is returned.
     */
    private Questions getCurrentQuestion() {
        Questions question = null;
        try {
            if (bigIndex >= resourceDetails.size()) {
                return null;
            }
            List<Questions> mQuestions = resourceDetails.get(bigIndex).getQuestions();
            if (mQuestions == null || mQuestions.isEmpty()) {
                return null;
            }
            question = mQuestions.get(subIndex);
            List<Questions> mChild = question.getChildren();
            return mChild == null || mChild.isEmpty() ? question : mChild
                    .get(childIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return question;
    }

    /**
     * Setting bigIndex to the item count marks every item as passed before the answers are saved
     * and finishExam submits.
     */
    public void finishAllItems() {
        bigIndex = listenspeakExam.getItems().size();

        saveAnswers(bigIndex, timeSpent);
        finishExam();
    }

    /**
     * Builds the answer for getCurrentQuestion. The reference text comes from
     * ListenSpeakUtil.getAnswerText or, when that is empty, from the trunk body. refScore comes
     * from the score whose question version id matches; if several match, the last one wins. A
     * single content entry holds currentAudioPath with sid 0. On an exception, the partly filled
     * answer is returned.
     */
    private LswAnswer buildCurrentAnswer() {
        LswAnswer answer = new LswAnswer();
        try {
            Questions source = getCurrentQuestion();
            List<QuestionScore> scores = resourceDetails.get(bigIndex).getScores();
            String content = ListenSpeakUtil.getAnswerText(source);
            if (TextUtils.isEmpty(content)) {
                content = source.getTrunk().getBody();
            }
            for (QuestionScore score : scores) {
                if (source.getVersionId().equals(score.getQuestionVersionId())) {
                    answer.setRefScore(score.getScore());
                }
            }
            answer.setIs_objective(source.getIs_objective());
            answer.setWorkSaveUUid(workUuid);
            answer.setVersionId(source.getVersionId());
            answer.setUploadState(0);
            answer.setAnswerType(1);
            List<AnswerContent> records = new ArrayList<AnswerContent>();
            AnswerContent record = new AnswerContent();
            Log.d("newlistenspeak", "#######评测文本 body#########" + content);
            record.setRefAnswer(content);

            record.setContent(currentAudioPath);
            record.setSid(0);
            records.add(record);
            answer.setAnswerContents(records);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return answer;
    }

    /**
     * Jumps to an item. The play button, options and small stem are cleared, and skipBigStemPlay
     * is set so the big-stem image screen is bypassed. Queued timers are stopped, subIndex resets
     * to 0, and the group is prepared and loaded.
     */
    private void switchToQuestion(int position) {
        bottomView.setPlayBtnState(false);
        questionLayout.removeOptionViews();
        questionLayout.setContentVisibility(View.GONE);
        skipBigStemPlay = true;

        stopAllTimers(messageHandler);

        questionLayout.setSmallQuestionStem(null);
        questionLayout.loadOptionLayout(null, questionType);

        bigIndex = position;
        subIndex = 0;
        prepareGroup(resourceDetails);
        startGroupLoad(resourceDetails);

    }

}
