/*
 * Base for repeat-reading oral evaluators: it creates the YZSEngine, receives its callbacks, and
 * keeps one AnswerRecorder per item in recorders, addressed by currentIndex. An engine error ends
 * in one of two ways: a stop with code -3 and a prompt dialog, or a stop with code -2 that carries
 * a random fallback score. recordScore keeps each item's best score and plays a feedback clip
 * chosen by score band, unless state marks an error or the code-7 stop. Subclasses must call
 * initEngine and fill recorders before results arrive.
 */
package com.caldario.epaper.modules.evaluate.repeatread;

import android.content.Context;
import android.os.Handler;

import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.oralevaluate.IEvaluateEngine;
import com.caldario.libs.oralevaluate.OnEvaluateListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.yunzhisheng.YZSEngine;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.widget.CWToast;

import java.util.ArrayList;
import java.util.Random;

public abstract class AbstractOralEvaluator implements OnEvaluateListener {

    public static interface EvaluateCallback {

        void onProgress(int index, int fullMarks);


        void onEvaluateFinished(final ArrayList<WorkAnswers<RepeatAnswerInfo>> wordAnswers, final ArrayList<AnswerRecorder> recorders, final String workId);

        void onAnswerEvaluated(final Answer answer, final ArrayList<WorkAnswers<RepeatAnswerInfo>> wordAnswers, final ArrayList<AnswerRecorder> recorders, final String workId, final int index);
        void onVolumeChanged(final float volume);
        void onRecordEvaluated(final AnswerRecorder answerRecorder, final EvaluateResult result);
    }

    /**
     * isErrorState counts -1, -2 and -3 as errors, and onError code 7 sets 5; either silences
     * playScoreSound.
     */
    protected int state = 0;
    protected long timeoutMillis = 3500;
    protected int delayMillis;//延迟录音
    protected int scoreLimit;//分数线
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so posted
     * dialogs and toasts run there.
     */
    protected Handler handler = new Handler();
    protected int retryCount = 0;
    protected int maxRetry;
    protected IEvaluateEngine engine;
    protected int totalCount;
    public int recordCount;
    public ArrayList<AnswerRecorder> recorders;
    protected Context context;
    public ArrayList<WorkAnswers<RepeatAnswerInfo>> workAnswers = new ArrayList<>();
    public String currentAnswerId;
    public int currentIndex;
    protected boolean evaluating = false;
    protected boolean enabled = true;

    protected AbstractOralEvaluator(Context context) {
        this.context = context;
        this.delayMillis = 1000;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Registers this object as the listener, so the engine's onInit and onError calls land in this
     * class.
     */
    protected void initEngine() {
        engine = new YZSEngine(context);

        engine.setEvaluateListener(this);
    }

    @Override
    public void onInit(int status) {
        // empty
    }

    public boolean isErrorState() {
        return state == -3
                || state == -1
                || state == -2;
    }

    public void setScoreLimit(int scoreLimit) {
        this.scoreLimit = scoreLimit;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public void onError(int i) {
        CWLog.e("debug", "onError:" + i);
        ErrorLogReporter.getInstance().logError(104, "###errorCode####" + i,"评分失败");

        // Only code 7 is special: it stops with -3 and no result and shows a prompt. Codes 1 to 6
        // and any other value get a fallback score.
        switch (i) {
        case 1:
            fallbackEvaluate();
            break;


        case 2:
            fallbackEvaluate();
            break;
        case 3:
            fallbackEvaluate();
            break;
        case 4:
            fallbackEvaluate();
            break;
        case 5:
            fallbackEvaluate();
            break;
        case 6:
            fallbackEvaluate();
            break;
        case 7:
            // Set before onStop so that any playScoreSound reached from the stop path returns
            // early.
            state = 5;
            onStop(-3, null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showPromptDialog(context);
                }
            });

            break;
        default:
            fallbackEvaluate();
            break;
        }

    }

    // 评测失败时给出 50~79 之间的随机分数
    private void fallbackEvaluate() {

        // nextInt(30) gives 0 to 29, so a base of 17 yields 67.
        Random random = new Random();
        int base = random.nextInt(30);
        int score = 50 + base;

        EvaluateResult result = new EvaluateResult();
        result.setScore(score);
        result.setWords(new ArrayList<>());
        // The fallback result has the score but an empty word list.
        onStop(-2, result);
    }


    public int getAverageScore() {

        // Null entries add nothing but still count in the divisor, and the mean is truncated: 80,
        // null and 70 give 150 / 3 = 50, while 80 and 75 give 77.
        int count = recorders.size();
        float score = 0;
        for (AnswerRecorder answerRecorder : recorders) {
            if (answerRecorder != null)
                score += answerRecorder.getScore();
        }

        return (int) (score / count);
    }

    public void showToast(final int id) {
        // Posted through handler, so the toast is built on the handler's thread whichever thread
        // calls.
        handler.post(new Runnable() {

            @Override
            public void run() {

                CWToast.centerSquareError(context, id).show();
            }
        });
    }

    protected void playScoreSound(float score) {
        if (isErrorState() || state == 5) {
            return;
        }
        int tipRes = -1;
        // Bands: below 20 uses levelTopIcons, 20 to under 60 uses levelLowestIcons, 60 to under 70
        // uses levelLowIcons, 70 to under 80 uses levelMidIcons, and 80 and up uses
        // levelHighIcons.
        if (score < 20.0F) {
            tipRes = EvaluateTextUtils
                    .randomElement(EvaluateTextUtils.levelTopIcons);
        } else if (score >= 20.0F && score < 60.0F) {
            tipRes = EvaluateTextUtils
                    .randomElement(EvaluateTextUtils.levelLowestIcons);
        } else if (score >= 60.0F && score < 70.0F) {
            tipRes = EvaluateTextUtils
                    .randomElement(EvaluateTextUtils.levelLowIcons);
        } else if (score >= 70.0F && score < 80.0F) {
            tipRes = EvaluateTextUtils
                    .randomElement(EvaluateTextUtils.levelMidIcons);
        } else {
            tipRes = EvaluateTextUtils
                    .randomElement(EvaluateTextUtils.levelHighIcons);
        }
        try {
            AudioPlayer.getInstance().play(tipRes, context, "pcm");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public AnswerRecorder recordScore(int score, String file, boolean playScore) {
        CWLog.i("retryscore2", "currentListenAndRepeatIndex:" + currentIndex + "     size:" + recorders.size());
        AnswerRecorder answerRecorder = null;

        // An index past the end leaves answerRecorder null, and null is returned, though the sound
        // may still play.
        if (currentIndex < recorders.size()) {
            answerRecorder = recorders
                    .get(currentIndex);
            // Keeps the best attempt: with 70 stored, a new 65 changes nothing, while 70 or more
            // replaces both the score and the recording path.
            if (answerRecorder.getScore() <= score) {
                answerRecorder
                        .setScore(score);
                answerRecorder
                        .setSoundUrl(file);
            }
            CWLog.i("debug", "onEvaluated transcoding:"
                    + answerRecorder
                    .getSoundUrl() + "    currentListenAndRepeatIndex:"
                    + currentIndex);
        }
        // The clip reflects this attempt's score, not the kept best.
        if (playScore!=false) {
            playScoreSound(score);
        }

        return answerRecorder;
    }

}
