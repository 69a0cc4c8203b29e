/*
 * Runs a timed listen-and-speak exam as an abstract activity that walks a list of parts with three
 * cursors: bigIndex for the part, subIndex for the question and childIndex for a child question,
 * or -1 when there is none. Each step sets state, shows the question and starts a look or ready
 * countdown on timerHandler. Message 2 ticks each second and at zero hands the state to the
 * subclass's onStateChanged, while message 3 counts total time. advanceQuestion records choice and
 * blank answers, moves the cursors and persists answers, position and part completion flags. A
 * home-key press, an incoming call or a confirmed back press finishes the activity.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.ListenSpeakEvent;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.api.LswAnswerManager;
import com.caldario.epaper.modules.epaper.adapter.AnswerCardAdapter;
import com.caldario.epaper.modules.epaper.bean.Attachments;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ModuleSet;
import com.caldario.epaper.modules.epaper.bean.OptionDetail;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.QuestionRule;
import com.caldario.epaper.modules.epaper.bean.QuestionScore;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.RecordSubmitPart;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.HomeKeyMonitor;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil.State;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.recorder.Mp3Recorder;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DateFormat;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.widget.CustomDialog;
import com.caldario.mobilelib.widget.ProgessBeakPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply onStateChanged, which decides what follows each ended countdown, and
 * onBigStemReady, which goes on after the part stem. The helpers here mostly set state, fill the
 * question views and restart the tick chain, so a subclass must not assume a countdown is running
 * after a helper returns.
 */
public abstract class NewBaseListenSpeakActivity extends BaseActivity {
    protected ScrollView container;
    protected QuestionLayout questionLayout;
    protected ListenspeakExam listenspeakExam;
    protected LsBottomView bottomView;
    /**
     * Reset to 0 whenever a look or ready countdown starts. playAudioClip sets it to the audio
     * view count from the part rule, passed in as audioIndex.
     */
    protected int repeatTimes;
    /**
     * pauseForSwitch stops it if it is still recording, before moving on, and sets userLeft.
     */
    protected Mp3Recorder recorder;
    protected Dialog answerCardDialog;
    protected AnswerCardAdapter answerCardAdapter;

    protected ProgessBeakPoint progressPoint;
    protected TextView bottomNo;
    protected SeekBar seekBar;
    protected TextView slideTipView;

    /**
     * A type of 1 makes preCreate take examTitle from this object instead of from the module.
     */
    protected DownLoadInfo downloadInfo;
    /**
     * Read by the tick handler to decide whether the current choice or blank question is the last
     * one; it is not assigned in this class.
     */
    protected List<ResourceDetail> resourceDetails;
    protected String examTitle;
    private HomeKeyMonitor mHomeKeyMonitor; // Monitor home key events
    private View rootView;
    /**
     * Kept so onDestroy can unregister it with LISTEN_NONE; it is nulled afterwards, so a second
     * onDestroy pass does nothing.
     */
    private PhoneCallListener phoneCallListener;
    /**
     * 倒计时
     */
    protected int countdown;
    /**
     * Rises by one on each tick while countdown falls, and is passed to bottomView.showTip as the
     * progress against the max set when the countdown started.
     */
    protected int elapsedCountdown; //已计时长
    /**
     * 一共计时时长
     */
    protected int timeSpent;
    /**
     * 答题表
     */
    protected ArrayList<LswAnswer> mistakeAnswers;
    /**
     * Log tag shared by the logging calls in this class.
     */
    private final String retryTag = "retryscore";
    /**
     * A one-shot gate: the next message timerHandler handles is dropped and the flag cleared.
     * Because the handler re-sends only from inside handleMessage, dropping a message also ends
     * its chain.
     */
    protected boolean isHandlerStopped = false;
    /**
     * Set to this in init; submitResult casts it to BaseActivity for the redo navigation.
     */
    protected Activity hostActivity;

    protected Module module;
    /**
     * Index of the resource within the module
     */
    protected int resourcePosition;
    /**
     * Class id
     */
    protected String classId;
    /**
     * Checked resource
     */
    protected String checkedIndices;
    /**
     * Service id
     */
    protected int serviceId;
    /**
     * A value of 3 changes three behaviours: back finishes without asking, the end of a part posts
     * a ListenSpeakEvent and finishes, and the tick handler uses isLastQuestion instead of
     * isLastInSection.
     */
    protected int action;
    /**
     * Stays "0" when the intent carries no work id or an empty one; it is part of every
     * persistence key built below.
     */
    protected String workId = "0";

    /**
     * True unless the INTENT_FLAG_STR extra equals "1.0", ignoring case; when true, findViews
     * hides the question title.
     */
    protected boolean hideTitle = false;

    /**
     * A new random value for each activity instance. It goes into every persistence key and into
     * each answer's workSaveUUid, so answers and progress stored by one launch are kept apart from
     * those of another.
     */
    protected String workUuid = UUID.randomUUID().toString();
    protected WorkContents workContents;

    /**
     * Starts true and is set true again by stopAllTimers.
     */
    protected boolean stopped = true;

    /**
     * Cleared by playAudioClip each time an attachment clip starts.
     */
    protected boolean audioStarted = false;

    /**
     * Set by playAudioClip when a question's attachment audio starts. startQuestionFlow then
     * starts a ready countdown instead of a look countdown and clears the flag.
     */
    protected boolean readyPending = false;
    protected boolean replaying = false;
    /**
     * Passed through to the conversation screen when a part is shown there.
     */
    public boolean isContinue = false;

    /**
     * The step the exam is in. The tick handler picks its tip from it, and onStateChanged receives
     * it when a countdown ends.
     */
    protected State state = State.START;

    /**
     * Index of the current question in the answer card
     */
    protected int answeredCount = 0;
    /**
     * Current big question group number
     */
    protected int bigIndex = 0;
    /**
     * Current small question number
     */
    protected int subIndex = 0;
    /**
     * Current sub small question index
     */
    protected int childIndex = -1;
    /**
     * Current question type
     */
    protected int questionType = 1;

    /**
     * Set when the user confirms leaving and when pauseForSwitch stops a recording that was still
     * running.
     */
    protected boolean userLeft = false;

    /**
     * Holds at most one answer per versionId, because replaceAnswer removes older entries before
     * appending.
     */
    protected ArrayList<LswAnswer> answers = new ArrayList<>();
    /**
     * Completion state of each part
     */
    protected ArrayList<Boolean> doneFlags = new ArrayList<>();

    /**
     * Whether the big question stem audio is played
     */
    protected boolean autoPlay = true;

    /**
     * True only when the current step was ended through the skip listener; the tick handler clears
     * it on a natural expiry.
     */
    protected boolean skipEndAudio = false;

