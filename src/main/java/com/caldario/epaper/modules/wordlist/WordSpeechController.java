/*
 * Runs one word at a time through a fixed chain: startEvaluate shows the word and, when online,
 * calls downloadWordAudio. The download callback's stop or onError plays the start tone, whose end
 * under the "asideTag" flag calls startRecording. The recording ends through autoStopRunnable
 * after timeoutMillis, and the engine's onStop posts the scoring, display and saving of the answer
 * to the handler. Every step reads the shared state and wordIndex fields, which toggleStop and
 * onPageSelect can change between steps. The engine, handler, answers and timeoutMillis fields
 * come from WordEvaluator, because this class does not declare them.
 */
package com.caldario.epaper.modules.wordlist;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.epaper.modules.wordlist.bean.WordAnswerList;
import com.caldario.epaper.modules.wordlist.bean.WordDownloadInfo;
import com.caldario.epaper.modules.wordlist.download.DownloadCallback;
import com.caldario.epaper.modules.wordlist.download.WordDownloadManager;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.widget.evaluate.UnitSpeechView;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.utils.StringUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.utils.ToastUtil;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives one word-by-word speaking pass: play the word audio, play a start tone, record, score,
 * then show and store the result. `state` is 1 after startEvaluate, 2 while word audio plays
 * and 3 while recording; toggleStop negates it to mark a pause.
 */
