/*
 * Runs a repeat-after-me speaking exercise over a list of words: for each word it may play the
 * reference audio, then plays a start prompt, records the learner through the oral evaluation
 * engine for a fixed window, and scores, shows and stores the result before moving on. Control is
 * passed along by callbacks: the player listener picks the next step from the playback tag, the
 * engine's onStop delivers the score, and handler delays link the steps. The inherited state field
 * is shared by every step: 1 while a word plays, 2 while recording, 5 after stopAll, and negative
 * while paused. In normal mode results go into workAnswers and are uploaded; in deferred mode each
 * one goes to callback.onRecordEvaluated. setWords and setCallback must run before startWord, and
 * release must run when the controller is discarded.
 */
package com.caldario.epaper.modules.evaluate.repeatread;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.ui.WordBottomView;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.widget.evaluate.UnitSpeechView;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.StringUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.utils.ToastUtil;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EvaluateController extends AbstractOralEvaluator implements AdapterView.OnItemClickListener, UnitSpeechView.OnPageSelectListener {

    public static String ossBaseUrl = "http://storage.example/";
    private List<WordDetail> words;
    private UnitSpeechView speechView;
    private EvaluateCallback callback;
    private TextView scoreView;

    public boolean isPaused = false;
    public static int toggleCount = 0;
    public static int evaluateState = 0;
    public boolean isRestored;
    public int restoreCount;
    public int lastIndex = 0;
    private String cacheKey;
    /**
     * Playback tags decide what follows: the start prompt is tagged asideTag, pcm-tagged playback
     * moves to the next word, and any other tag counts as the word's reference audio.
     */
    private OnPlayListener playListener = new OnPlayListener() {
        public void onPlayStart(Object object) {
        }

        @Override
        public void onReadPlayer(long progress, Object object) {
            // Only word audio, not the prompt or pcm audio, switches the view to its play state
            // and sets the next recording window to 3500 ms. startRecording hands that same window
            // to the progress bar and the stop timer.
            if (!"asideTag".equals(object) && !("pcm".equals("" + object))) {
                speechView.showPlayState();
                timeoutMillis = 3500;
            }
        }

        @Override
        public void onError(int errType, Object object) {
            CWLog.e("retryscore2", "播放语音失败：" + errType + "," + object);

            // For anything but pcm, a failed playback cancels any running evaluation and stops the
            // player; only a failed word, not the prompt, shows the centred toast and resets the
            // record button.
            if (!"pcm".equals("" + object)) {
                if (engine != null) {
                    engine.cancel();
                }

                if (!"asideTag".equals(object)) {
                    Toast toast = Toast.makeText(context, "播放音频失败", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    speechView.resetRecordState();
                }
                AudioPlayer.getInstance().stop();
            }
            // stop still runs afterwards, so a failed word moves on to the prompt and a failed
            // prompt moves on to recording, unless the controller is in an error state or stopped.
            stop(object);
        }

        @Override
        public void onBuffer(Object o, long l, long l1) {

        }

        @Override
        public void stop(Object object) {
            // State 5 comes from stopAll; checking it here keeps late playback completions from
            // restarting the chain.
            if (!isErrorState() && state != 5) {
                if ("asideTag".equals(object)) {//提示音播放完毕
                    startRecording();
                } else if ("pcm".equals(object)) {
                    // In deferred mode the end of pcm playback does not advance to the next word.
                    if (!deferred) {
                        playNext();
                    }
                } else {
                    playStartPrompt(currentIndex);
                }
            }
        }

        @Override
        public void onPlaying(long progress, long duration) {
            callback.onProgress((int) progress, (int) duration);
        }

    };
    private RequirementContent requirement;
    private String versionId;
    private int mode;
    private long startTime;
    private boolean volumeOk = true;

    /**
     * Construction registers this controller with the speech view and the upload manager through
     * init, so each instance needs a later release.
     */
    public EvaluateController(UnitSpeechView speechView) {
        super(speechView.getContext());
        this.speechView = speechView;
        init();
    }


    public void setRequirement(RequirementContent requirement) {
        this.requirement = requirement;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * Deactivating stops playback, recording and every pending step.
     */
    public void setActive(boolean active) {
        // Passing true does nothing; after deactivation nothing runs until startWord sets state
        // back to 1.
        if (!active) {
            stopAll();
        }
    }

    /**
     * Removes the upload listener added in init; until then, upload results keep reaching this
     * controller and its callback.
     */
    public void release() {
        UploadManager.getInstance().removeListener(uploadListener);
    }

    private void init() {
        context = speechView.getContext();
        speechView.setOnPageSelectChangeListener(this);
        initEngine();
        //注册上传模块监听
        UploadManager.getInstance().registerListener(uploadListener);
    }

    public void setCallback(EvaluateCallback callback) {
        this.callback = callback;
    }

    /**
     * The recording path is the answer media directory plus currentAnswerId, the MD5 of the word
     * text, the word index and .mp3. Because the index is part of the name, the same word at
     * positions 0 and 3 gets two separate files ending in 0.mp3 and 3.mp3.
     */
    private File getWordFile(WordDetail word, int i) {
        return new File(EpaperPathUtils.getAnswerMediaDir(currentAnswerId), currentAnswerId + StringUtils.md5(word.getWords()) + i + ".mp3");
    }

    /**
     * When true, each scored word goes to callback.onRecordEvaluated instead of being uploaded and
     * added to workAnswers, and the controller does not move to the next word by itself.
     */
    public boolean deferred;

    /**
     * An empty or null quesId keeps the current answer id, and a null list gives a recordCount of
     * 0. currentIndex is passed to the view so it opens on the current page.
     */
    public void setWords(List<WordDetail> words, WordBottomView bottomView, TextView scoreView, String quesId, long timeoutmills, boolean deferred) {
        this.deferred = deferred;
        this.words = words;
        this.scoreView = scoreView;
        if (!TextUtils.isEmpty(quesId)) {
            currentAnswerId = quesId;
        }
        recordCount = words == null ? 0 : words.size();
        if (speechView != null) {
            speechView.setWords(words, bottomView, scoreView, timeoutmills, currentIndex);
        }

        if (this.words != null && !this.words.isEmpty()) {
            // The key is taken from the first word's text only when none is set yet, so a key from
            // setCacheKey or from an earlier call is kept.
            if (cacheKey == null || "".equals(cacheKey)) {
                cacheKey = StringUtils.md5("" + words.get(0).getWords());
            }
            for (int i = words.size() - 1; i >= 0; i--) {
                WordDetail wd = words.get(i);
                wd.setWordFile(wd.getWordFile());
            }
        }
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Resets the record button at once and plays the prompt 300 ms later with the asideTag tag;
     * when that prompt finishes, recording starts. Nothing happens if the index is past the list,
     * in an error state, or after stopAll.
     */
    private void playStartPrompt(int index) {
        if (index >= words.size() || isErrorState() || state == 5) {
            return;
        }
        handler.postDelayed(new Runnable() {

            public void run() {
                AudioPlayer.getInstance().setOnPlayListener(playListener)
                        .play(R.raw.repeat_read_start_record, context, "asideTag");
            }
        }, 300);
        speechView.resetRecordState();
    }

    /**
     * Sets state 2 and gives the engine the expected text, the file from getWordFile and, if a
     * user is logged in, the user id, then starts it. A stop is scheduled after timeoutMillis. If
     * an error state arose meanwhile, only the engine is stopped; otherwise the view is reset too.
     * Null pointers and out-of-memory errors are swallowed, and if one occurs before the timer is
     * posted, no stop is scheduled.
     */
    private void startRecording() {
        if (isErrorState() || state == 5) {
            return;
        }
        try {
            speechView.showRecordState();
            speechView.startRecordProgress((int) timeoutMillis);
            state = 2;
            WordDetail wd = words.get(currentIndex);
            engine.setText(wd.getWords());
            engine.setRecordPath(getWordFile(wd, currentIndex).getAbsolutePath());
            UserInfoBase userInfo = EApplication.getInstance().getUserInfo();
            if (userInfo != null) {
                engine.setUid(String.valueOf(userInfo.getUserId()));
            }
            engine.startWithD();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isErrorState()) {
                        engine.stop();
                    } else {
                        stopRecording();
                    }
                }
            }, timeoutMillis);
        } catch (NullPointerException e) {

        } catch (OutOfMemoryError e) {

        }
    }

    private void stopRecording() {
        CWLog.i("retryscore2", "audioDuration:" + timeoutMillis);
        engine.stop();
        // -5 is the stopped state negated by togglePause after stopAll; in that state the view is
        // left as it is.
        if (state != -5) {
            speechView.resetRecordState();
        }
    }

    /**
     * Starts the current word. It creates the recorder list on first use and calls finish once the
     * index is past the list. Mode 1 begins with the reference audio; other modes go straight to
     * the prompt. Exceptions, such as from words never being set, are only logged.
     */
    public void startWord() {
        try{
            if (recorders == null) {
                recorders = new ArrayList<>();
            }
            state = 1;
            if (isErrorState() || state == 5) {
                return;
            }

            speechView.setCurrentPage(currentIndex);
            maxRetry = currentIndex;
            if (currentIndex >= words.size()) {
                finish(true);
            } else {
                // Only one recorder is appended, so recorders stay aligned with words by index as
                // long as words are started in order.
                if (recorders.size() <= currentIndex) {
                    AnswerRecorder recorder = new AnswerRecorder();
                    recorder.setwId(words.get(currentIndex).getwId());
                    recorders.add(recorder);
                }
                // onWordScored measures use time from here, so it covers playback and the prompt
                // as well as the recording.
                startTime = System.currentTimeMillis();
                updateVolume(0F);

                if (mode == 1) {//跟读
                    playCurrentWord();
                } else {
                    playStartPrompt(currentIndex);
                }
            }
        }catch (Exception e){
            Log.e("retryscore2", "startWord failed at index " + currentIndex, e);
        }

    }

    /**
     * Reads the list while holding its lock. State 1 marks word playback, which togglePause turns
     * into -1 to stop the player. An empty URL skips the word: in deferred mode the callback gets
     * two nulls; otherwise the next word is scheduled.
     */
    public void playCurrentWord() {
        synchronized (words) {

            state = 1;
            totalCount = 1;
            if (currentIndex < words.size()) {
                String wordFile = words.get(currentIndex).getWordFile();
                String url = EpaperPathUtils.getFileUrl(wordFile);
                CWLog.d("retryscore2", "url:" + url);
                if (TextUtils.isEmpty(url)) {
                    showToast(R.string.speech_word_url_invalid_1);
                    if (deferred) {
                        callback.onRecordEvaluated(null, null);
                    } else {
                        playNext();
                    }
                } else {
                    AudioPlayer.getInstance().setOnPlayListener(playListener).play(url, true);
                }
            }
        }
    }

    /**
     * Runs after 1400 ms so the score stays visible for a moment. It hides the score, turns the
     * page, makes sure a recorder exists and starts the word the same way startWord does, or calls
     * finish once currentIndex is past the last word. togglePause and stopAll cancel this pending
     * step.
     */
    protected void playNext() {
        handler.postDelayed(new Runnable() {

            public void run() {
                if (currentIndex < words.size()) {
                    updateVolume(0F);
                    scoreView.setVisibility(View.GONE);
                    speechView.setCurrentPage(currentIndex);
                    if (recorders.size() <= currentIndex) {
                        AnswerRecorder recorder = new AnswerRecorder();
                        recorder.setwId(words.get(currentIndex).getwId());
                        recorders.add(recorder);
                    }
                    startTime = System.currentTimeMillis();
                    if (mode == 1) {
                        playCurrentWord();
                    } else {
                        playStartPrompt(currentIndex);
                    }
                } else {
                    finish(true);
                }
            }
        }, 1400);
    }

    /**
     * workLong is retryCount, the summed use time of stored answers in milliseconds, turned into
     * whole seconds by integer division: 2500 ms and 3700 ms give 6.
     */
    public void finish(boolean isUpload) {
        Answer a = new Answer();
        a.setWorkLong(retryCount / 1000);
        callback.onAnswerEvaluated(a, workAnswers, recorders, currentAnswerId, getAverageScore());
    }

    /**
     * Use time is now minus startTime. In deferred mode the upload URL is worked out from the
     * local path, and the callback fires 4000 ms later when enabled, 500 ms later otherwise. In
     * normal mode the file is uploaded and the answer stored. Positions without a recorder are
     * ignored, and exceptions are printed, not thrown.
     */
    private void onWordScored(int position, EvaluateResult result) {
        try{
            if (position < recorders.size()) {
                final AnswerRecorder rec = recorders.get(position);
                long currentTime = System.currentTimeMillis();
                long time = (currentTime - startTime);
                CWLog.i("debug", "onOneWordComplete transcoding:" + rec.getSoundUrl() + "     time:" + time);
                rec.setUsetime(time);
                if (deferred) {
                    // Clears any upload result from an earlier attempt; the deferred record gets
                    // its URL from getUploadUrl instead.
                    rec.setAliyunSoundUrl(null);
                    try {
                        if (!TextUtils.isEmpty(rec.getSoundUrl())) {
                            //设置信息
                            rec.setRepeatAudioUrl(UploadManager.getInstance().getUploadUrl(rec.getSoundUrl()));
                        }
                    } catch (Exception e) {

                    }
                    if (enabled) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                callback.onRecordEvaluated(rec, result);
                            }
                        }, 4000);
                    } else {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                callback.onRecordEvaluated(rec, result);
                            }
                        }, 500);
                    }
                } else {
                    uploadRecord(rec);
                    addAnswer(rec, position, result);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The local path is passed both as the file and as the tag, and uploadListener uses that tag
     * to match results back to recorders. Nothing is uploaded in debug mode or when there is no
     * recording.
     */
    public void uploadRecord(AnswerRecorder rec) {
        if (rec.getSoundUrl()!=null && !AppConfig.isDebugMode){
            UploadManager.getInstance().upload(rec.getSoundUrl(), rec.getSoundUrl());
        }
    }

    /**
     * 上传成功时把返回的路径赋值给对应的录音对象;错误码为-104时赋值为"文件不存在"
     */
    private UploadManager.UploadListener uploadListener = new UploadManager.UploadListener() {

        // Every recorder whose sound path equals the tag gets the remote path, and then the
        // callback receives the full answer list once for each finished upload.
        @Override
        public void onSuccess(Object object, final String filePath) {
            try {
                if(recorders!=null){
                    for (AnswerRecorder rec : recorders) {
                        if (object.equals(rec.getSoundUrl())) {
                            rec.setAliyunSoundUrl(filePath);
                        }
                    }
                    Log.d("retryscore2", "######## mOnUnitSpeechListener.onSaveRecord###########"+currentAnswerId);
                    callback.onEvaluateFinished(workAnswers, recorders, currentAnswerId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Object object, int error) {
            // Other error codes leave the recorders unchanged and notify nobody.
            if (error == -104) {
                try {
                    for (AnswerRecorder rec : recorders) {
                        if (object.equals(rec.getSoundUrl())) {
                            rec.setAliyunSoundUrl("文件不存在");
                        }
                    }
                    Log.d("retryscore2", "########onFailure mOnUnitSpeechListener.onSaveRecord###########"+currentAnswerId);
                    callback.onEvaluateFinished(workAnswers, recorders, currentAnswerId);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProgress(Object object, long current, long total) {

        }
    };


    /**
     * Keeps the best attempt for each word, found through workAnswers.indexOf with a probe holding
     * only the word id. An earlier entry is replaced only by a strictly higher score: 70 then 85
     * replaces it, while 85 then 70, or 70 then 70, returns early without adding use time or
     * calling back.
     */
    private void addAnswer(AnswerRecorder rec, int position, EvaluateResult result) {
        String refId = words.get(position).getwId();
        WorkAnswers<RepeatAnswerInfo> answer = new WorkAnswers<>();
        answer.setVersionId(refId);
        int pos = workAnswers.indexOf(answer);
        if (pos != -1) {
            if (workAnswers.get(pos).getScore() < rec.getScore()) {
                workAnswers.remove(pos);
            } else {
                return;
            }
        }

        answer = new WorkAnswers<>();
        answer.setVersionId(refId);
        answer.setScore(rec.getScore());
        answer.setAssess(4);
        List<RepeatAnswerInfo> list = new ArrayList<>();
        RepeatAnswerInfo ra = new RepeatAnswerInfo();
        ra.setWord(words.get(position).getWords());
        String url = rec.getSoundUrl();
        // The audio URL is set only when the recording exists on disk.
        if (!TextUtils.isEmpty(url)) {
            File f = new File(url);
            if (f != null && f.exists()) {
                ra.setAudioUrl(UploadManager.getInstance().getUploadUrl(url));
            }
        }
        // Without a requirement the read count defaults to 1.
        ra.setReadTimes(requirement == null ? 1 : requirement.getReadtimes());
        ra.setAudioDuration(timeoutMillis);
        // Use time is added only for stored answers, so finish reports time for kept attempts
        // alone.
        retryCount += (int) rec.getUsetime();
        list.add(ra);
        answer.setAnswers(list);
        workAnswers.add(answer);
        Log.d("retryscore2", "########addAnswer mOnUnitSpeechListener.onSaveRecord###########"+currentAnswerId);
        callback.onEvaluateFinished(workAnswers, recorders, currentAnswerId);
    }

    /**
     * Posted to the handler, so removeCallbacksAndMessages also drops it; nothing is posted while
     * no callback is set.
     */
    private void updateVolume(final float volume) {
        if (callback != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onVolumeChanged(volume);
                }
            });
        }
    }

    /**
     * Negates state to mark a pause: 2 (recording) becomes -2 and cancels the engine, while 1 or 3
     * stop the player. A negative state is left alone, and 0 stays 0.
     */
    public void togglePause() {
        if (state >= 0) {
            state = -state;
            if (state == -1 || state == -3) {
                AudioPlayer.getInstance().stop();
            } else if (state == -2) {
                //暂停录音状态
                engine.cancel();
            }
            speechView.setCanScroll(false);
            speechView.stopAnimation();
            // Pending steps (next word, prompt, record stop) would resume the chain by themselves.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * State 5 makes playStartPrompt, startRecording and the player listener refuse to continue;
     * only startWord sets it back to 1.
     */
    public void stopAll() {
        state = 5;
        AudioPlayer.getInstance().stop();
        speechView.stopAnimation();
        if (engine != null) {
            engine.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void reset() {
    }

    @Override
    public void onError(IOralEvalSDK iOralEvalSDK, SDKError error, IOralEvalSDK.OfflineSDKError offlineSDKError) {

    }

    @Override
    public void onStart() {
    }

    /**
     * Any level above 40 during a word clears volumeOk, which suppresses the low-volume tip for
     * that word; onStop sets it back to true after each score.
     */
    @Override
    public void onVolume(int volevel) {
        speechView.setRms(volevel);
        if (volevel > 40) {
            volumeOk = false;
        }
    }

    /**
     * Code -3 pauses instead of scoring, and a null result goes to the inherited onError with
     * -100. Otherwise the score is passed through EvaluateTextUtils.passThrough and the rest runs
     * on the handler.
     */
    @Override
    public void onStop(final int code, final EvaluateResult result) {
        if (code == -3) {
            togglePause();
        } else {
            if (result == null) {
                onError(-100);
            } else {
                result.setScore(EvaluateTextUtils.passThrough(result.getScore()));
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (code == -2) {
                            speechView.resetRecordState();
                        }
                        // Recorder creation, display and storage all read currentIndex before it
                        // is advanced, so they all refer to the word just recorded.
                        int i = (int) result.getScore();
                        createRecorder(i, enabled);
                        speechView.showResult(result);
                        onWordScored(currentIndex, result);

                        showScore(result.getScore());
                        // The tip shows only within the first three evaluations counted by
                        // evaluateCount, for scores under 80, and only if no level above 40 was
                        // seen. For example, a second evaluation scoring 72 with a peak level of
                        // 35 shows it.
                        if (evaluateCount <= 3 && i < 80 && volumeOk) {
                            ToastUtil.INSTANCE.toastCenter(context, R.string.read_sound_too_low_tips, R.drawable.ic_increase_volume);
                        }

                        Log.e("retryscore2", "score retryscore2: "+currentIndex);
                        volumeOk = true;
                        currentIndex++;
                        maxRetry = currentIndex;
                        // Moves on by itself only when not enabled, not deferred and not paused
                        // during playback (state -1); otherwise something else must start the next
                        // word.
                        if (!enabled&&!deferred&&state!=-1) {
                            playNext();
                        }
                    }
                });
            }
        }
    }

    /**
     * Static, so the count is shared by every controller in the process and is never reset in this
     * class.
     */
    public static int evaluateCount = 0;

    @Override
    public void onStartOralEval() {
        evaluateCount++;
    }

    /**
     * Returns null once currentIndex is past the list; otherwise passes the score, the word's
     * recording path and the flag to the inherited recordScore.
     */
    private AnswerRecorder createRecorder(int score, boolean b) {
        if (currentIndex >= words.size()) {
            return null;
        }
        String filePath = getWordFile(words.get(currentIndex), currentIndex).getAbsolutePath();
        return recordScore(score, filePath, b);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Swiping the view sets currentIndex, so the next started word is the one on the selected
     * page.
     */
    @Override
    public void onPageSelect(int position) {
        currentIndex = position;
    }

    /**
     * Scores of 60 or below are red, above 60 up to 80 orange with yellow text, and above 80
     * green. The text drops the fraction, so 80.4 shows 80分 in green while 80.0 shows 80分 in
     * orange. The badge hides after 2000 ms.
     */
    public void showScore(float score) {
        try{
            int color  ;
            int drawable;
            if (score <= 60) {
                color = R.color.score_red;
                drawable = R.drawable.score_red_rep;
            } else if (score <= 80) {
                color = R.color.score_yellow;
                drawable = R.drawable.score_orange_rep;
            } else {
                color = R.color.score_green_word;
                drawable = R.drawable.score_green_rep;
            }
            if (scoreView != null) {
                Drawable scoreBg = context.getResources().getDrawable(drawable);
                scoreBg.setBounds(0, 0, scoreBg.getMinimumWidth(), scoreBg.getMinimumHeight());
                scoreView.setCompoundDrawables(null, null, null, scoreBg);
                scoreView.setText((int) score + "分");
                scoreView.setTextColor(context.getResources().getColor(color));
                scoreView.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scoreView.setVisibility(View.GONE);
                    }
                }, 2000);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Gives work/followread/, then the user id stored under SHARE_PRE_CURR_LOGIN_USER (0 when none
     * is stored), then the file's name.
     */
    private String buildRemotePath(String path) {
        return "work/followread/" + CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L) + "/" + new File(path).getName();
    }
}