    /**
     * The length of the last ready countdown started, kept apart from countdown, which counts
     * down.
     */
    protected int readyTime = 0;
    /**
     * The length of the last look countdown started.
     */
    protected int lookTime = 0;
    /**
     * Skip rule: during the big question stem it stops the playing audio and goes on as at its end. In every other
     * state it cancels the pending tick, sets countdown to 0, sets skipEndAudio and calls
     * onStateChanged at once instead of waiting for the tick.
     */
    View.OnClickListener skipClickListener = new View.OnClickListener() {
        // The skip and blank-skip buttons share this one listener.
        @Override
        public void onClick(View v) {
            switch (state) {
                case BIG_QUESTION_STEM:
                    AudioPlayer.getInstance().stop();
                    onBigStemReady();
                    break;
                default:
                    // Removing the queued tick first matters: a tick still queued would find
                    // countdown at 0 and call onStateChanged a second time.
                    removeTimerMessage(2, timerHandler);
                    countdown = 0;
                    skipEndAudio = true;
                    NewBaseListenSpeakActivity.this.onStateChanged(state);
                    break;
            }
        }
    };
    /**
     * Read from INTENT_FLAG_REDO_QUES_INDEX and defaults to 0.
     */
    protected int mistakeIndex = 0;

    /**
     * Notified when the part completion states change
     */
    public static ListenSpeakUtil.BooleanListCallback answerListener;

