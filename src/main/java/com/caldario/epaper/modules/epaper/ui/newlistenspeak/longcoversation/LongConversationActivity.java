/*
 * Runs one long-conversation listening and speaking item as a state machine kept in the field
 * state. The sequence is an optional start prompt, then the big stem audio, then for each small
 * question a look countdown, repeated attachment audio, a ready countdown, an answer prompt with
 * an answer countdown, and an end prompt. Two callbacks move it forward: timerHandler's message 2
 * ticks once a second and calls onStateChanged when countdownSeconds reaches zero, and
 * playListener.stop fires when any audio ends and picks the next phase from state. The skip button
 * can cut either path short. After the last small question the answers collected by questionLayout
 * are returned through finishWithResult.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.longcoversation;

import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.Attachments;
import com.caldario.epaper.modules.epaper.bean.ModuleSet;
import com.caldario.epaper.modules.epaper.bean.OptionDetail;
import com.caldario.epaper.modules.epaper.bean.QuestionRule;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.BaseConversationActivity;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil.State;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.ProgessBeakPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 长对话
 */
public class LongConversationActivity extends BaseConversationActivity {
    private LongConversationBottomView bottomView;
    protected LongCoversataionQuestionLayout questionLayout;

    protected TextView bottomNoText;
    protected ProgessBeakPoint bottomProgress; // 底部的进度条
    protected SeekBar scoreSeekBar;

    /**
     * Index into resourceDetail.getQuestions(); advanceToNextQuestion only ever increments it, and
     * playListener.stop reads the question at this index in every state, so it must stay inside
     * the list while audio plays.
     */
    protected int questionIndex = 0; // 小题索引
    protected int childIndex = -1; // 子题索引
    /**
     * The tick stops rescheduling once this is zero, so setting it to zero and calling
     * onStateChanged, as the skip button does, ends a phase at once.
     */
    protected int countdownSeconds; // 每题眼看耳听口说的总时间s
    protected int elapsedSeconds; // 每一小段时间流过的秒数,即已提前进入的时间
    protected State state = State.START;
    /**
     * Set from the rule's audio view count in playAttachmentAudio and lowered by one each time
     * attachment audio ends; the audio repeats only while the lowered value is still above zero.
     */
    protected int remainingPlays; // 还会自动播放音频的次数
    /**
     * Only mode 1 starts the answer countdown and handles the answer and end-prompt steps in
     * onStateChanged and playListener.stop.
     */
    protected int mode = 1; // 模式
    protected boolean isPlayingAgain = false; // 是否再次播放
    protected boolean isAttachmentMode = false; // 是否在播放附件音频

    public ScrollView scrollView;

    boolean isReady = false;
    /**
     * Read only in the ANSWER branch of onStateChanged, where it sends the flow straight to the
     * next question instead of playing the end prompt.
     */
    protected boolean isSkipping = false;

