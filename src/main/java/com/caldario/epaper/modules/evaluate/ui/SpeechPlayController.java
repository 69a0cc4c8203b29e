/*
 * Drives a read-aloud loop over a list of sentences: play the sentence audio, play a record cue,
 * record and score the learner with the evaluation engine, optionally play a score feedback sound,
 * then move to the next sentence. Player stop events are posted to handler and dispatched by tag
 * in onPlayStopped, so the sequence runs as a chain of callbacks and delayed tasks. currentIndex,
 * answers and recordTimeout are shared by every step. setStopped(true) breaks the chain by
 * stopping audio, cancelling the engine and removing pending tasks.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.evaluate.bean.Sentence;
import com.caldario.epaper.modules.evaluate.bean.SentenceAnswerBean;
import com.caldario.epaper.modules.evaluate.bean.SentencesDetail;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.widget.PlayStateView;
import com.caldario.epaper.widget.evaluate.SentenceSpeechView;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.oralevaluate.IEvaluateEngine;
import com.caldario.libs.oralevaluate.OnEvaluateListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.yunzhisheng.YZSEngine;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.StringUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.utils.ToastUtil;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SpeechPlayController implements OnEvaluateListener {

    /**
     * Callbacks to the screen. Within this controller onProgress receives the current index and
     * the sentence count, and onAnswerRecorded and onSentenceIndexChanged fire once a sentence's
     * answer is stored.
     */
    public static interface SpeechPlayListener {
        public void onScore(int score);

        public void onProgress(int leftSentences, int totalSentences);

        public void onAnswerRecorded(SentenceAnswerBean answer, int index);

        public void onErrorCode(int errorCode);

        public void onSentenceIndexChanged(int currentId, int count);

        public void onRecordStart();

        public void onRecordStop();
    }

    /**
     * Starts as a random value and is replaced by loadSentences when a non-empty id is given. It
     * names both the answer media directory and each record file.
     */
    public String sessionId = UUID.randomUUID().toString();
    public ArrayList<Sentence> sentences = new ArrayList<Sentence>();
    protected Sentence currentSentence;
    protected int mode;
    protected Context context;
    protected SentenceSpeechView speechView;
    protected SpeechPlayListener callback;
    protected PlayStateView playStateView;
    /**
     * Every delayed step and every engine result runs through this Handler, which is bound to the
     * thread that constructs the controller.
     */
    protected Handler handler = new Handler();
    /**
     * The pending tasks are kept in fields so that setStopped can remove them from the handler.
     */
    private StopRecordThread stopTask;
    private NextSentenceThread nextTask;
    private ScoreFeedbackThread feedbackTask;
    private Runnable recordCueTask;
    protected int currentIndex;
    private String contentHash;
    /**
     * Set in onStop to the scored index plus one. restoreIndex uses it to move currentIndex
     * forward.
     */
    private int pendingIndex;

    protected IEvaluateEngine engine;

    protected boolean showScore = true;
    protected boolean stopped = true;

    /**
     * Recording length in milliseconds. It is taken from playback progress plus 2000, and is 10000
     * when there is no progress, on a playback error, or when the value is not positive.
     */
    protected long recordTimeout;

    private ArrayList<SentenceAnswerBean> answers = new ArrayList<SentenceAnswerBean>();

    /**
     * When true, onStop replaces the answer at currentIndex instead of appending one.
     */
    private boolean retrying = false;

    public boolean flag = false;

    public int counter = 0;

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public void setCurrentIndex(int id) {
        this.currentIndex = id;
    }

    /**
     * Resumes after answered sentences: three stored answers set currentIndex to 3, the first
     * unanswered sentence. A null list leaves the index unchanged.
     */
    public void setAnswers(ArrayList<SentenceAnswerBean> answers) {
        this.answers = answers;
        if (this.answers != null) {
            currentIndex = this.answers.size();
        }
    }

    public ArrayList<SentenceAnswerBean> getAnswers() {
        return answers;
    }

    public void setShowScore(boolean showScore) {
        this.showScore = showScore;
    }

    /**
     * Passing false only clears the flag. playSentenceAudio, startRecord and the player's stop
     * callback all check it, and any of them does nothing while stopped.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (this.stopped) {
            AudioPlayer.getInstance().stop();
            if (engine != null) {
                engine.cancel();
            }
            speechView.clearHighlight();

            if (stopTask != null) {
                handler.removeCallbacks(stopTask);
            }

            if (nextTask != null) {
                handler.removeCallbacks(nextTask);
            }

            if (feedbackTask != null) {
                handler.removeCallbacks(feedbackTask);
            }

            if (recordCueTask != null) {
                handler.removeCallbacks(recordCueTask);
            }
        }
    }

    /**
     * Moves only forward: with pendingIndex 4 and currentIndex 2, the index becomes 4 and
     * pendingIndex goes back to 0. Otherwise both stay as they are.
     */
    public void restoreIndex() {
        if (pendingIndex > currentIndex) {
            currentIndex = pendingIndex;
            pendingIndex = 0;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Creates no engine. A subclass using this constructor must set context and speechView itself.
     */
    public SpeechPlayController() {
    }

    /**
     * Creates the YZSEngine and registers this controller for its start, volume, result and error
     * callbacks.
     */
    public SpeechPlayController(SentenceSpeechView speechView, int mode) {
        this.mode = mode;
        this.context = speechView.getContext();
        this.speechView = speechView;
        engine = new YZSEngine(context);
        engine.setEvaluateListener(this);
    }

    public void setCallback(SpeechPlayListener callback) {
        this.callback = callback;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean loadSentences(List<SentencesDetail> allSentences, String content, String sessionId,
                                 final PlayStateView playStateView, long timeOut, boolean append) {
        String[] words;
        this.playStateView = playStateView;
        this.contentHash = StringUtils.md5(content);

        if (!TextUtils.isEmpty(sessionId)) {
            this.sessionId = sessionId;
        }
        if (sentences == null) {
            sentences = new ArrayList<>();
        }
        for (SentencesDetail detail : allSentences) {
            Sentence sen = new Sentence();
            sen.setTextId(detail.getVersionId());
            String text = detail.getName().trim();
            sen.setSentenceMp3(detail.getAudioUrl());
            String textWithoutPunctuation = EvaluateTextUtils.removePunctuation(EvaluateTextUtils.removeBracedSegments(text));
            words = textWithoutPunctuation.split(" |…");
            sen.setText(text);
            List<WordDetail> details = new ArrayList<WordDetail>();
            for (String s : words) {
                WordDetail detail2 = new WordDetail();
                detail2.setText(s);
                detail2.setColor(context.getResources().getColor(AppResources.ColorRes.default_text_color));
                details.add(detail2);
            }
            sen.setWordDetails(details);
            if (!TextUtils.isEmpty(detail.getTranslate())) {
                sen.setTranslate(detail.getTranslate());
            }
            if (append) {
                sentences.add(sen);
            }
        }

        restoreAnswers();

        if (speechView != null) {
            // Mode 21 puts the view into fill-in-the-blank display.
            speechView.setFillblank(mode == 21 ? true : false);
            speechView.setSentences(sentences, playStateView, timeOut);
        }

        return true;
    }

    /**
     * Replaces each of the first answers.size() sentences with the Sentence kept in its answer.
     * Nothing is replaced when there are more answers than sentences.
     */
    private void restoreAnswers() {
        if (answers != null && sentences != null) {
            if (answers.size() <= sentences.size()) {
                for (int i = 0; i < answers.size(); i++) {
                    sentences.set(i, answers.get(i).getSentence());
                }
            }
        }
    }

    public void showCurrent(boolean immediate) {
        if (speechView != null) {
            speechView.addSentenceViews(currentIndex, immediate, false, false);
        }
    }

    public void updateCurrentView(boolean immediate) {
        if (speechView != null) {
            speechView.highlightSentence(currentIndex, immediate);
        }
    }

    /**
     * Returns false once currentIndex has passed the last sentence, for example index 5 of 5
     * sentences.
     */
    public boolean nextSentence() {
        speechView.scrollToTop();
        if (currentIndex < sentences.size()) {
            loadCurrentSentence();
            return true;
        } else {
            return false;
        }
    }

    protected void loadCurrentSentence() {
        currentSentence = sentences.get(currentIndex);
        playSentenceAudio(currentIndex, true);
    }

    /**
     * A null file path becomes an empty string. The record flag is passed as the playback tag, so
     * the stop event falls to the default branch of onPlayStopped and the record cue follows. The
     * highlight timeout uses whatever recordTimeout holds at this moment.
     */
    protected void playSentenceAudio(int sentenceId, boolean record) {
        if (!stopped) {
            String path = sentences.get(sentenceId).getSentenceMp3();
            path = EpaperPathUtils.getFileUrl(path);
            if (path == null) {
                path = "";
            }
            AudioPlayer player = AudioPlayer.getInstance();
            player.setOnPlayListener(playListener).play(path, record);
            speechView.setHighlightTimeout(recordTimeout - 2000);
        }
    }

    /**
     * Errors from the feedback sound ("pcm") are ignored. Otherwise recording still goes ahead:
     * the timeout falls back to 10 s, a toast appears only in mode 1, and the record cue starts 2
     * s later through recordCueTask, which setStopped can cancel.
     */
    protected void onPlayError(Object tag) {
        if (!"pcm".equals("" + tag)) {
            recordTimeout = 10000;
            if (engine != null) {
                engine.cancel();
            }
            if (mode == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        speechView.clearHighlight();
                        Toast toast = Toast.makeText(context, "播放音频失败", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();

                    }
                });
            }

            AudioPlayer.getInstance().stop();

            recordCueTask = new Runnable() {
                @Override
                public void run() {
                    startRecording(currentIndex);

                }
            };
            handler.postDelayed(recordCueTask, 2000);
        }

    }

    /**
     * Only sentence audio sets the timeout; the cue and the feedback sound are skipped. A progress
     * of 3500 gives 5500 ms, and 0 or less gives 10000 ms.
     */
    protected void onPlayProgress(long progress, Object tag) {
        if (!"asideTag".equals(tag) && !"pcm".equals("" + tag)) {
            if (progress <= 0) {
                recordTimeout = 10000;
            } else {
                recordTimeout = progress + 2000;
            }
        }
    }

    /**
     * Dispatches by tag. The end of the cue starts recording, and the end of the feedback sound
     * reports the answer and advances. Anything else is sentence audio, which leads to the cue.
     */
    protected void onPlayStopped(Object tag) {

        if ("asideTag".equals(tag)) {
            startRecord();
        } else if ("pcm".equals(tag)) {
            if (callback != null) {
                // Requires an answer to exist at currentIndex, which onStop adds before the
                // feedback sound plays.
                callback.onAnswerRecorded(answers.get(currentIndex), currentIndex);
                callback.onSentenceIndexChanged(currentIndex, sentences.size());
            }
            advanceSentence();
        } else {
            startRecording(currentIndex);
        }
    }

    /**
     * Plays the cue only for an index inside the list, tagged "asideTag" so that its end triggers
     * startRecord. A NullPointerException is caught and only printed.
     */
    protected void startRecording(int sentenceId) {
        try {
            if (sentenceId < sentences.size()) {
                AudioPlayer.getInstance().play(AppResources.RawRes.repeat_read_start_record, context, "asideTag");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name joins sessionId, the MD5 of the sentence text and the index, so the same sentence
     * at the same index always maps to the same path.
     */
    private File buildRecordFile(Sentence sentence, int id) {
        return new File(EpaperPathUtils.getAnswerMediaDir(sessionId), sessionId + StringUtils.md5(sentence.getText())
                + id + ".mp3");
    }

    /**
     * The engine gets the cleaned text without punctuation, the record path and, when a user is
     * logged in, the user id. StopRecordThread is then posted to stop the engine after
     * recordTimeout. An OutOfMemoryError is caught and only printed.
     */
    protected void startRecord() {
        try {
            if (!stopped) {
                Sentence sentence = sentences.get(currentIndex);
                String text = EvaluateTextUtils.cleanBracedText(sentence.getText());
                String textWithoutPunctuation = EvaluateTextUtils.removePunctuation(text);
                engine.setText(textWithoutPunctuation);

                File recordFile = buildRecordFile(sentence, currentIndex);
                engine.setRecordPath(recordFile.getAbsolutePath());

                if (recordTimeout <= 0) {
                    recordTimeout = 10000;
                }
                speechView.setTimeout(recordTimeout);
                UserInfoBase userInfo = EApplication.getInstance().getUserInfo();
                if (userInfo != null) {
                    engine.setUid(String.valueOf(userInfo.getUserId()));
                }

                engine.start();

                if (callback != null) {
                    callback.onRecordStart();
                }

                stopTask = new StopRecordThread();
                handler.postDelayed(stopTask, recordTimeout);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs a non-null engine. The engine's result arrives later through onStop.
     */
    public void stopRecord() {
        engine.stop();
        if (callback != null) {
            callback.onRecordStop();
        }
    }


    /**
     * Stop events are posted to handler and dropped while stopped, so onPlayStopped runs on the
     * handler's thread. Progress and errors are handled directly in the calling thread.
     */
    protected OnPlayListener playListener = new OnPlayListener() {

        @Override
        public void stop(final Object tag) {
            if (!stopped) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlayStopped(tag);
                    }
                });
            }
        }

        @Override
        public void onReadPlayer(final long progress, final Object tag) {
            onPlayProgress(progress, tag);
        }

        @Override
        public void onPlayStart(Object tag) {

        }

        @Override
        public void onPlaying(long currentTime, long totalTime) {
            speechView.setProgress((int) currentTime, (int) totalTime);
        }

        @Override
        public void onBuffer(Object tag, long currentTime, long totalTime) {

        }

        @Override
        public void onError(int errorType, Object tag) {
            onPlayError(tag);
        }

    };

    /**
     * NextSentenceThread is only used as a Runnable here and runs on the handler's thread after
     * one second.
     */
    protected void advanceSentence() {
        nextTask = new NextSentenceThread();
        handler.postDelayed(nextTask, 1000);
    }

    @Override
    public void onInit(int status) {

    }

    @Override
    public void onError(int code) {
        if (callback != null) {
            callback.onErrorCode(code);
        }
    }

    @Override
    public void onError(IOralEvalSDK sdk, SDKError error, IOralEvalSDK.OfflineSDKError offlineError) {
        // SDK errors are all reported as code 0.
        if (callback != null) {
            callback.onErrorCode(0);
        }
    }

    /**
     * Cleared when any volume sample above 40 arrives, and set again after each result, so each
     * sentence is judged on its own samples.
     */
    private boolean needVolumeTip = true;

    @Override
    public void onStart() {

    }

    @Override
    public void onVolume(int volume) {
        if (volume > 40) {
            needVolumeTip = false;
        }
    }

    /**
     * The score goes through passThrough and is written back into the result before the posted
     * runnable reads it.
     */
    @Override
    public void onStop(final int status, final EvaluateResult result) {
        if (result == null) {
            onError(-100);
            CWLog.d("SpeechPlayController", "评测错误  结果为空=onError(-100)");
            return;
        }

        float score = EvaluateTextUtils.passThrough(result.getScore());
        result.setScore(score);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (status == -2) {
                }
                pendingIndex = currentIndex;
                int score = (int) result.getScore();

                if (callback != null) {
                    callback.onScore(score);
                }
                speechView.applyEvaluateResult(result, currentSentence, false);

                // A retry stores its answer in place and moves currentIndex to the last sentence,
                // so NextSentenceThread finds no next sentence to load.
                if (retrying) {
                    answers.set(currentIndex,
                            new SentenceAnswerBean(currentSentence, buildRecordFile(currentSentence, currentIndex)
                                    .getAbsolutePath(), (int) recordTimeout));
                    currentIndex = (sentences.size() - 1);
                } else {
                    // Appending keeps answers aligned with the sentence indexes only while
                    // sentences are answered in order from answers.size(), which setAnswers sets
                    // up.
                    answers.add(new SentenceAnswerBean(currentSentence, buildRecordFile(currentSentence, currentIndex)
                            .getAbsolutePath(), (int) recordTimeout));
                }

                ++pendingIndex;

                feedbackTask = new ScoreFeedbackThread();
                feedbackTask.setResult(result);
                feedbackTask.setScore(score);
                // 音量过低提示
                if (evaluatedCount <= 3 && score < 80 && needVolumeTip) {
                    ToastUtil.INSTANCE.toastCenter(context, AppResources.StringRes.read_sound_too_low_tips,
                            AppResources.DrawableRes.ic_increase_volume);
                }
                Log.e("SpeechPlayController", "score retryscore2: " + currentIndex);

                needVolumeTip = true;
                // The last sentence or a retry waits 2 s before feedback; other sentences wait 1
                // s.
                if (currentIndex == sentences.size() - 1 || retrying) {
                    handler.postDelayed(feedbackTask, 2000);
                } else {
                    handler.postDelayed(feedbackTask, 1000);
                }
            }
        });

    }

    /**
     * The count is static, so it is shared by all controllers, and this class never resets it.
     */
    public static int evaluatedCount = 0;
    /* 评测开始 */
    @Override
    public void onStartOralEval() {
        evaluatedCount++;
        Log.e("SpeechPlayController", "onStartOralEval:句子" + evaluatedCount);
    }

    /**
     * Advances only when a next sentence exists: with 5 sentences at index 4 it does nothing and
     * gives no progress callback.
     */
    class NextSentenceThread extends Thread {
        @Override
        public void run() {
            if (currentIndex < sentences.size() - 1) {
                currentIndex++;
                if (currentIndex <= sentences.size()) {
                    loadCurrentSentence();
                    if (callback != null) {
                        callback.onProgress(currentIndex, sentences.size());
                    }
                }
            }

        }
    }

    /**
     * Carries the result and the integer score from onStop to handleResult when the delay ends.
     */
    class ScoreFeedbackThread extends Thread {
        private EvaluateResult result;
        private int score;

        public void setResult(EvaluateResult result) {
            this.result = result;
        }

        public void setScore(int score) {
            this.score = score;
        }

        @Override
        public void run() {
            handleResult(result, score);
        }
    }

    /**
     * Posted by startRecord to end recording after recordTimeout.
     */
    class StopRecordThread extends Thread {
        @Override
        public void run() {
            stopRecord();
        }

    }

    /**
     * With showScore on, the answer is reported and the controller advances only when the feedback
     * sound stops (the "pcm" branch of onPlayStopped). Otherwise both happen here at once.
     */
    private void handleResult(EvaluateResult result, int score) {
        if (showScore) {
            playScoreFeedback(score);
        } else {
            if (callback != null) {
                callback.onAnswerRecorded(answers.get(currentIndex), currentIndex);
                callback.onSentenceIndexChanged(currentIndex, sentences.size());
            }
            advanceSentence();
        }
    }

    /**
     * Bands: below 20, 20–59, 60–69, 70–79, and 80 or more. For example, 65 picks a low icon. It
     * plays with the "pcm" tag.
     */
    protected void playScoreFeedback(float score) {
        int scoreTip;
        if (score < 20) {
            scoreTip = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelTopIcons);
        } else if (score >= 20 && score < 60) {
            scoreTip = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelLowestIcons);
        } else if (score >= 60 && score < 70) {
            scoreTip = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelLowIcons);
        } else if (score >= 70 && score < 80) {
            scoreTip = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelMidIcons);
        } else {
            scoreTip = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelHighIcons);
        }
        AudioPlayer.getInstance().play(scoreTip, context, "pcm");
    }

    /**
     * Sets url on each answer whose sound path equals localPath or is a prefix of it, and only
     * where no URL is stored yet. Any exception, such as a null sound path, stops the loop and is
     * only printed.
     */
    public void bindLiYunUrl(String localPath, String url) {
        if (answers != null) {
            try {
                for (SentenceAnswerBean ab : answers) {
                    if (localPath.equals(ab.getSoundUrl()) || localPath.startsWith(ab.getSoundUrl())) {
                        if (ab.getUrlLiYun() == null || "".equals(ab.getUrlLiYun())) {
                            ab.setUrlLiYun(url);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