    /**
     * Reads every launch parameter from the intent before any view exists, so the fields are set
     * before findViews and init run.
     */
    @Override
    protected void preCreate() {
        super.preCreate();
        // Resizes the window when the soft keyboard opens, so input areas are kept above it
        // instead of being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        downloadInfo = (DownLoadInfo) getIntent().getSerializableExtra(
                "INTENT_FLAG_DOWNLOAD_INFO");
        module = (Module) getIntent().getSerializableExtra(
                "INTENT_FLAG_OBJ");
        resourcePosition = getIntent().getIntExtra("INTENT_FLAG_POSITION", 0);
        classId = getIntent().getStringExtra("INTENT_FLAG_CLASS_ID");
        checkedIndices = getIntent().getStringExtra("INTENT_FLAG_CHECKED_RESOURCE");
        action = getIntent().getIntExtra("INTENT_FLAG_ACTION", 0);
        // This local shadows the field, and only a non-empty value replaces the default "0" below.
        String workId = getIntent().getStringExtra("INTENT_FLAG_WORK_ID");
        workContents = (WorkContents) getIntent().getSerializableExtra("INTENT_FLAG_LSW_WORK_CONTENTS");
        mistakeAnswers = (ArrayList<LswAnswer>) getIntent().getSerializableExtra("INTENT_FLAG_LISTEN_SPEAK_ANSWERS");
        if (!TextUtils.isEmpty(workId)) {
            this.workId = workId;
        }
        // -1 when the extra is missing.
        serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
        // A missing extra yields null, and "1.0".equalsIgnoreCase(null) is false, so a missing
        // value hides the title just as any other value does.
        hideTitle = !"1.0".equalsIgnoreCase(getIntent().getStringExtra("INTENT_FLAG_STR"));
        mistakeIndex = getIntent().getIntExtra("INTENT_FLAG_REDO_QUES_INDEX", 0);
        // When downloadInfo exists with type 1, the title comes from it and the module is not
        // checked at all.
        if (null != downloadInfo && downloadInfo.getType() == 1) {
            examTitle = downloadInfo.getResourceName();
        } else {
            // handleMissingModule only logs and schedules a delayed cleanup and finish, so this
            // method goes on and examTitle ends up null for a missing module.
            handleMissingModule(module, downloadInfo);
            // Takes the entry at resourcePosition and casts it to ModuleContent to read its name.
            examTitle = module == null ? null : ((ModuleContent) module.getResourceList().get(resourcePosition)).getResourceName();
        }
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.new_listen_speak_work;
    }

    @Override
    protected void findViews() {
        // Looks up views by id from AppResources; hideTitle must already be set by preCreate for
        // the title to be hidden here.
        container = (ScrollView) findViewById(AppResources.IdRes.ls_container);
        questionLayout = (QuestionLayout) findViewById(AppResources.IdRes.question_layout);
        if (hideTitle) {
            questionLayout.setTitleVisibility(View.GONE);
        }
        bottomView = (LsBottomView) findViewById(AppResources.IdRes.ls_bottom_view);

        progressPoint = (ProgessBeakPoint) findViewById(AppResources.IdRes.bottom_progress);
        bottomNo = (TextView) findViewById(AppResources.IdRes.bottom_no);
        seekBar = (SeekBar) findViewById(AppResources.IdRes.seek_bar_make_score);
        slideTipView = (TextView) findViewById(AppResources.IdRes.tx_record_continue_tips);
        rootView = findViewById(AppResources.IdRes.lsw_root_view);
    }

    @Override
    protected void initEvent() {
        // The title-bar back action and the system back key both go through handleBackPress, so
        // they behave the same.
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                handleBackPress();
            }
        });
        // Both skip buttons get the same listener, so skipping a blank question follows the same
        // rules as any other skip.
        bottomView.setOnSkipListener(skipClickListener);
        bottomView.setOnBlankSkipListener(skipClickListener);
    }

    @Override
    protected void init() {
        // Registers the home-key and phone-call watchers; either one finishes the activity when it
        // fires.
        hostActivity = this;
        setupHomeKeyWatcher();
        listenPhoneState();
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Undoes the two registrations made in init.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHomeKeyMonitor != null) {
            mHomeKeyMonitor.stopWatch();
        }
        if (phoneCallListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
            phoneCallListener = null;
        }
    }

    /**
     * With action 3 the activity finishes at once and nothing is asked; any other action asks for
     * confirmation first.
     */
    private void handleBackPress() {
        if (NewBaseListenSpeakActivity.this.action == 3) {
            finish();
        } else {
            confirmExit();
        }
    }

    /**
     * Chooses the countdown that follows a stem. Only in SMALL_QUESTION_STEM state at subIndex 0
     * does it look for children: with children it loads the first one as a look step. Every other
     * case runs the same choice, a ready countdown if readyPending else a look countdown, both
     * timed by the part rule. Example: state SMALL_QUESTION_STEM, subIndex 0, two children gives
     * childIndex 0 and a LOOK_CHILD_QUESTION countdown of the rule's look time.
     */
    protected void startQuestionFlow(List<ResourceDetail> resourceList) {
        if (state == State.SMALL_QUESTION_STEM
                && subIndex == 0) {
            List<Questions> part3SmallChilds = resourceList.get(bigIndex)
                    .getQuestions().get(subIndex).getChildren();
            if (part3SmallChilds != null && !part3SmallChilds.isEmpty()) {
                childIndex = 0;
                loadChildQuestion(part3SmallChilds.get(childIndex), false, resourceList);
            } else {
                if (readyPending) {
                    // Passing false gives READY_CHILD_QUESTION. Clearing readyPending right after
                    // means the next call falls back to a look countdown.
                    startReadyCountdown(resourceList.get(bigIndex).getTemplateSettings().getListeningAndSpeakingRule().getReadyTime(), false);
                    readyPending = false;
                } else {
                    int lookTime = resourceList.get(bigIndex)
                            .getTemplateSettings()
                            .getListeningAndSpeakingRule()
                            .getLookTime();
                    // startLookCountdown does not set state, so it is set here first; the child
                    // look state is used even for a question without children.
                    state = State.LOOK_CHILD_QUESTION;
                    startLookCountdown(lookTime);
                }
            }
        } else {
            if (readyPending) {
                startReadyCountdown(resourceList.get(bigIndex)
                        .getTemplateSettings()
                        .getListeningAndSpeakingRule()
                        .getReadyTime(), false);
                readyPending = false;
            } else {
                int lookTime = resourceList.get(bigIndex)
                        .getTemplateSettings()
                        .getListeningAndSpeakingRule()
                        .getLookTime();
                state = State.LOOK_CHILD_QUESTION;
                startLookCountdown(lookTime);
            }
        }
    }

    /**
     * Starts a look step without touching state, so callers set it first. Any queued tick is
     * removed and one sent at once, so the first tick comes right away. Example with lookTime 3:
     * ticks at 0 s, 1 s and 2 s take countdown to 2, 1 and 0, and the tick at 3 s calls
     * onStateChanged. With 0, the first tick calls it at once.
     */
    protected void startLookCountdown(int lookTime) {
        // Hides the bottom action area for the whole look step.
        bottomView.setActionVisibility(View.GONE);

        repeatTimes = 0;
        countdown = lookTime;
        this.lookTime = countdown;
        logState();
        elapsedCountdown = 0;
        // The bar's max equals the full length, so elapsedCountdown reaches it on the tick that
        // takes countdown to 0.
        bottomView.setMaxProgress(countdown);
        removeTimerMessage(2, timerHandler);
        timerHandler.sendEmptyMessage(2);
    }

    /**
     * Unlike startLookCountdown, it sets state itself: part2 true gives READY_SMALL_QUESTION,
     * false gives READY_CHILD_QUESTION. The tick chain restarts the same way, with the first tick
     * at once.
     */
    protected void startReadyCountdown(int readyTime, boolean part2) {
        repeatTimes = 0;
        state = part2 ? State.READY_SMALL_QUESTION : State.READY_CHILD_QUESTION;
        logState();
        countdown = readyTime;
        this.readyTime = countdown;
        elapsedCountdown = 0;
        bottomView.setMaxProgress(countdown);
        removeTimerMessage(2, timerHandler);
        timerHandler.sendEmptyMessage(2);
    }

    /**
     * Loads the question as a plain look step, LOOK_SMALL_QUESTION, with no attachment handling.
     */
    protected void startSmallQuestion(List<ResourceDetail> resourceList, Questions questions) {
        loadSmallQuestion(resourceList, questions, false);
    }

    /**
     * Shows a small question and starts its timing. The stem is "sort、body" when sort is
     * non-empty, else only body; for example sort "2" and body "Listen" give "2、Listen". Type 5
     * questions use the rule's root look, ready and audio view values. With part2 the question
     * starts in SMALL_QUESTION_STEM and handleAttachments picks the next step; without it a look
     * countdown starts at once. Any exception is printed and not passed on.
     */
    protected void loadSmallQuestion(List<ResourceDetail> resourceList, Questions questions, boolean part2) {
        try {
            state = part2 ? State.SMALL_QUESTION_STEM : State.LOOK_SMALL_QUESTION;
            OptionDetail trunk = questions.getTrunk();
            String smallQuestionStem = questions.getSort() == null || "".equals(questions.getSort()) ?
                    trunk.getBody() : questions.getSort() + "、" + trunk.getBody();
            questionLayout.setSmallQuestionStem(smallQuestionStem);
            Log.d(retryTag, "######  startLoadSmallQuestion loadOptionLayout ######" + state);
            questionLayout.loadOptionLayout(questions.getOptions(), questionType);
            QuestionRule rule = resourceList.get(bigIndex).getTemplateSettings().getListeningAndSpeakingRule();
            boolean root = questions.getType() == 5;
            int lookTime = root ? rule.getRootLookTime() : rule.getLookTime();
            if (part2) {
                // Passes part2 both as big and as the ready-state flag, so with no attachments a
                // READY_SMALL_QUESTION countdown starts.
                handleAttachments(trunk, root ? rule.getRootAudioViews() : rule.getAudioViews(), lookTime, root ? rule.getRootReadyTime() : rule.getReadyTime(), part2, true);
                questionLayout.showSmallQuestionTrunk(trunk, bottomView.getSeekBarView());
            } else {
                questionLayout.showSmallQuestionTrunk(trunk, bottomView.getSeekBarView());
                startLookCountdown(lookTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a child question. With part3Small it enters CHILD_QUESTION_STEM and lets
     * handleAttachments decide; with no attachments that gives a READY_CHILD_QUESTION countdown,
     * because big is true and the ready flag false. Without part3Small it is a LOOK_CHILD_QUESTION
     * step with the rule's look time. Child questions always use the non-root timings.
     */
    protected void loadChildQuestion(Questions childrenQuestion, boolean part3Small, List<ResourceDetail> resourceList) {
        state = part3Small ? State.CHILD_QUESTION_STEM : State.LOOK_CHILD_QUESTION;
        logState();
        OptionDetail trunk = childrenQuestion.getTrunk();
        String smallQuestionStem = childrenQuestion.getSort() == null || "".equals(childrenQuestion.getSort()) ?
                trunk.getBody() : childrenQuestion.getSort() + "、" + trunk.getBody();
        questionLayout.setChildQuestionStem(smallQuestionStem, hideTitle);
        Log.d(retryTag, "######  startLoadChildQuestion loadOptionLayout ######" + state);
        questionLayout.loadOptionLayout(childrenQuestion.getOptions(), questionType);
        QuestionRule rule = resourceList.get(bigIndex).getTemplateSettings().getListeningAndSpeakingRule();
        int lookTime = rule.getLookTime();
        if (part3Small) {
            handleAttachments(trunk, rule.getAudioViews(), lookTime, rule.getReadyTime(), part3Small, false);
        } else {
            questionLayout.showChildQuestionTrunk(trunk, bottomView.getSeekBarView());
            startLookCountdown(lookTime);
        }
    }

    /**
     * Splits the trunk's attachments into image URLs (file type 1) and audio URLs (file type 2);
     * null entries, empty URLs and other types are dropped. Images replace the ones shown. If any
     * audio exists, the first clip plays and the ready countdown waits for the flow after it. If
     * attachments exist but none is audio, a ready countdown always starts. If there are no
     * attachments at all, big picks a ready countdown when true and a look countdown when false.
     */
    protected void handleAttachments(OptionDetail trunk, int audioIndex, int lookTime, int readyTime, boolean big, boolean part2) {
        List<Attachments> attachments = trunk.getAttachments();
        List<String> imgUrlList;
        List<String> attachAudioUrlList = new ArrayList<>();
        if (attachments != null && !attachments.isEmpty()) {
            imgUrlList = new ArrayList<>();
            for (int i = 0; i < attachments.size(); i++) {
                Attachments attachments1 = attachments.get(i);
                if (attachments1 != null) {
                    String url = attachments1.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        switch (attachments1.getFileType()) {
                            case 1:
                                imgUrlList.add(EpaperPathUtils.getFileUrl(url));
                                break;
                            case 2:
                                attachAudioUrlList.add(EpaperPathUtils.getFileUrl(url));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            if (!imgUrlList.isEmpty()) {
                questionLayout.clearImages();
                for (int j = 0; j < imgUrlList.size(); j++) {
                    // The bottom tip is hidden and the image area shown only once, on the first
                    // image; 0 is View.VISIBLE.
                    if (j == 0) {
                        bottomView.setTipVisibility(View.GONE);
                        questionLayout.setImageVisibility(0);
                    }
                    questionLayout.addImage(imgUrlList.get(j), j, imgUrlList);
                }
            }
            if (!attachAudioUrlList.isEmpty()) {
                // audioIndex here is the rule's audio view count, which playAudioClip stores in
                // repeatTimes.
                playAudioClip(audioIndex, attachAudioUrlList);
            } else {
                startReadyCountdown(readyTime, part2);
            }
        } else {
            if (big) {
                startReadyCountdown(readyTime, part2);
            } else {
                startLookCountdown(lookTime);
            }
        }
    }

    /**
     * Plays only the first URL in the list. readyPending is set so that startQuestionFlow later
     * begins the ready countdown; the code that reacts to the clip ending lies outside this class.
     */
    protected void playAudioClip(int audioIndex, List<String> audioList) {
        this.repeatTimes = audioIndex;
        readyPending = true;
        bottomView.showAudioPlaying(questionType);
        audioStarted = false;
        AudioPlayer.getInstance().play(audioList.get(0));
    }

    /**
     * Stops a recording that is still running before advancing, so the answer in progress is ended
     * before the cursors move on.
     */
    protected void pauseForSwitch(List<ResourceDetail> resourceList) {
        bottomView.setActionVisibility(View.GONE);
        if (recorder != null && recorder.isRecording()) {
            userLeft = true;
            recorder.stop();
        }
        advanceQuestion(resourceList);
    }

    /**
     * Records the answer of the question being left, then moves one step: next child, else next
     * small question of the part, else next part not marked done, else END. With action 3, leaving
     * the last small question posts answers, part flags and time on the event bus and finishes the
     * activity. A question of a type the player cannot handle is reported in a toast and skipped
     * by calling this method again, which advances past it.
     */
    protected void advanceQuestion(List<ResourceDetail> resourceList) {
        Log.d(retryTag, "#########切题 关闭选择题可答题#########");
        // Options are disabled before anything else, so no choice can change while the answer is
        // read below.
        questionLayout.setOptionsEnabled(false);
        if (isFinishing()) {
            return;
        }
        List<Questions> questionList = resourceList.get(bigIndex).getQuestions();
        List<Questions> children = null;
        if (questionList != null && !questionList.isEmpty()) {
            if (subIndex < questionList.size()) {
                children = questionList.get(subIndex).getChildren();
            }
        }
        // A child is recorded only when childIndex points at a real child; -1 means the small
        // question itself is current.
        if (children != null && !children.isEmpty() && childIndex < children.size() && childIndex != -1) {
            Questions q = children.get(childIndex);
            if (q.getType() == 1 || q.getType() == 3) {
                LswAnswer lswAnswer = buildAnswer(resourceList, q);
                if (lswAnswer != null) {
                    recordAnswer(lswAnswer);
                }
            }
        }
        // Example: 3 children and childIndex -1 moves to 0. From 0 it moves to 1 and from 1 to 2,
        // and at childIndex 2 the test 2 < 2 fails, so the flow goes on to the next small
        // question.
        if (children != null && !children.isEmpty() && childIndex < children.size() - 1) {
            animateNextQuestion();
            childIndex++;
            answeredCount++;
            refreshAnswerCard();
            Questions childQuestion = children.get(childIndex);
            if (ListenSpeakUtil.isAudioQuestionType(childQuestion.getType())) {
                startSmallQuestionByType(childQuestion, resourceList);
            } else {
                showToastError(AppResources.StringRes.question_type_not_exist);
                advanceQuestion(resourceList);
            }
        } else {
            // Resetting childIndex first means the next small question starts with no child
            // selected. The small question is then recorded in its own right, so a choice or blank
            // question with children is recorded after its last child.
            childIndex = -1;
            if (questionList != null && !questionList.isEmpty()) {
                Questions q = questionList.get(subIndex);
                if (q.getType() == 1 || q.getType() == 3) {
                    LswAnswer lswAnswer = buildAnswer(resourceList, q);
                    if (lswAnswer != null) {
                        recordAnswer(lswAnswer);
                    }
                }
            }
            if (questionList != null && subIndex < questionList.size() - 1) {
                animateNextQuestion();
                subIndex++;
                answeredCount++;
                refreshAnswerCard();
                Questions question = questionList.get(subIndex);

                if (!ListenSpeakUtil.isAudioQuestionType(question.getType())) {
                    showToastError(AppResources.StringRes.question_type_not_exist);
                    advanceQuestion(resourceList);
                } else {
                    // The next small question is set up here directly, as a look step, instead of
                    // through loadSmallQuestion, so its attachments are not handled.
                    questionType = question.getType();
                    questionLayout.setQuestionIndex(bigIndex, subIndex);
                    String smallQuestionStem = question.getSort() == null || "".equals(question.getSort()) ?
                            question.getTrunk().getBody() :
                            question.getSort() + "、" + question.getTrunk().getBody();
                    questionLayout.setSmallQuestionStem(smallQuestionStem);
                    Log.d(retryTag, "######  startSwitchNextQuestion loadOptionLayout ######" + state);
                    questionLayout.loadOptionLayout(question.getOptions(), questionType);
                    // ListenSpeakUtil.getLookTime supplies the look time from the part and the
                    // question.
                    int lookTime = ListenSpeakUtil.getLookTime(resourceList, question, bigIndex);
                    state = State.LOOK_SMALL_QUESTION;
                    startLookCountdown(lookTime);
                    if (questionList != null && !questionList.isEmpty()) {
                        Questions q = questionList.get(subIndex);
                        questionLayout.showSmallQuestionTrunk(q.getTrunk(), bottomView.getSeekBarView());
                    }
                }
            } else {
                // With action 3 the activity ends after each part, handing its results back
                // instead of moving to another part.
                if (action == 3) {
                    ListenSpeakEvent listenSpeakEvent = new ListenSpeakEvent();
                    listenSpeakEvent.setDoRecordFlags(doneFlags);
                    listenSpeakEvent.setLswAnswerList(answers);
                    listenSpeakEvent.setWorkTime(timeSpent);
                    EventBusManager.getInstance().post(listenSpeakEvent);
                    finish();
                    return;
                }
                if (bigIndex < resourceList.size() - 1) {
                    animateNextQuestion();
                    questionLayout.setImageVisibility(View.GONE);
                    // The progress point is zero-based and the label one-based. Example: finishing
                    // the first part reads point 0, moves the point to 1 and shows 2 as the new
                    // part's number.
                    int point = progressPoint.getCurrentPoint();
                    progressPoint.setCurrentPoint(point + 1);
                    bottomNo.setText(getString(
                            AppResources.StringRes.show_bottom_no, point + 1 + 1,
                            progressPoint.getPoint()));
                    // When doneFlags does not cover this part, the code moves to the next part
                    // without marking or saving anything.
                    if (doneFlags == null ||
                            bigIndex < 0 || bigIndex >= doneFlags.size()) {
                        subIndex = 0;
                        answeredCount++;
                        bigIndex++;
                        saveCurrentIndex(true, bigIndex);
                        prepareGroup(resourceList);
                        return;
                    }
                    // Marks the finished part, tells the static listener and persists the whole
                    // flag list under a key that includes workUuid.
                    doneFlags.set(bigIndex, true);
                    if (answerListener != null) {
                        answerListener.onResultsReady(doneFlags);
                    }
                    SharedPrefCache.getInstance().saveSerializable(
                            ListenSpeakUtil.buildDoRecordKey(downloadInfo, module, resourcePosition, workUuid), doneFlags);
                    if (bigIndex < 0) {
                        bigIndex = 0;
                    }
                    subIndex = 0;
                    answeredCount++;
                    bigIndex++;
                    // Later parts already marked done are passed over, each adding one to
                    // answeredCount. If every later part is done, the loop ends with bigIndex
                    // equal to the size and no part is started.
                    while (bigIndex < doneFlags.size()) {
                        if (doneFlags.get(bigIndex)) {
                            answeredCount++;
                            bigIndex++;
                        } else {
                            prepareGroup(resourceList);
                            break;
                        }
                    }
                } else {
                    // The last part is ending: it is marked done if the flags cover it, the
                    // total-time chain is removed, and the end screen and end audio are shown.
                    if (isFinishing()) {
                        return;
                    }
                    if (doneFlags != null && bigIndex >= 0 && bigIndex < doneFlags.size()) {
                        doneFlags.set(bigIndex, true);
                        if (answerListener != null) {
                            answerListener.onResultsReady(doneFlags);
                        }
                        SharedPrefCache.getInstance().saveSerializable(
                                ListenSpeakUtil.buildDoRecordKey(downloadInfo, module, resourcePosition, workUuid), doneFlags);
                    }
                    bottomView.reset();
                    // Removing message 3 ends the total-time chain, so timeSpent keeps the value
                    // it had when the exam ended.
                    timerHandler.removeMessages(3);
                    state = State.END;
                    questionLayout.showEnd();
                    AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.endExamId, this, null);
                }
                // Reached after the END branch and after the next-part branch, unless that branch
                // returned early. The stored index is then the current part, or the list size when
                // the skip loop passed every later part.
                saveCurrentIndex(true, bigIndex);
            }
        }
    }

    /**
     * Opens the part at bigIndex: clears both stems, lays out the part (or opens the conversation
     * screen), then starts its stem. startGroupLoad runs after startCountdownTick in every case
     * and sets state to BIG_QUESTION_STEM over the START set before.
     */
    protected void prepareGroup(List<ResourceDetail> resourceList) {
        questionLayout.setSmallQuestionStem(null);
        questionLayout.setChildQuestionStem(null, hideTitle);
        startCountdownTick(resourceList);
        startGroupLoad(resourceList);
        refreshAnswerCard();
    }

    /**
     * With autoPlay it plays the part's template audio, shows the playing state and highlights the
     * part stem. Without autoPlay it calls onBigStemReady at once. A null list or entry does
     * nothing, and an exception is printed and not passed on.
     */
    protected void startGroupLoad(List<ResourceDetail> resourceList) {
        try {
            state = State.BIG_QUESTION_STEM;
            logState();
            if (resourceList != null) {
                ResourceDetail resourceDetail = resourceList.get(bigIndex);
                if (resourceDetail != null) {
                    ModuleSet moduleSet = resourceDetail.getTemplateSettings();
                    if (autoPlay) {
                        AudioPlayer.getInstance().play(EpaperPathUtils.getFileUrl(moduleSet.getAudioUrl()));
                        bottomView.showAudioPlaying(questionType);
                        questionLayout.setBigStemHighLight(true);
                        Log.e("retryscore", "startLoadBigQuestion: ");
                    } else {
                        onBigStemReady();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name this overload sends no tick. It resets subIndex to 0 and state to START,
     * then shows the part. A part whose isPartView is 1 opens the conversation screen with mode 1,
     * one whose infoRetail is 11 opens it with mode 11, and any other part is laid out by
     * questionLayout.loadPart. Both screens use request code 10001.
     */
    protected void startCountdownTick(List<ResourceDetail> resourceList) {
        try {
            subIndex = 0;
            questionLayout.setQuestionIndex(bigIndex, subIndex);
            state = State.START;
            ModuleSet moduleSet = resourceList.get(bigIndex).getTemplateSettings();
            if (moduleSet != null) {
                if (moduleSet.getIsPartView() == 1) {
                    ActivityNavigator.startConversation(
                            1, AppResources.StringRes.go_back, this,
                            doneFlags, action, bigIndex, resourceList, isContinue, examTitle, workUuid, false, null, 10001);
                } else if (moduleSet.getInfoRetail() == 11) {
                    ActivityNavigator.startConversation(
                            11, AppResources.StringRes.go_back, this,
                            doneFlags, action, bigIndex, resourceList, isContinue, examTitle, workUuid, false, null, 10001);
                } else {
                    int part_type = questionLayout.loadPart(resourceList, bigIndex, subIndex, bottomView.getSeekBarView());
                    // loadPart's result replaces questionType only when positive; zero or a
                    // negative value keeps the previous type.
                    if (part_type > 0) {
                        this.questionType = part_type;
                    }
                }
            }
        } catch (
                Exception e)

        {
            e.printStackTrace();
        }

    }

    /**
     * Jumps to a small question from the answer card: questionType comes from the question,
     * startSmallQuestion begins its look countdown, and the stem, trunk and options are then set
     * again on the layout.
     */
    protected void switchSmallQuestion(List<ResourceDetail> resourceList, Questions question) {
        questionType = question.getType();
        questionLayout.setQuestionIndex(bigIndex, subIndex);
        startSmallQuestion(resourceList, question);
        OptionDetail trunk = question.getTrunk();
        String smallQuestionStem = question.getSort() == null || "".equals(question.getSort()) ?
                trunk.getBody() : question.getSort() + "、" + trunk.getBody();
        questionLayout.setSmallQuestionStem(smallQuestionStem);
        questionLayout.showSmallQuestionTrunk(trunk, bottomView.getSeekBarView());
        Log.d(retryTag, "######  switchSmallQuestion loadOptionLayout ######" + state);
        questionLayout.loadOptionLayout(question.getOptions(), questionType);
    }

    /**
     * Takes questionType from the question, then loads it as a child look step with the plain look
     * time.
     */
    protected void startSmallQuestionByType(Questions question, List<ResourceDetail> resourceList) {
        questionType = question.getType();
        loadChildQuestion(question, false, resourceList);
    }

    /**
     * Clears the current question, slides the container in from the right and clears the selected
     * option, -1 meaning none.
     */
    protected void animateNextQuestion() {
        questionLayout.resetQuestion();
        Animation enterAnimation = AnimationUtils.loadAnimation(this, AppResources.AnimRes.right_enter);
        container.startAnimation(enterAnimation);
        questionLayout.setSelectedOption(-1);
    }

    /**
     * Left empty for subclasses to override.
     */
    protected void onPrepareFinish() {

    }

    /**
     * Called by the tick handler when a countdown reaches zero, with skipEndAudio false, and by
     * the skip listener, with skipEndAudio true. It receives the state that has just ended and
     * must start the next step.
     */
    protected abstract void onStateChanged(State curState);

    /**
     * Called instead of waiting for the part stem audio: by startGroupLoad when autoPlay is false,
     * and by the skip listener after it stops the audio.
     */
    protected abstract void onBigStemReady();

    private void confirmExit() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setMessage(AppResources.StringRes.confirm_back_work);
        // The positive slot holds the cancel label with no listener, so only the negative button,
        // labelled ok, leaves the activity.
        customDialog.setPositiveButton(android.R.string.cancel, null)
                .setNegativeButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // userLeft is set and the audio stopped before finish, so nothing keeps
                        // playing while the activity closes.
                        userLeft = true;
                        AudioPlayer.getInstance().stop();
                        ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 1,保存退出", "听说模考追踪中途finish", true);
                        finish();
                    }
                }).show();
    }

    /**
     * Registers for call-state changes only; onDestroy removes the registration.
     */
    private void listenPhoneState() {
        Context ctx = this;
        TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key code, then leaves the handling to the default.
        Log.d(retryTag, "###############onKeyDown##################" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Only logs; pausing does not stop the timers or the audio here.
        super.onPause();
        Log.d(retryTag, "###############onPause()##################");
    }

    @Override
    protected void onStop() {
        // Only logs; the timers are left as they are.
        super.onStop();
        Log.d(retryTag, "###############onStop##################");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only logs the event before the default handling.
        Log.d(retryTag, "###############onTouchEvent##################" + event.toString());
        return super.onTouchEvent(event);
    }

    /**
     * A ringing call finishes the activity at once. Every other call state is passed to the
     * default handling without action.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 2，来电退出", "听说模考追踪中途finish", true);
                    finish();
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * A home press logs and finishes the activity, and a long press is ignored. The watch starts
     * at once and is stopped in onDestroy.
     */
    private void setupHomeKeyWatcher() {
        mHomeKeyMonitor = new HomeKeyMonitor(this);

        mHomeKeyMonitor.setHomeKeyListener(new HomeKeyMonitor.HomeKeyListener() {
            @Override
            public void onHomePressed() {
                Log.d(retryTag, "###############onHomePressed()##################");
                ErrorLogReporter.getInstance().logErrorWithFlag(0, "finish 3,点击home键返回", "听说模考追踪中途finish", true);
                finish();
            }

            @Override
            public void onHomeLongPressed() {

            }
        });
        mHomeKeyMonitor.startWatch();
    }

    /**
     * Sets the redo-page flag under a key built from the same identifiers as the other keys. It
     * then opens the redo screen with the collected answers, total time, part flags and work
     * contents, and finishes this activity.
     */
    protected void submitResult() {
        Log.e(retryTag, "##########mLswAnswerList.size()##############" + answers.size());
        Log.d(retryTag, "########## ListenSpeakUtil.getAnswerCardData(mResourceList).size()##############" + ListenSpeakUtil.buildQuestionNumbers(resourceDetails).size());
        CWSys.setSharedBoolean(ListenSpeakUtil.buildRedoPageKey(downloadInfo, module, resourcePosition, workId, workUuid), true);
        ActivityNavigator.startLswRedo(AppResources.StringRes.listen_speak,
                (BaseActivity) hostActivity, downloadInfo, module, checkedIndices, resourcePosition, workId,
                classId, timeSpent, serviceId, answers, listenspeakExam, 23,
                workContents, action, doneFlags);
        finish();
    }

    /**
     * Does nothing unless the card dialog is showing, since the adapter is nulled when the dialog
     * is dismissed.
     */
    protected void refreshAnswerCard() {
        if (answerCardDialog != null && answerCardDialog.isShowing() && answerCardAdapter != null) {
            answerCardAdapter.setSelected(answeredCount);
            answerCardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the answer card with the current question selected. The adapter is built only when it
     * is null, and the dismiss listener nulls it, so each opening after a dismiss builds a new
     * one. Clicking the selected item does nothing. Clicking another one stops every timer, parses
     * the item's label and starts that part, question or child.
     */
    protected void showAnswerCard(List<ResourceDetail> resourceList, Handler handler) {
        answerCardDialog = new Dialog(this, AppResources.StyleRes.MyDialogStyle_Dim);
        answerCardDialog.setCancelable(true);
        answerCardDialog.setCanceledOnTouchOutside(true);
        View answerCardView = View.inflate(this, AppResources.LayoutRes.answer_card, null);
        GridView questionGridView = (GridView) answerCardView.findViewById(AppResources.IdRes.gv_question_no);

        if (answerCardAdapter == null) {
            answerCardAdapter = new AnswerCardAdapter(this, ListenSpeakUtil.buildQuestionNumbers(resourceList));
            questionGridView.setAdapter(answerCardAdapter);
        }

        answerCardAdapter.setSelected(answeredCount);
        answerCardAdapter.notifyDataSetChanged();
        questionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-selecting the current question leaves the dialog open and changes nothing.
                if (answerCardAdapter.getSelected() != position) {
                    answerCardDialog.dismiss();
                    animateNextQuestion();
                    answerCardAdapter.setSelected(position);
                    answerCardAdapter.notifyDataSetChanged();
                    // The item label is "part.question" or "part.question.child", numbered from 1
                    String string = ((TextView) view).getText().toString();
                    // A label without a dot falls back to index 1, so a one-character label such
                    // as "3" is read as part 3.
                    int index = string.indexOf(".");
                    index = index == -1 ? 1 : index;
                    bottomView.setPlayBtnState(false);
                    questionLayout.resetQuestion();
                    questionLayout.setImageVisibility(View.GONE);
                    // Clears both handlers and stops audio, but the total-time chain is restarted
                    // inside stopAllTimers, so work time keeps counting across the jump.
                    stopAllTimers(handler);
                    questionLayout.setSmallQuestionStem(null);
                    questionLayout.setChildQuestionStem(null, hideTitle);
                    // The card position becomes the new answered count, so the card shows the
                    // jumped-to item as selected next time.
                    answeredCount = position;
                    // Example: "2.3" gives part 2; index 1 and lastIndexOf 1 match, so subIndex
                    // becomes 2 and childIndex -1. "2.3.1" gives part 2, index1 3, question 3 and
                    // child 0, all from one-based numbers.
                    int bigIndex = Integer.parseInt(string.substring(0, index));
                    progressPoint.setCurrentPoint(bigIndex - 1);
                    bottomNo.setText(getString(
                            AppResources.StringRes.show_bottom_no, bigIndex,
                            progressPoint.getPoint()));
                    // A label in another part restarts that whole part from its stem, ignoring any
                    // question number in the label.
                    if (bigIndex != NewBaseListenSpeakActivity.this.bigIndex + 1) {
                        NewBaseListenSpeakActivity.this.bigIndex = bigIndex - 1;
                        startCountdownTick(resourceList);
                        startGroupLoad(resourceList);
                    } else {
                        int index1 = string.lastIndexOf(".");
                        if (index1 == index) {
                            subIndex = Integer.parseInt(string.substring(index + 1, string.length())) - 1;
                            childIndex = -1;
                            Questions questions = resourceList.get(
                                    NewBaseListenSpeakActivity.this.bigIndex)
                                    .getQuestions()
                                    .get(subIndex);
                            if (ListenSpeakUtil.isAudioQuestionType(questions.getType())) {
                                switchSmallQuestion(resourceList, questions);
                            } else {
                                showToastError(AppResources.StringRes.question_type_not_exist);
                            }
                        } else {
                            // This local is one-based, unlike the field it is compared with below.
                            int subIndex = Integer.parseInt(string.substring(index + 1, index1));
                            Questions questions = resourceList.get(
                                    NewBaseListenSpeakActivity.this.bigIndex)
                                    .getQuestions()
                                    .get(subIndex - 1);
                            if (!ListenSpeakUtil.isAudioQuestionType(questions.getType())) {
                                showToastError(AppResources.StringRes.question_type_not_exist);
                            } else {
                                // The parent small question is started only when it is not already
                                // current; the child load that follows replaces its state and
                                // restarts the look countdown anyway.
                                if (subIndex != NewBaseListenSpeakActivity.this.subIndex + 1) {
                                    NewBaseListenSpeakActivity.this.subIndex = subIndex - 1;
                                    startSmallQuestion(resourceList, questions);
                                }
                                List<Questions> children = questions.getChildren();
                                if (children != null && !children.isEmpty()) {
                                    List<Questions> childrenQuestions = questions.getChildren();
                                    if (childrenQuestions != null) {
                                        int childIndex = Integer.parseInt(string.substring(index1 + 1,
                                                string.length())) - 1;
                                        Questions question = childrenQuestions.get(childIndex);
                                        if (!ListenSpeakUtil.isAudioQuestionType(question.getType())) {
                                            showToastError(AppResources.StringRes.question_type_not_exist);
                                        } else {
                                            NewBaseListenSpeakActivity.this.childIndex = childIndex;
                                            startSmallQuestionByType(question, resourceList);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        answerCardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Nulling the adapter on every dismiss makes refreshAnswerCard a no-op until the
                // card is opened again.
                answerCardAdapter = null;
            }
        });
        answerCardDialog.setContentView(answerCardView);
        answerCardDialog.show();
    }

    /**
     * Two self-renewing chains share this handler, which is bound to the thread that constructs
     * the activity. Message 2 is the per-second countdown of the current step and message 3 the
     * total work time. Each message re-sends itself after 1000 ms from inside handleMessage, so a
     * chain runs until its message is removed, not re-sent or dropped by isHandlerStopped. Nothing
     * runs once the activity is finishing.
     */
    protected Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            if (isHandlerStopped) {
                isHandlerStopped = false;
                return;
            }
            switch (msg.what) {
                case 2:
                    if (countdown > 0) {
                        countdown--;
                        elapsedCountdown++;
                        // Any duplicate tick is removed before the next one is queued, so only one
                        // tick chain runs.
                        removeMessages(2);
                        int tipRes = -1;
                        switch (state) {
                            case LOOK_SMALL_QUESTION:
                            case LOOK_CHILD_QUESTION:
                                tipRes = AppResources.StringRes.look_question;
                                break;
                            case READY_SMALL_QUESTION:
                            case READY_CHILD_QUESTION:
                                tipRes = AppResources.StringRes.ready_read;
                                break;
                            case ANSWER:
                                if (questionType == 1 || questionType == 3) {
                                    tipRes = AppResources.StringRes.answer_question;
                                } else {
                                    tipRes = AppResources.StringRes.answer_audio;
                                }
                                break;
                        }
                        // Only look, ready and answer states queue the next tick and update the
                        // tip. In any other state this tick still takes one from countdown but
                        // queues nothing, so the chain stops.
                        if (tipRes > 0) {
                            sendEmptyMessageDelayed(2, 1000);
                            String countdownText = getString(AppResources.StringRes.tip_timer2,
                                    getString(tipRes),
                                    String.valueOf(countdown));
                            Spannable spannable = new SpannableString(countdownText);
                            // Colours from the character after the first "余" to the end. If that
                            // character is missing, indexOf gives -1 and the span starts at 0,
                            // colouring the whole text.
                            spannable.setSpan(
                                    new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.color_light_green)),
                                    spannable.toString().indexOf("余") + 1,
                                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The showTip mode is 1 for an audio answer, 4 for a choice answer, 5
                            // for a blank answer and 2 for look and ready; only the choice and
                            // blank modes pass isLast.
                            if (tipRes == AppResources.StringRes.answer_audio) {
                                bottomView.showTip(spannable, elapsedCountdown, true,
                                        1, state, false);
                            } else if (tipRes == AppResources.StringRes.answer_question) {
                                boolean isLast = action == 3 ? ListenSpeakUtil.isLastQuestion(resourceDetails,
                                        bigIndex, subIndex, childIndex) : ListenSpeakUtil.isLastInSection(resourceDetails,
                                        bigIndex, subIndex, childIndex);
                                if (questionType == 1) {
                                    bottomView.showTip(spannable, elapsedCountdown, true,
                                            4,
                                            state,
                                            isLast);
                                } else if (questionType == 3) {
                                    bottomView.showTip(spannable, elapsedCountdown, true,
                                            5,
                                            state,
                                            isLast);
                                }
                            } else {
                                bottomView.showTip(spannable, elapsedCountdown, true,
                                        2, state, false);
                            }
                        }
                    } else {
                        removeTimerMessage(2, timerHandler);
                        // A natural expiry clears skipEndAudio. A skip sets it to true before
                        // calling onStateChanged, so onStateChanged can tell the two apart.
                        skipEndAudio = false;
                        try {
                            // A NullPointerException from the subclass is caught here and ignored,
                            // so the handler goes on with later messages.
                            onStateChanged(state);
                        } catch (NullPointerException e) {

                        }
                    }
                    break;
                case 3:
                    // timeSpent is at least 1 after this increment when it starts from 0 or more,
                    // so the test below keeps the chain going every second until message 3 is
                    // removed.
                    timeSpent++;
                    questionLayout.setShowTotalTime(DateFormat.showTime(timeSpent));
                    // Any queued message 3 is removed before the next one is sent, so repeated
                    // calls to startElapsedTimer still leave only one total-time chain
                    // running.
                    removeTimerMessage(3, timerHandler);
                    if (timeSpent > 0) {
                        sendEmptyMessageDelayed(3, 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Resumes the tick chain from the current countdown value without resetting it or changing
     * state.
     */
    protected void startCountdownTick() {
        removeTimerMessage(2, timerHandler);
        timerHandler.sendEmptyMessage(2);
    }

    /**
     * The first message 3 is handled at once and adds a second straight away; calling this again
     * does not double the chain.
     */
    protected void startElapsedTimer() {
        timerHandler.sendEmptyMessage(3);
    }

    /**
     * Clears every message and callback on timerHandler, then re-sends message 3 at once, so
     * countdowns stop while total time keeps running. The caller's handler is cleared completely,
     * and audio and the bottom bar are reset.
     */
    protected void stopAllTimers(Handler handler) {
        stopped = true;
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
            timerHandler.sendEmptyMessage(3);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        AudioPlayer.getInstance().stop();
        bottomView.setActionVisibility(View.GONE);
        bottomView.reset();
    }

    /**
     * Writes the index only when listenSpeak is true; every call shown here passes true.
     */
    protected void saveCurrentIndex(boolean listenSpeak, int index) {
        if (listenSpeak) {
            CWSys.setSharedInt(ListenSpeakUtil.buildQuestionNoKey(downloadInfo, module, resourcePosition, workId, workUuid), index);
        }
    }

    protected void logState() {
        Log.e(retryTag, "state：" + state);
    }

    /**
     * The parameter shadows the field, so this acts on whichever handler is passed; removing an id
     * that is not queued would also do nothing.
     */
    protected void removeTimerMessage(int messageId, Handler timerHandler) {
        if (timerHandler.hasMessages(messageId)) {
            timerHandler.removeMessages(messageId);
        }
    }

    /**
     * Saves four values under keys that share the download info, module, position, workId and
     * workUuid: the answer list, the given index, the given elapsed time and the exam item count.
     */
    protected void saveAnswers(int index, int elapsedTime) {
        SharedPrefCache.getInstance().saveSerializable(
                ListenSpeakUtil.buildAnswerRecordKey(downloadInfo, module, resourcePosition, workId, workUuid), answers);
        CWSys.setSharedInt(ListenSpeakUtil.buildQuestionNoKey(downloadInfo, module, resourcePosition, workId, workUuid), index);
        CWSys.setSharedInt(ListenSpeakUtil.buildTimeKey(downloadInfo, module, resourcePosition, workId, workUuid), elapsedTime);
        // listenspeakExam must be set before any answer is saved, because its item count is stored.
        CWSys.setSharedInt(ListenSpeakUtil.buildQuestionCountKey(downloadInfo, module, resourcePosition, workId, workUuid), listenspeakExam.getItems().size()
        );
    }

    /**
     * Replaces any earlier answer for the same version and persists the list with the current part
     * and time. Only answers whose type is neither 2 nor 3 are uploaded; buildAnswer sets type 2
     * or 3, so the answers recorded by advanceQuestion are stored but not uploaded.
     */
    protected void recordAnswer(LswAnswer answer) {
        replaceAnswer(answer);
        saveAnswers(bigIndex, timeSpent);
        if (answer.getAnswerType() != 2 && answer.getAnswerType() != 3) {
            uploadAnswer(answer);
        }
    }

    /**
     * Removes every entry with the same versionId, not just the first, then appends the new
     * answer, so the list keeps the order in which questions were last recorded.
     */
    protected void replaceAnswer(LswAnswer answer) {
        Iterator<LswAnswer> iterator = answers.iterator();
        while (iterator.hasNext()) {
            LswAnswer lswAnswer = iterator.next();
            if (lswAnswer.getVersionId().equals(answer.getVersionId())) {
                Log.d("removeexist", "#############remove exist#############");
                iterator.remove();
            }
        }
        answers.add(answer);
    }

    /**
     * Sends one answer when the app is not in debug mode. On success each entry with the same
     * versionId is marked as uploaded (1), given the returned submit part and persisted again. On
     * failure the error is logged and those entries are marked 0.
     */
    private void uploadAnswer(final LswAnswer answer) {
        if (!AppConfig.isDebugMode) {
            LswAnswerManager.getInstance().submitLswAnswer(
                    answer, new RequestCallback() {
                        @Override
                        public void success(Object result) {
                            CWLog.d("retryscore", "###########上传成功############" + answer.getVersionId());
                            RecordSubmitPart submitPart = (RecordSubmitPart) result;
                            if (submitPart != null && answers != null) {
                                for (int i = 0; i < answers.size(); i++) {
                                    LswAnswer mLswAnswer = answers.get(i);
                                    if (mLswAnswer.getVersionId().equals(answer.getVersionId())) {
                                        answers.get(i).setUploadState(1);
                                        answers.get(i).setRecordSubmitPart(submitPart);
                                        // Saved inside the loop, once for each matching entry;
                                        // replaceAnswer keeps at most one match.
                                        saveAnswers(bigIndex, timeSpent);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failed(int retryType, Object result) {
                            // Failures with a retry type are handled exactly like plain failures.
                            failed(result);
                        }

                        @Override
                        public void failed(Object result) {
                            CWLog.d("retryscore", "###########上传失败############" + answer.getVersionId());
                            if (result != null) {
                                ErrorLogReporter.getInstance().logError(0,
                                        result.toString(), "听说模考上传语音评分失败：" + answer.getVersionId() + getUrl());
                            }
                            if (answers != null) {
                                for (int i = 0; i < answers.size(); i++) {
                                    LswAnswer mLswAnswer = answers.get(i);
                                    if (mLswAnswer.getVersionId().equals(answer.getVersionId())) {
                                        answers.get(i).setUploadState(0);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Builds an answer for a type 1 or type 3 question and returns null for any other type. The
     * reference score comes from the part's score entry with the same versionId; if several match,
     * the last one wins. The answer starts with upload state 1.
     */
    private LswAnswer buildAnswer(List<ResourceDetail> resourceList, Questions question) {
        if (ListenSpeakUtil.isAudioQuestionType(question.getType())) {
            List<QuestionScore> questionScoreList = resourceList.get(
                    bigIndex).getScores();
            LswAnswer answer = new LswAnswer();
            answer.setWorkSaveUUid(workUuid);
            answer.setVersionId(question.getVersionId());
            answer.setUploadState(1);
            CWLog.d("retryscore", "########setAnswerType###########" + question.getType());
            for (QuestionScore sc : questionScoreList) {
                if (sc.getQuestionVersionId().equals(question.getVersionId())) {
                    answer.setRefScore(sc.getScore());
                }
            }
            // A choice question becomes answer type 2 with a single content, sid 0. Its reference
            // answer is the id of the last option marked as the answer.
            if (question.getType() == 1) {
                answer.setAnswerType(2);
                List<AnswerContent> answerContents = new ArrayList<>();
                AnswerContent answerContent = new AnswerContent();
                answerContent.setSid(0);
                List<OptionInfo> answerList = question.getOptions();
                if (answerList != null && answerList.size() > 0) {
                    for (OptionInfo option : answerList) {
                        if (option.getIsAnswer() == 1) {
                            answerContent.setRefAnswer(option.getId());
                        }
                    }
                }
                OptionInfo answer1 = questionLayout.getChoicOptionInfo();
                if (answer1 != null) {
                    CWLog.d("retryscore", "#########选择题作答 id##########" + answer1.getId());
                    answerContent.setContent(answer1.getId());
                    answerContents.add(answerContent);
                    answer.setAnswerContents(answerContents);
                } else {
                    answerContent.setContent("");
                    answerContents.add(answerContent);
                    answer.setAnswerContents(answerContents);
                    answer.setAnswer(false);
                    return answer;
                }
            } else if (question.getType() == 3) {
                // A blank question with no blank answer yields null, so nothing is recorded for
                // it.
                if (questionLayout.getBlankAnswer() != null) {
                    answer.setAnswerType(3);
                    answer.setAnswerContents(questionLayout.getBlankAnswer());
                } else {
                    return null;
                }
            } else {
                return null;
            }
            return answer;
        }
        return null;
    }

    /**
     * Acts only when module is null. It logs the missing data, then 10 ms later on TaskExecutor
     * removes the download record, deletes its saved files and finishes. The delay lets preCreate
     * return before the cleanup runs.
     */
    private void handleMissingModule(final Module module, final DownLoadInfo downLoadInfo) {
        if (module == null) {
            ErrorLogReporter.getInstance().logError(0,
                    "Intent 获取数据空", "听说模考从上个页面获取资源为空Module，lsMode：" + action);
            try {
                TaskExecutor.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DownloadDao.remove(downLoadInfo);
                        FileUtils.delete(downLoadInfo.getSavePath());
                        finish();
                    }
                }, 10);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogReporter.getInstance().logError(0,
                        "清理缓存资源异常：" + e.getMessage(), "听说模考从上个页面获取资源为空lsMode：" + action);
            }
        }
    }
}