    /**
     * Message 2 is the one-second countdown tick shared by the look, ready and answer phases; each
     * tick removes any other pending tick first, so two countdowns never run side by side.
     */
    protected Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }

            switch (msg.what) {

                case 2:
                    // Worked example: a phase started with 10 runs its first tick at once and
                    // shows 9, then ticks once a second down to 0. The tick a second later sees
                    // zero and calls onStateChanged, so the phase lasts about 10 seconds.
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        elapsedSeconds++;

                        removeMessages(2);
                        // Only the look, ready and answer states have a label; in any other state
                        // the tick still counts down but schedules no further tick, so the
                        // countdown stops there.
                        int timerResId = -1;
                        switch (state) {
                            case LOOK_SMALL_QUESTION:
                            case LOOK_CHILD_QUESTION:
                                timerResId = AppResources.StringRes.look_question;
                                break;
                            case READY_SMALL_QUESTION:
                            case READY_CHILD_QUESTION:
                                timerResId = AppResources.StringRes.ready_read;
                                break;
                            case ANSWER:
                                timerResId = AppResources.StringRes.answer_question;
                                break;
                        }
                        if (timerResId > 0) {
                            sendEmptyMessageDelayed(2, 1000);
                            String timerRes = getString(AppResources.StringRes.tip_timer2, getString(timerResId), String.valueOf(countdownSeconds));
                            Spannable sb = new SpannableString(timerRes);
                            // The green span starts just after the first 余 in the formatted text
                            // and runs to its end; if the text has no 余, indexOf gives -1 and the
                            // whole text is coloured.
                            sb.setSpan(new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.color_light_green)), timerRes.toString().indexOf("余") + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            boolean isNextTipsRunTime = false;
                            // During the answer phase isLastQuestion, given the current detail and
                            // questionIndex, decides the last argument to updateTimerTips; the
                            // other phases pass 2 and false instead.
                            if (timerResId == AppResources.StringRes.answer_question) {
                                final ResourceDetail detail = resourceDetail;
                                isNextTipsRunTime = isLastQuestion(detail, questionIndex);
                            }
                            if (timerResId == AppResources.StringRes.answer_question)
                                bottomView.updateTimerTips(sb, elapsedSeconds, true, View.INVISIBLE, state, isNextTipsRunTime);
                            else
                                bottomView.updateTimerTips(sb, elapsedSeconds, true, 2, state, false);
                        }
                    } else {
                        // A countdown that runs out on its own clears the skip flag before
                        // changing state. As a result, onStateChanged(ANSWER) skips the end prompt
                        // only when the skip button called it.
                        isSkipping = false;
                        cancelMessage(2, timerHandler);
                        // A NullPointerException thrown while changing state is caught here, so it
                        // does not escape the tick handler.
                        try {
                            onStateChanged(state);
                        } catch (NullPointerException npe) {
                        }
                    }

                    break;
            }
        }

    };
    private double lookDuration;

    /**
     * Keeps only attachments with file type 2 that have a non-empty url, turning each into a full
     * address with EpaperPathUtils.getFileUrl. When at least one is kept, attType becomes the play
     * count that playAttachmentAudio uses and the list replaces attachmentUrls. Otherwise the
     * index goes back to -1 and the list is emptied, so setupRightButton goes straight to the
     * ready phase.
     */
    protected void prepareAttachmentAudio(OptionDetail optionDetail, int attType, int answerTime, int lookTime, boolean isTitle) {
        final List<Attachments> attsUrls = optionDetail.getAttachments();
        List<String> urls = new ArrayList<>();
        // With no attachments at all, the previous question's audio list is emptied so it cannot
        // play again on this question.
        if (attsUrls == null || attsUrls.isEmpty()) {
            attachmentViewIndex = -1;
            attachmentUrls.clear();
            return;
        }
        for (int i = 0; i < attsUrls.size(); i++) {
            Attachments urlObj = attsUrls.get(i);
            if (urlObj == null) {
                continue;
            }
            String url = urlObj.getUrl();
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            int type = urlObj.getFileType();
            switch (type) {
                case 2:
                    urls.add(EpaperPathUtils.getFileUrl(url));
                    break;
            }
        }
        if (!urls.isEmpty()) {
            attachmentViewIndex = attType;
            attachmentUrls = urls;
        } else {
            attachmentViewIndex = -1;
            attachmentUrls.clear();
        }

    }

    @Override
    protected void findViews() {
        super.findViews();
        scrollView = (ScrollView) findViewById(AppResources.IdRes.ls_container);

        questionLayout = (LongCoversataionQuestionLayout) findViewById(AppResources.IdRes.question_layout);
        // hideTitle is private and set only at its declaration, so the title is always hidden.
        if (hideTitle) {
            questionLayout.setTitleVisibility(View.GONE);
        }
        bottomView = (LongConversationBottomView) findViewById(AppResources.IdRes.ls_bottom_view);
        bottomProgress = (ProgessBeakPoint) findViewById(AppResources.IdRes.bottom_progress);
        bottomNoText = (TextView) findViewById(AppResources.IdRes.bottom_no);
        scoreSeekBar = (SeekBar) findViewById(AppResources.IdRes.seek_bar_make_score);
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_long_coversation;
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        bottomView.setOnSkipListener(skipListener);
    }

    @Override
    protected void init() {
        super.init();
        // The player is a single shared instance, so registering here routes the end of every
        // prompt and attachment to playListener.stop, which drives the state machine.
        AudioPlayer.getInstance().setOnPlayListener(playListener);
    }


    @Override
    protected void loadData() {
        // With no detail nothing starts. With isPlayStart the bottom bar stays hidden until the
        // start-exam prompt ends; playListener.stop in START then shows it and begins the big
        // stem.
        if (resourceDetail == null) {
            return;
        }
        if (resourceDetail.getTemplateSettings() != null) {
            questionLayout.setBigStemFromDetail(resourceDetail, curNo, questionIndex);
        }

        if (isPlayStart) {
            bottomView.setVisibility(View.GONE);
            state = State.START;
            AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.startExamId,
                    activity, null);
        } else {
            showBigQuestionStem(resourceDetail);
        }
    }

    /**
     * Receives the phase that just ended, from a countdown reaching zero or from the skip button,
     * and starts the next one. Look leads to the attachment audio or the ready phase, and ready
     * leads to the answer prompt. Answer (mode 1 only) leads to the end prompt or, after a skip,
     * straight to the next question. Other states only reset the counters and the timer.
     */
    protected void onStateChanged(State state) {
        countdownSeconds = 0;
        elapsedSeconds = 0;
        bottomView.resetTimer(this.state);
        bottomView.setNextTipsVisibility(View.INVISIBLE);
        switch (state) {
            case LOOK_CHILD_QUESTION:
                // lookDuration holds the last look time, so these per-user flags are written only
                // when the question had a look phase; the ready branch checks the same look time,
                // not the ready time.
                if (lookDuration > 0) {
                    CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_READ" + getUserInfoBase().getUserId(), true);
                }
                this.state = State.CHILD_QUESTION_STEM;
                setupRightButton();
                break;
            case READY_CHILD_QUESTION:
                if (lookDuration > 0) {
                    CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_PREPARE" + getUserInfoBase().getUserId(), true);
                }
                startAnswerPhase();
                break;
            case ANSWER:
                CWLog.i(TAG, "答题/录音结束自动切换到下一题");
                if (mode == 1) {
                    CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_ANSWER" + getUserInfoBase().getUserId(), true);
                    Log.d("RemoveAllViews", "########ls_bottom_view.setStateBarVisibility(View.VISIBLE)#########");
                    bottomView.setStateBarVisibility(View.VISIBLE);
                    // Answers are locked before the end prompt plays or the next question is
                    // shown.
                    questionLayout.setChildrenEnabled(false);

                    if (isSkipping) {
                        isSkipping = false;
                        onQuestionDone(resourceDetail);
                    } else {
                        this.state = State.END_AUDIO;
                        bottomView.setAnswerState(false);
                        refreshState();
                        AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.endAnswerId,
                                this, null);
                    }
                }
                break;
        }
    }


    /**
     * Empty here; every phase start calls it after setting state, so an override sees the new
     * state.
     */
    protected void refreshState() {
    }

    /**
     * Opens the look countdown of a small question with its child questions enabled.
     * remainingPlays is zeroed here and set again only when attachment audio starts.
     */
    protected void startLookPhase(int time) {
        questionLayout.setChildrenEnabled(true);
        bottomView.setTipsVisibility(View.GONE);
        state = State.LOOK_CHILD_QUESTION;
        remainingPlays = 0;
        countdownSeconds = time;
        lookDuration = time;
        refreshState();
        elapsedSeconds = 0;
        bottomView.setMaxTime(countdownSeconds);
        cancelMessage(2, timerHandler);
        timerHandler.sendEmptyMessage(2);
        // Posted rather than run inline so it runs after the current work finishes; it scrolls
        // down by the stem's measured height.
        timerHandler.post(new Runnable() {
            @Override
            public void run() {
                int h = questionLayout.stemLayout.getHeight();
                scrollView.smoothScrollTo(0, h);
            }
        });
    }

    protected void onQuestionDone(ResourceDetail resourceDetail) {
        bottomView.setTipsVisibility(View.GONE);
        advanceToNextQuestion(resourceDetail);
    }

    /**
     * When this item has no further question, the last item of the paper (unless listenMode is 3)
     * plays the end-exam prompt and finishes when that prompt ends, while any other item finishes
     * at once with curNo + 1. Example: with 3 questions and questionIndex 2, the check 2 >= 3 - 1
     * ends the item.
     */
    protected void advanceToNextQuestion(ResourceDetail resourceDetail) {
        if (!isFinishing()) {
            List<Questions> qs = resourceDetail.getQuestions();
            if (qs == null || questionIndex >= qs.size() - 1) {
                if (!isFinishing()) {
                    bottomView.resetTimer(state);
                    if (listenMode != 3 && curNo == (totalNum - 1)) {
                        state = State.END;
                        AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.endExamId, this,
                                null);
                    } else {
                        finishWithResult(getAnswers(), curNo + 1, false, false, true);
                    }
                }
                return;
            }
            animateOutQuestion();
            questionIndex++;
            childIndex = 0;
            Questions question = qs.get(questionIndex);
            int type = question.getType();
            // A question whose type is not an audio type is skipped with a toast by recursing,
            // which moves questionIndex on again and can reach the end-of-item branch.
            if (!ListenSpeakUtil.isAudioQuestionType(type)) {
                showToastError(AppResources.StringRes.question_type_not_exist);
                advanceToNextQuestion(this.resourceDetail);
                return;
            }
            questionLayout.setTitle(curNo, questionIndex);
            // Stem text is sort, then 、, then the body when sort is set, and the body alone
            // otherwise; showSmallQuestion sets the same text again.
            String stemStr = question.getSort() != null && !"".equals(question.getSort()) ? question.getSort() + "、" + question.getTrunk().getBody() : question.getTrunk().getBody();
            questionLayout.setSmallQuestionStem(stemStr);
            showCurrentQuestion();

        }
    }

    protected void animateOutQuestion() {
        questionLayout.clear();
        scrollView.startAnimation(AnimationUtils.loadAnimation(this, AppResources.AnimRes.right_enter));
        questionLayout.setCurrentIndex(-1);
    }

    /**
     * Runs after the look phase: plays the attachment audio when prepareAttachmentAudio kept any,
     * otherwise starts the ready countdown from the current question's rule.
     */
    public void setupRightButton() {
        if (attachmentUrls.size() > 0) {
            playAttachmentAudio(attachmentViewIndex, attachmentUrls);
        } else {
            startReadyPhase(resourceDetail.getQuestions().get(questionIndex).getListeningAndSpeakingRule().getReadyTime());
        }
    }

    protected void startReadyPhase(int time) {
        remainingPlays = 0;
        state = State.READY_CHILD_QUESTION;
        refreshState();
        countdownSeconds = time;
        elapsedSeconds = 0;
        bottomView.setMaxTime(countdownSeconds);
        cancelMessage(2, timerHandler);
        timerHandler.sendEmptyMessage(2);
    }

    /**
     * The answer countdown does not start here; it starts in playListener.stop when this
     * start-answer prompt ends, using the rule's answer time.
     */
    protected void startAnswerPhase() {
        try {
            state = State.ANSWER;
            questionLayout.setChildrenEnabled(true);
            refreshState();
            AudioPlayer.getInstance().play(ListenSpeakUtil.ExamStatusIds.startAnswerId, this,
                    null);
        } catch (NullPointerException e) {
            Log.e(TAG, "startAnswerQuestion: Exception");
        }
    }

    protected void cancelMessage(int what, Handler handler) {
        if (handler.hasMessages(what)) {
            handler.removeMessages(what);
        }
    }

    /**
     * The immediate tick lowers countdownSeconds at once, so the first value shown is one below
     * the time that was set.
     */
    protected void restartCountdown() {
        cancelMessage(2, timerHandler);
        timerHandler.sendEmptyMessage(2);
    }

    /**
     * Only the first URL is played, and repeats are requested from playListener.stop. Example:
     * index 2 gives remainingPlays 2; the first end lowers it to 1 and asks for a replay with the
     * play-again label, and the second end lowers it to 0 and starts the ready phase.
     */
    protected void playAttachmentAudio(int index, final List<String> urls) {
        if (index != -1) {
            remainingPlays = index;
        }
        isAttachmentMode = true;
        bottomView.showPlayState(mode);
        isPlayingAgain = false;
        AudioPlayer.getInstance().play(urls.get(0));
        refreshState();
    }

    /**
     * Sets up a small question in order: stem, trunk attachments tied to the bottom seek bar, the
     * attachment play list, the child questions, then the look countdown. Without a rule the
     * question is shown but no countdown starts.
     */
    protected void showSmallQuestion(ResourceDetail resourceDetail, Questions question) {
        state = State.SMALL_QUESTION_STEM;
        refreshState();
        OptionDetail trunk = question.getTrunk();
        String stemStr = question.getSort() != null && !"".equals(question.getSort()) ? question.getSort() + "、" + trunk.getBody() : trunk.getBody();
        questionLayout.setSmallQuestionStem(stemStr);
        questionLayout.addAttachments(trunk, bottomView.getSeekBarView());
        QuestionRule rule = question.getListeningAndSpeakingRule();
        if (rule != null) {
            int audioViews = rule.getAudioViews();
            int lookTime = rule.getLookTime();
            prepareAttachmentAudio(trunk, audioViews, 0, lookTime, true);
            showChildQuestions(resourceDetail, uuid);
            startLookPhase(lookTime);
        }
    }

    /**
     * Adds every child of the current question to questionLayout with its index, the child count,
     * the question code and savedAnswers, leaving childIndex at the last child.
     */
    private void showChildQuestions(ResourceDetail resourceDetail, String questionCode) {
        if (questionIndex >= resourceDetail.getQuestions().size()) {
            return;
        }
        Questions question = resourceDetail.getQuestions().get(questionIndex);
        List<Questions> childQuestions = question.getChildren();
        if (childQuestions == null || childQuestions.isEmpty()) {
            return;
        }
        for (int i = 0; i < childQuestions.size(); i++) {
            childIndex = i;
            Questions child = childQuestions.get(childIndex);
            questionLayout.addChildQuestion(resourceDetail, question, child, childIndex, questionCode, savedAnswers, childQuestions.size());

        }
    }

    /**
     * With playStemAudio the big stem audio plays highlighted and the first small question follows
     * from playListener.stop; without it the first small question is shown at once.
     */
    protected void showBigQuestionStem(ResourceDetail resourceDetail) {
        state = State.BIG_QUESTION_STEM;
        refreshState();
        if (resourceDetail != null) {
            ModuleSet moduleSet = resourceDetail.getTemplateSettings();
            if (playStemAudio) {
                AudioPlayer.getInstance().play(EpaperPathUtils.getFileUrl(moduleSet.getAudioUrl()));
                bottomView.showPlayState(mode);
                questionLayout.setBigStemHighLight(true);
            } else {
                showCurrentQuestion();
            }
        }
    }


    /**
     * Clears the big stem highlight and passes the question at questionIndex, or null when the
     * index is past the list, to showSmallQuestion.
     */
    private void showCurrentQuestion() {
        questionLayout.setBigStemHighLight(false);
        Questions question = null;
        List<Questions> questions = resourceDetail.getQuestions();
        if (questions != null && questionIndex < questions.size()) {
            question = resourceDetail.getQuestions().get(questionIndex);
        }
        showSmallQuestion(resourceDetail, question);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending ticks and queued messages on both handlers are dropped so none of them reaches
        // the destroyed screen.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public ArrayList<LswAnswer> getAnswers() {
        ArrayList<LswAnswer> lswAnswerArrayList = questionLayout.getLswAnswersOfSamllQuestions();
        // An empty list is reported to ErrorLogReporter along with listenMode, but it is still
        // returned.
        if (lswAnswerArrayList.size() <= 0) {
            ErrorLogReporter.getInstance().logError(0, "返回的lswAnswerArrayList为null", "长对话页面" + listenMode);
        }
        return lswAnswerArrayList;

    }

    private boolean hideTitle = true;
    private int attachmentViewIndex = -1;
    private List<String> attachmentUrls = new ArrayList<>();

    /**
     * During the big stem, skip stops the audio and shows the first question, as the stem's end would.
     * Elsewhere it ends the countdown now and marks a skip, so the answer phase skips its end
     * prompt.
     */
    View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (state) {
                case BIG_QUESTION_STEM:
                    AudioPlayer.getInstance().stop();
                    showCurrentQuestion();
                    break;
                default:
                    cancelMessage(2, timerHandler);
                    countdownSeconds = 0;
                    isSkipping = true;
                    onStateChanged(state);
                    break;
            }
        }
    };

    /**
     * A single listener serves every audio on this screen, so each callback branches on state to
     * tell which audio it is.
     */
    private OnPlayListener playListener = new OnPlayListener() {

        @Override
        public void onPlaying(long duration, long currentTime) {
            if (isFinishing()) {
                return;
            }

            switch (state) {
                case SMALL_QUESTION_STEM:
                case CHILD_QUESTION_STEM:
                    // Progress updates are ignored while canPlay is false, which playListener.stop
                    // sets when it queues a repeat.
                    if (!canPlay) {
                        return;
                    }
                    elapsedSeconds = (int) currentTime;
                    bottomView.setMaxTime((int) duration);
                    // The cast binds before the division. Example: duration 65000 and currentTime
                    // 20500 give 44500, and dividing by 1000 shows 44; the progress bar receives
                    // the raw values.
                    int remainingSeconds = (int) (duration - currentTime) / 1000;
                    String str1 = getString(isPlayingAgain ? AppResources.StringRes.tip_play_again : AppResources.StringRes.tip_play);
                    String playRes = getString(AppResources.StringRes.tip_timer2, str1, remainingSeconds + "");
                    Spannable sb = new SpannableString(playRes);
                    sb.setSpan(new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.color_light_green)), playRes.toString().indexOf("余") + 1, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bottomView.updateTimerTips(sb, elapsedSeconds, false, -1, state, false);
                    break;
                case BIG_QUESTION_STEM:
                    elapsedSeconds = (int) currentTime;
                    int remainSecond = (int) (duration - currentTime) / 1000;
                    String str0 = getString(isPlayingAgain ? AppResources.StringRes.tip_play_again : AppResources.StringRes.tip_play);
                    String playRes0 = getString(AppResources.StringRes.tip_timer2, str0, remainSecond + "");
                    Spannable sb1 = new SpannableString(playRes0);
                    sb1.setSpan(new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.color_light_green)), playRes0.toString().indexOf("余") + 1, sb1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bottomView.updateTimerTips(sb1, 0, true, 3, state, false);
            }
        }

        @Override
        public void onError(int errCode, Object obj) {
            if (isFinishing()) {
                return;
            }

            // Treated like a finished playback by calling stop, so the state machine still moves
            // on after a failed audio.
            ToastUtil.INSTANCE.toastCenterError(AppResources.StringRes.play_audio_fail);
//            重置暂停按钮状态
            playListener.stop(obj);
        }

        @Override
        public void stop(Object obj) {
            if (isFinishing()) {
                return;
            }

            // Once a result has been set, later audio endings are ignored.
            if (resultSet) {
                return;
            }
//            题干播放完毕后显示第一张题目
            bottomView.setPlayBtnState(false);
            // Read before the switch in every state, so questions must exist and questionIndex
            // must be in range even for the start prompt.
            Questions question = resourceDetail.getQuestions().get(questionIndex);
            switch (state) {
                case START:
                    bottomView.setVisibility(View.VISIBLE);
                    showBigQuestionStem(resourceDetail);
                    break;
                case BIG_QUESTION_STEM:
                    // The big stem has finished playing: a per-user flag is stored and the first
                    // small question is shown.
                    CWSys.setSharedBoolean("SHARE_KEY_LSW_TIPS_PLAY" + getUserInfoBase().getUserId(), true);
                    showCurrentQuestion();
                    break;
                case SMALL_QUESTION_STEM:
                case CHILD_QUESTION_STEM:
                    bottomView.resetTimer(state);

                    remainingPlays--;
                    if (remainingPlays > 0) {
                        isPlayingAgain = true;
                        canPlay = false;
                        Message message = new Message();
                        message.what = 101;
                        message.obj = obj;
                        // The repeat goes to message 101 on the inherited handler after 300 ms,
                        // carrying the same player object; the return keeps the ready phase from
                        // starting.
                        handler.sendMessageDelayed(message, 300);
                        return;
                    } else {
                        isPlayingAgain = false;
                    }
                    //重置行为
                    elapsedSeconds = 0;
                    remainingPlays = 0;
                    // A repeat still queued is dropped before the ready countdown starts.
                    cancelMessage(101, handler);
                    //准备自动答题
                    QuestionRule rule = resourceDetail.getQuestions().get(questionIndex).getListeningAndSpeakingRule();
                    startReadyPhase(rule.getReadyTime());
                    break;
                case READY_CHILD_QUESTION:
                    startAnswerPhase();
                    break;
                case ANSWER:
                    // The start-answer prompt has ended, so the answer countdown is loaded from
                    // the rule; only mode 1 starts it ticking.
                    countdownSeconds = question.getListeningAndSpeakingRule().getAnswerTime();
                    bottomView.setMaxTime(countdownSeconds);
                    elapsedSeconds = 0;
                    if (mode == 1) {
                        //允许录音并计时
                        restartCountdown();
                    }
                    break;
                case END_AUDIO:
                    // The end prompt has ended; in mode 1 the flow moves to the next question.
                    if (mode == 1) {
                        onQuestionDone(resourceDetail);
                    }
                    break;
                case END:
                    // The end-exam prompt has ended, so the item finishes with the collected
                    // answers and the next item index.
                    finishWithResult(getAnswers(), (curNo + 1), false, false, true);
                    break;
            }
        }

        @Override
        public void onPlayStart(Object obj) {

        }

        @Override
        public void onReadPlayer(long duration, Object obj) {

        }

        @Override
        public void onBuffer(Object obj, long progress, long duration) {

        }
    };

}