public class WordSpeechController extends WordEvaluator implements
        AdapterView.OnItemClickListener, UnitSpeechView.OnPageSelectListener
{

    /**
     * View that receives every display change and reports page changes back through onPageSelect.
     */
    private WordSpeechView speechView;

    /**
     * Words of the current pass, indexed by wordIndex; set only by setPages and locked by
     * downloadWordAudio.
     */
    private List<PageListBean> pageList;

    public boolean paused = false;
    /**
     * Score label supplied by setPages; showScore skips it when it is null.
     */
    private TextView scoreView;
    private EvaluateCallback progressListener;

    /**
     * The superclass is built from the view's context, so the view must already be attached to
     * one.
     */
    public WordSpeechController(WordSpeechView speechView)
    {
        super(speechView.getContext());
        this.speechView = speechView;
        init();
    }

    /**
     * Registers this object for page selection so wordIndex follows the page shown, then prepares
     * the inherited engine.
     */
    private void init()
    {
        this.context = speechView.getContext();
        speechView.setOnPageSelectChangeListener(this);
        initEngine();
    }

    public void setProgressListener(EvaluateCallback progressListener)
    {
        this.progressListener = progressListener;
    }

    /**
     * The name depends only on the word's content, so the same word always records to the same
     * file and a retry overwrites it; index does not affect it. It must match getRecordFile, or
     * the upload would read a different file from the one just recorded.
     */
    private File buildRecordFile(PageListBean bean, int index)
    {
        File recordFile = new File(EpaperPathUtils.getRecordDir(),
                StringUtils.md5("record" + bean.getContent()) + ".mp3");
        return recordFile;
    }

    /**
     * MD5 of the first page's content, set on the first non-empty setPages call and kept after
     * that.
     */
    private String firstPageKey;
    private int pageIndex;
    public int retryCount2 = 0;

    /**
     * The view is loaded even for a null or empty list, with the current wordIndex as the starting
     * word; pageIndex holds the page count, or 0 for null.
     */
    public void setPages(List<PageListBean> pages,
            WordListBottomView bottomView, TextView scoreView, long baseLineMill)
    {
        this.pageList = pages;
        this.scoreView = scoreView;
        pageIndex = pages == null ? 0 : pages.size();
        if (speechView != null)
        {
            speechView.loadPages(pages, bottomView, scoreView, baseLineMill,wordIndex);
        }

        if (pageList == null || pageList.isEmpty())
        {
            return;
        }
        if (firstPageKey == null || "".equals(firstPageKey))
        {
            firstPageKey = StringUtils.md5("" + pages.get(0).getContent());
        }
        if (pages.size() != pageIndex)
        {
            return;
        }

    }

    /**
     * 播放开始录音的提示音
     * 
     * @param tone
     */
    private void playStartTone(final int tone)
    {
        // tone is the word index; nothing plays once it is past the last page or after an error.
        // The "asideTag" flag is what playListener.stop matches to begin recording.
        if (tone < pageList.size() && !isError())
        {
            AudioPlayer.getInstance()
                    .setOnPlayListener(playListener)
                    .play(AppResources.RawRes.repeat_read_start_record, context,
                            "asideTag");
            
            speechView.resetRecordView();
        }
    }

    /**
     * Only stop has any effect; the other callbacks are deliberately empty.
     */
    private OnPlayListener playListener = new OnPlayListener()
    {

        @Override
        public void onPlaying(long position, long duration)
        {
        }

        @Override
        public void onBuffer(Object flag, long buffered, long duration)
        {
        }

        @Override
        public void onError(int code, Object flag)
        {
        }

        @Override
        public void onPlayStart(Object flag)
        {
        }

        @Override
        public void stop(Object flag)
        {
            if (isError())
            {
                return;
            }
            // Only the end of the start tone leads to recording, so other sounds on this listener
            // do not trigger it.
            if ("asideTag".equals(flag))
            {
                startRecording();
            }
        }

        @Override
        public void onReadPlayer(long position, Object flag)
        {
        }
    };

    /**
     * Stays true while no volume reading above 40 has arrived during the current attempt, and it
     * gates the low-volume toast in onStop.
     */
    private boolean volumeOk = true;

    /**
     * Fires timeoutMillis after recording starts. After an error only the engine is stopped, so
     * the record view is left as it is.
     */
    private final Runnable autoStopRunnable = new Runnable() {

        @Override
        public void run() {
            if(isError()){
                engine.stop();
            }else{
                stopRecording();
            }

        }
    };

    /**
     * Nothing happens after an error. Otherwise state becomes 3 and the engine is given the word
     * text, the record path and the user id when a user is logged in.
     */
    private void startRecording()
    {
        if (!isError())
        {
            try
            {

                state = 3;

                speechView.showRecordingView();

                // The countdown uses the same timeoutMillis as the auto-stop, which is 3500 after
                // word audio has played.
                speechView.startCountdown((int) timeoutMillis);

                PageListBean pageBean = this.pageList.get(wordIndex);
                engine.setText(pageBean.getContent());

                engine.setRecordPath(buildRecordFile(pageBean, wordIndex)
                        .getAbsolutePath());
                UserInfoBase user = EApplication.getInstance().getUserInfo();
                if(user != null){
                    engine.setUid(String.valueOf(user.getUserId()));
                }
                engine.startWithD();

                // Removing first keeps at most one pending auto-stop, even when recording is
                // started twice.
                handler.removeCallbacks(autoStopRunnable);
                handler.postDelayed(autoStopRunnable, timeoutMillis);

            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }
    };

    /**
     * At state -1 (paused right after startEvaluate), the engine is stopped but the record view is
     * not reset.
     */
    private void stopRecording()
    {
        engine.stop();
        if (state != -1)
            speechView.resetRecordView();
    }

    /**
     * Controls are disabled before anything starts and enabled again only on the offline path. Any
     * exception is logged, which leaves the controls disabled.
     */
    public void startEvaluate()
    {
        try{
            speechView.setControlState(false, false);
            state = 1;
            speechView.showWord(wordIndex);
            if (answers == null)
            {
                answers = new ArrayList<WordAnswerList>();
            }
            notifyProgress(0);
            if (NetworkUtils.isOnline())
                downloadWordAudio();
            else
            {
                ToastUtil.INSTANCE.toastCenterNoNetError();
                speechView.setControlState(true, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requires setPages to have been called, because synchronizing on a null list throws. state
     * becomes 2 even when wordIndex is past the end and nothing is downloaded.
     */
    public void downloadWordAudio()
    {
        synchronized (pageList)
        {
            state = 2;
            if (wordIndex < pageList.size())
            {
                PageListBean pageBean = pageList.get(wordIndex);
                WordDownloadInfo info = new WordDownloadInfo();
                info.setNativeAudio(true);
                info.setAudioUrl(pageBean.getResource().getAudioUrl());
                info.setWord(pageBean.getContent());
                WordDownloadManager.getInstance().download(info, new DownloadCallback()
                {

                    @Override
                    public void onDownloadStart(WordDownloadInfo info)
                    {
                        speechView.setWordLoading(true);
                    }

                    @Override
                    public void onDownloadComplete(WordDownloadInfo info)
                    {
                        speechView.setWordLoading(false);
                    }

                    @Override
                    public void onDownloadFailed(WordDownloadInfo info, Throwable errorMsg)
                    {
                        speechView.setWordLoading(false);
                    }

                    @Override
                    public void onReadPlayer(long position, Object falg)
                    {
                        // Prefixing "" turns a null flag into "null", so only a flag equal to
                        // "pcm" is skipped. Other flags switch to the playing view and set the
                        // 3500 ms recording window.
                        if (!"pcm".equals("" + falg))
                        {
                            speechView.showPlayingView();
                            timeoutMillis = 3500;
                        }
                    }

                    @Override
                    public void onPlayStart(Object flag)
                    {

                    }

                    @Override
                    public void stop(Object flag)
                    {
                        // Both the end of playback and a playback error go on to the start tone,
                        // so recording still happens when the word audio fails.
                        playStartTone(wordIndex);
                    }

                    @Override
                    public void onError(int code, Object flag)
                    {
                        playStartTone(wordIndex);
                    }

                    @Override
                    public void onBuffer(Object flag, long buffered,
                            long duration)
                    {

                    }

                    @Override
                    public void onPlaying(long position, long duration)
                    { // 用于更新下载进度
                        // Position and duration are cast from long to int before they reach the
                        // listener.
                        progressListener.onIndexChanged((int) position,
                                (int) duration);
                    }
                });
            }
        }
    }

    /**
     * Static, so the count is shared by all controllers. onStop shows the low-volume toast only
     * while it is 3 or less.
     */
    public static int evalCount = 0;

    /**
     * Works from wordIndex, not from index. A new entry is added only when wordIndex is at or past
     * the size of answers, and entries are then matched by word id. For example, a second attempt
     * at word 0 with one entry already present updates that entry in place. Exceptions such as a
     * null answers list are only logged.
     */
    private void saveResult(int index, int score, EvaluateResult result)
    {
        try
        {
            if (pageList != null)
            {
                if (wordIndex >= answers.size())
                {
                    WordAnswerList ans = new WordAnswerList();
                    ans.setWordId(pageList.get(wordIndex).getWordId());
                    answers.add(ans);
                }
                UploadManager.getInstance().upload(
                        getRecordFile(pageList.get(wordIndex)).getAbsolutePath(),//获取本地待上传文件路径
                        getRecordFile(pageList.get(wordIndex)));
                for (WordAnswerList answer : answers)
                {
                    if (answer.getWordId().equals(
                            pageList.get(wordIndex).getWordId()))
                    {
                        answer.setScore(score);
                        answer.setResult(result);
                        answer.setAudioUrl(getRecordUrl(pageList.get(wordIndex)));
                    }
                }
                
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same naming as buildRecordFile; keep the two in step.
     */
    public File getRecordFile(PageListBean page)
    {
        return new File(EpaperPathUtils.getRecordDir(), StringUtils.md5("record"
                + page.getContent())
                + ".mp3");
    }

    public String getRecordUrl(PageListBean page)
    {
        // The address the upload of the local record file gets.
        String url = UploadManager.getInstance().getUploadUrl(getRecordFile(page).getAbsolutePath());
        return url;
    }

    public static String baseUrl = "http://files.example/";
    
    /**
     * Posting to the handler delivers the progress on the handler's thread; nothing is posted when
     * no listener is set.
     */
    private void notifyProgress(final float progress)
    {
        if (progressListener != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    progressListener.onProgress(progress);
                }
            });
        }
    }

    @Override
    public void onError(IOralEvalSDK sdk, SDKError error,
            IOralEvalSDK.OfflineSDKError offError)
    {
    }

    @Override
    public void onStart()
    {
    }

    /**
     * Any single reading above 40 clears volumeOk for the rest of the attempt. For example, a peak
     * of 35 keeps it true.
     */
    @Override
    public void onVolume(int volume)
    {
        if (volume > 40)
        {
            volumeOk = false;
        }
    }

    /**
     * Works only while state is not negative, so a second call while paused changes nothing. At
     * state 0 the negation leaves 0. State 2 stops word audio and state 3 cancels the engine and
     * the pending auto-stop; state 1 stops nothing. The second control flag is true only on the
     * last word.
     */
    public void toggleStop()
    {
        try
        {
            if (state >= 0)
            {
                // 状态取负表示已暂停
                state = -state;

                if (state == -2)
                {
                    AudioPlayer.getInstance().stop();
                }
                else if (state == -3)
                {
                    handler.removeCallbacks(autoStopRunnable);
                    engine.cancel();
                }

                speechView.setCanScroll(false);

                speechView.showPausedView();
                if (wordIndex == pageList.size() - 1) {
                    speechView.setControlState(true, true);
                } else {
                    speechView.setControlState(true, false);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Code -3 pauses the pass instead of scoring it, and a null result goes to the inherited
     * onError(-100). The score is adjusted by passThrough before the UI work is posted to the
     * handler.
     */
    @Override
    public void onStop(final int code, final EvaluateResult result)
    {

        if (code == -3)
        {
            toggleStop();
            return;
        }

        if (result == null)
        {
            onError(-100);
        }
        else
        {
            result.setScore(EvaluateTextUtils.passThrough(result.getScore()));
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if(code == -2){
                        speechView.resetRecordView();
                    }
                    // The score is truncated to int for grading, saving and the toast, while
                    // showScore receives the float.
                    int soundScore = (int) result.getScore();
                    startEvaluation(soundScore,
                            soundEnabled);

                    speechView.showResult(result);

                    // wordIndex is read when this runnable runs, so a page change made before then
                    // saves the result under the newly selected word.
                    saveResult(wordIndex, soundScore, result);
                    showScore(result.getScore());
                    
                    if(pageList != null && wordIndex < pageList.size() - 1){
                        speechView.setControlState(true, false);
                    }else{
                        speechView.setControlState(true, true);
                    }
                    
                    // For example, with evalCount 2, a score of 65 and a volume peak of 30, the
                    // toast appears. A peak of 50 clears volumeOk and suppresses it.
                    if (evalCount <= 3 && soundScore < 80
                            && volumeOk)
                    {
                        ToastUtil.INSTANCE.toastCenter(context,
                                AppResources.StringRes.read_sound_too_low_tips,
                                AppResources.DrawableRes.ic_increase_volume);
                    }

                    // Reset here so each attempt judges volume on its own readings.
                    volumeOk = true;
                }
            });
        }
    }

    @Override
    public void onStartOralEval()
    {
        evalCount++;
    }

    /**
     * Returns null when wordIndex is past the end; otherwise it grades the file recorded for that
     * word. onStop ignores the returned recorder.
     */
    private AnswerRecorder startEvaluation(int score, boolean soundOn)
    {
        if (wordIndex >= pageList.size())
        {
            return null;
        }
        return evaluate(
                score,
                buildRecordFile(pageList.get(wordIndex), wordIndex)
                        .getAbsolutePath(), soundOn);
    }

    /**
     * Only updates wordIndex; a recording in progress is not stopped or restarted.
     */
    @Override
    public void onPageSelect(int index)
    {
        wordIndex = index;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
    }

    /**
     * Scores up to 60 are red, up to 80 are yellow with the orange drawable, and anything higher
     * is green. For example, 80 is yellow, 80.5 is green and shown as "80分". Bounds must be set
     * because setCompoundDrawables draws with the drawable's own bounds, and the drawable sits
     * below the text.
     */
    public void showScore(float score)
    {
        try
        {
            int colorId = -1;
            int drawableId = -1;
            if (score <= 60)
            {
                colorId = AppResources.ColorRes.score_red;
                drawableId = AppResources.DrawableRes.score_red_rep;
            }
            else if (score <= 80)
            {
                colorId = AppResources.ColorRes.score_yellow;
                drawableId = AppResources.DrawableRes.score_orange_rep;
            }
            else
            {
                colorId = AppResources.ColorRes.score_green_word;
                drawableId = AppResources.DrawableRes.score_green_rep;
            }
            if (scoreView != null)
            {
                Drawable drawable = context.getResources().getDrawable(
                        drawableId);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                        .getMinimumHeight());
                scoreView.setCompoundDrawables(null, null, null, drawable);
                scoreView.setText((int) score + "分");
                scoreView.setTextColor(context.getResources().getColor(colorId));
                scoreView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requires setPages to have supplied a non-null scoreView.
     */
    public void hideScore()
    {
        scoreView.setVisibility(View.GONE);
    }
}
