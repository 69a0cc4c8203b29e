/*
 * Abstract base for scoring a spoken word. initEngine creates the speech engine and registers this
 * object as its listener, so engine callbacks arrive here. It holds the evaluation state, the
 * answers list and the current word index, which the reading screen reads and advances. Engine
 * errors are logged and then turned into an onStop call: either with a random fallback score, or
 * for code 7 with no result plus a prompt dialog.
 */
package com.caldario.epaper.modules.wordlist;

import android.content.Context;
import android.os.Handler;

import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.modules.wordlist.bean.WordAnswerList;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.oralevaluate.IEvaluateEngine;
import com.caldario.libs.oralevaluate.OnEvaluateListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.Word;
import com.caldario.libs.oralevaluate.yunzhisheng.YZSEngine;
import com.caldario.libs.utils.CWLog;

import java.util.ArrayList;
import java.util.Random;

public abstract class WordEvaluator implements OnEvaluateListener {
    /**
     * Evaluation state. It starts at 1, isError treats -1, -2 and -3 as errors, and playScoreAudio
     * sets 2 just before playing a clip.
     */
    protected int state = 1;
    protected int evaluateMode;
    protected int wordCount;
    protected int silenceTimeout;
    protected long timeoutMillis = 3500;
    /**
     * Bound to the thread that constructs the evaluator, so posted work such as the prompt dialog
     * runs on that thread's looper.
     */
    protected Handler handler = new Handler();
    protected Context context;
    protected IEvaluateEngine engine;
    protected int retryCount = 0;

    protected boolean soundEnabled = true;

    /**
     * Read by the reading screen, which serializes it to JSON on submit and sends nothing while it
     * is null.
     */
    public ArrayList<WordAnswerList> answers;
    /**
     * Zero-based position in the word list. The reading screen resets it to 0 on load and advances
     * it by one for each finished word.
     */
    public int wordIndex;

    public void setSoundEnabled(boolean val) {
        soundEnabled = val;
    }

    protected WordEvaluator(Context context) {
        this.context = context;
        this.silenceTimeout = 1000;// 默认静音检测时间为1秒，在setSilenceTimeout方法后可以修改
    }

    /**
     * Must run before any evaluation, because engine stays null until then.
     */
    protected void initEngine() {
        engine = new YZSEngine(context);
        engine.setEvaluateListener(this);
    }

    public boolean isError() {
        return state == -1 || state == -2 || state == -3;
    }

    public void setEvaluateMode(int mode) {
        this.evaluateMode = mode;
    }

    public void setSilenceTimeout(int timeout) {
        this.silenceTimeout = timeout;
    }

    public interface EvaluateCallback {
        void onProgress(float percent);

        void onIndexChanged(int index, int maxIndex);
    }

    /**
     * Does nothing in an error state. Otherwise it picks a random clip id from the score's band
     * and plays it as pcm. A NullPointerException from the player is printed and swallowed.
     */
    protected void playScoreAudio(float score) {
        if (isError())
            return; // 状态出错时不播放声音

        int icon;
        // Bands are below 20, 20 to 59, 60 to 69, 70 to 79, and 80 up. For example, 65 picks a low
        // icon and 59.5 still counts as lowest.
        if (score < 20) {
            icon = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelTopIcons);
        } else if (score >= 20 && score < 60) {
            icon = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelLowestIcons);
        } else if (score >= 60 && score < 70) {
            icon = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelLowIcons);
        } else if (score >= 70 && score < 80) {
            icon = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelMidIcons);
        } else {
            icon = EvaluateTextUtils.randomElement(EvaluateTextUtils.levelHighIcons);
        }

        try {
            this.state = 2;
            AudioPlayer.getInstance().play(icon, context, "pcm");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * In this class it only plays a score clip when playSound is set, and it always returns null.
     */
    public AnswerRecorder evaluate(final int index, final String text, boolean playSound) {
        if (playSound) {
            playScoreAudio(index);
        }

        return null;
    }


    @Override
    public void onInit(int staus) {
    }

    @Override
    public void onError(int errorCode) {
        CWLog.e("debug", "onError:" + errorCode);
        String logMsg = "###errorCode####" + errorCode;
        ErrorLogReporter.getInstance().logError(104, logMsg, "评分失败");
        // Codes 1 to 6 and any unlisted code all fall back to a random score. Only code 7 stops
        // with a null result and shows a prompt.
        switch (errorCode) {
            case 1:
                useFallbackScore();
                break;
            case 2:
                useFallbackScore();
                break;
            case 3:
                useFallbackScore();
                break;
            case 4:
                useFallbackScore();
                break;
            case 5:
                useFallbackScore();
                break;
            case 6:
                useFallbackScore();
                break;
            case 7:
                this.onStop(-3, null);
                // Posted through the handler, so the dialog is shown on the handler's thread
                // whatever thread delivered the error.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showPromptDialog(context);
                    }
                });
                break;
            default:
                useFallbackScore();
                break;
        }
    }

    // 评分失败时给出 50~79 之间的随机分数
    private void useFallbackScore() {
        // nextInt(30) yields 0 to 29, so the score falls in 50 to 79; for example, a draw of 12
        // gives 62. The empty word list carries no per-word scores, and the result goes to onStop
        // with -2.
        int randInt = new Random().nextInt(30);
        final int score = 50 + randInt;
        EvaluateResult result = new EvaluateResult();
        result.setScore(score);
        result.setWords(new ArrayList<Word>());
        this.onStop(-2, result);
    }
}
