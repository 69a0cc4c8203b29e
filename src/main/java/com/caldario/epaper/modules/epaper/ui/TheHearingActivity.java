/*
 * Plays a sequence of listening-test audio clips one after another, repeating each clip a set
 * number of times and tracking progress with an "n of total" label, a point indicator and a wave
 * view. The intent supplies the download info or module and position, an optional URL list, and
 * answer or work data. init builds the resource path and title, and loadData chooses the repeat
 * count and URL source from the module id. Playback starts from the play button. After that, the
 * player's stop callback counts repeats and posts delayed handler messages that replay the clip or
 * advance to the next. currentIndex, playedCount and the playing/started/firstPlay flags are
 * shared by the click listener, the handler and the player callbacks, and onPause/onResume save
 * and re-post any pending delayed message.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.AppResources.IdRes;
import com.caldario.epaper.AppResources.LayoutRes;
import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.TestWordDetail;
import com.caldario.epaper.modules.epaper.bean.TestWordInfo;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;
import com.caldario.mobilelib.widget.MediaPlayView;
import com.caldario.mobilelib.widget.ProgessBeakPoint;
import com.caldario.mobilelib.widget.ProgressButtonHearing;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 听力测试
 */
public class TheHearingActivity extends BaseActivity {

    /**
     * Handler code that replays the clip at currentIndex; posted 2 seconds after a clip stops
     * while repeats remain.
     */
    private static final int MSG_PRO_START = 49;

    /**
     * Handler code that moves on through playNext; posted 3 seconds after a clip's last repeat
     * ends.
     */
    private static final int MSG_PLAY_NEXT = 50;

    private DownLoadInfo downloadInfo;

    /**
     * 当前在哪一题
     */
    private int currentIndex;
    /**
     * 总共有多少题
     */
    private int total;

    private List<String> audioUrls;

    private TextView whichText;

    private ImageView prevButton;
    private ImageView nextButton;

    private ProgressButtonHearing progressButton;

    /**
     * Prefix that turns relative file names from the resource JSON into file URLs under the base
     * directory; only module 5 and 30 lists are built with it.
     */
    private String baseUrl = "file://" + EpaperPathUtils.getBaseDir() + File.separator;

    /**
     * playing is true while audio is actually sounding. started is true from the first play tap
     * until the user pauses, cancels or the last clip ends, so it also covers the silent gaps
     * between clips.
     */
    private boolean playing = false;
    private boolean started = false;

    /**
     * Chooses between play() and resume() on the next start tap; cleared after the first start and
     * set again once the last clip finishes.
     */
    private boolean firstPlay = true;

    /** 是否全部播放完 */
    private boolean finished = false;

    /** 暂停时移除的延时消息，恢复时重新发送 */
    private int pendingMsg = 0;

    private MediaPlayView waveView;

    private PowerManager.WakeLock wakeLock;

    private int position;
    private Module module;

    private TextView nameText;
    private ProgessBeakPoint progressPoint;
    private Answer answer;
    private WorkContents workContents;

    /**
     * Drops every message once the activity is finishing, so a delayed replay or advance cannot
     * touch views or the player after finish().
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case MSG_PRO_START:
                        playing = true;
                        // Replays the same index; playedCount was already incremented by the stop
                        // callback, so this counts as the next repeat.
                        audioPlayer.play(audioUrls.get(currentIndex));
                        progressButton.setAudioPlayer(audioPlayer);
                        progressButton.startProgress();
                        progressButton.updatePlayState();
                        updateWaveState();
                        break;
                    case MSG_PLAY_NEXT:
                        playNext();
                        break;
                }
            }
        };
    };

    private AudioPlayer audioPlayer;
    private TextView titleTextView;
    private ImageView imgBack;
    private String resourceUrl;
    private String resourceName;
    private View btnComment;

    /**
     * 当前资源要重复播放多少次
     */
    private int repeatCount;

    /**
     * 当前已经播放的次数
     */
    private int playedCount;

    private List<WordDetail> wordDetails;
    private CustomDialog confirmDialog;

    @Override
    protected void preCreate() {
        wordDetails = new ArrayList<>();
        playedCount = 0;
        Intent intent = getIntent();
        if (intent != null) {
            downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
            module = (Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
            position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
            audioUrls = (List<String>) intent.getSerializableExtra("INTENT_FLAG_OBJ_LIST");
            answer = (Answer) intent.getSerializableExtra("INTENT_FLAG_ANSWER");
            workContents = (WorkContents) intent.getSerializableExtra("INTENT_FLAG_WORK_CONTENTS");
        }
    }

    @Override
    protected int setView() {
        return LayoutRes.activity_the_hearing;
    }

    @Override
    protected void findViews() {
        progressButton = (ProgressButtonHearing) findViewById(IdRes.activity_hearing_media_play);
        prevButton = (ImageView) findViewById(IdRes.activity_hearing_pre_iv);
        nextButton = (ImageView) findViewById(IdRes.activity_hearing_next_iv);
        whichText = (TextView) findViewById(IdRes.activity_hearing_which_tx);
        waveView = (MediaPlayView) findViewById(IdRes.activity_hearing_line_wave);
        progressPoint = (ProgessBeakPoint) findViewById(IdRes.activity_hearing_pro);
        nameText = (TextView) findViewById(IdRes.activity_hearing_name);
        imgBack = (ImageView) findViewById(IdRes.the_hearing_go_back_img);
        titleTextView = (TextView) findViewById(IdRes.the_hearing_title_center);
        btnComment = findViewById(IdRes.btn_teacher_comment);
    }

    @Override
    protected void initEvent() {
        imgBack.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        progressButton.setOnClickListener(clickListener);
        btnComment.setOnClickListener(clickListener);
        // The listener registered here drives the whole automatic sequence; without its stop
        // callback, nothing would repeat or advance.
        audioPlayer = AudioPlayer.getInstance();
        audioPlayer.setOnPlayListener(new OnPlayListener() {

            public void onReadPlayer(long rate, Object obj) {
                CWLog.i("erro", "onReadPlayer");
            }

            public void onPlayStart(Object obj) {
            }

            // Counts finished plays against repeatCount. With repeatCount 2, the first stop gives
            // playedCount 1 < 2, so a replay is posted; the second gives 2, which resets the count
            // to 0 and posts an advance. With repeatCount 1, or 0 for unrecognised modules, every
            // stop advances.
            public void stop(Object obj) {
                if (!TheHearingActivity.this.isFinishing()) {
                    playing = false;
                    updateWaveState();

                    progressButton.updatePlayState();
                    playedCount++;
                    if (playedCount < repeatCount) {
                        handler.sendEmptyMessageDelayed(MSG_PRO_START, 2 * 1000);
                    } else {
                        playedCount = 0;
                        handler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, 3 * 1000);
                        // Marks the just-finished clip on the indicator before the delayed advance
                        // moves the index.
                        progressPoint.setCurrentPoint(currentIndex);
                    }
                }
            }

            @Override
            public void onError(int paramInt, Object paramObject) {
                // Disables the play button after a load or playback error, so the user cannot keep
                // retrying the same missing clip.
                playing = false;
                updateWaveState();

                showToastError("资源不存在");
                progressButton.setClickable(false);
            }

            @Override
            public void onBuffer(Object paramObject, long paramLong1, long paramLong2) {
                CWLog.i("erro", "onBuffer");
            }

            @Override
            public void onPlaying(long current, long duration) {
                CWLog.i("erro", "onPlaying");
            }
        });

        progressButton.setAudioPlayer(audioPlayer);
    }

    @Override
    protected void init() {
        hideTitleBar();
        // Type 1 downloads point at a resource JSON derived from the book, chapter, module and
        // version ids. Otherwise module must be non-null and its resource list must contain
        // position.
        if (downloadInfo != null && downloadInfo.getType() == 1) {
            resourceName = downloadInfo.getResourceName();
            resourceUrl = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(), downloadInfo
                    .getChapterId(), downloadInfo.getModuleId(), downloadInfo.getVersionId());
        } else {
            resourceUrl = EpaperPathUtils.getStoragePath(module.getResourceList().get(position).getResourceFile());
            resourceName = module.getResourceList().get(position).getResourceName();
        }

        titleTextView.setText(resourceName);
        nameText.setText(resourceName);

        // Keeps audioUrls non-null, because module 10 reads its size and modules 5 and 30 clear
        // and refill it.
        if (audioUrls == null) {
            audioUrls = new ArrayList<>();
        }

        // The answer's comment takes priority over the work comment. The answer also replaces the
        // title, while the work's resource name is used only when the module has no module name.
        if (null != answer && null != answer.getComment() && answer.getComment().length() > 0) {
            titleTextView.setText(answer.getResourceName());
            btnComment.setVisibility(View.VISIBLE);
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showTopToast(TheHearingActivity.this, answer.getComment());
                }
            });
        } else if (workContents != null && workContents.getCommentContent() != null && !(workContents
                .getCommentContent().equals(""))) {
            btnComment.setVisibility(View.VISIBLE);
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showTopToast(TheHearingActivity.this, workContents.getCommentContent());
                }
            });
            if (module != null && module.getModuleInfo().getModuleName() != null &&
                    !(module.getModuleInfo().getModuleName().equals(""))) {

            } else {
                titleTextView.setText(workContents.getResourceName());
            }
        } else {
            btnComment.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadData() {
        // If neither source is present, moduleId stays 0 and falls to the default branches:
        // repeatCount stays 0, total stays 0 and the label reads "0 of 0".
        int moduleId = 0;
        Type type = null;

        if (downloadInfo != null && downloadInfo.getType() == 1) {
            // Integer.valueOf throws NumberFormatException when the download's module id is not
            // numeric.
            moduleId = Integer.valueOf(downloadInfo.getModuleId());
        } else if (module != null) {
            moduleId = module.getModuleInfo().getModuleId();
        }

        // Module 10 and module 5 play each clip once and module 30 plays each twice; only the
        // JSON-backed modules 5 and 30 need a Gson type.
        switch (moduleId) {
            case 10:
                repeatCount = 1;
                break;
            case 5:
                type = new TypeToken<List<TestWordInfo>>() {
                }.getType();
                repeatCount = 1;
                break;
            case 30:
                type = new TypeToken<List<WordDetail>>() {
                }.getType();
                repeatCount = 2;
                break;
            default:
                break;
        }

        // Module 10 uses the URL list from the intent as-is. Modules 5 and 30 rebuild the list
        // from the resource JSON in the success callback.
        switch (moduleId) {
            case 10:
                total = audioUrls.size();
                updateIndexText();
                if (total > 0) {
                    progressPoint.setPoint(total);
                    progressPoint.initPoints();
                    progressPoint.invalidate();
                }
                break;
            case 5:
            case 30:
                final int moduleType = moduleId;
                AnswerManager.getInstance().readFileAsJson(resourceUrl, type, new ServerErrorHandler(this, EApplication
                        .getInstance().getUserInfo().getUserId() + "") {

                    @Override
                    public void success(Object object) {
                        // Flattens every attachment of every test word into one list in order; for
                        // example, words with 3 and 2 attachments give 5 URLs and the label "1 of
                        // 5".
                        if (moduleType == 5) {
                            audioUrls.clear();
                            List<TestWordInfo> temp = (List<TestWordInfo>) object;
                            for (int j = 0; j < temp.size(); j++) {
                                List<TestWordDetail> attachments = temp.get(j).getAttachments();
                                for (int i = 0; i < attachments.size(); i++) {
                                    TestWordDetail testWordDetail = attachments.get(i);
                                    audioUrls.add(baseUrl + testWordDetail.getFileUrl());
                                }
                            }
                            total = audioUrls.size();
                            currentIndex = 0;
                            updateIndexText();
                        } else {
                            // Keeps the word list and builds one URL per word file; loadWordList
                            // sets total and resets the index.
                            wordDetails = (List<WordDetail>) object;
                            loadWordList();
                        }
                        // The indicator is sized only for a non-empty list, so an empty result
                        // leaves it untouched.
                        if (total > 0) {
                            progressPoint.setPoint(total);
                            progressPoint.initPoints();
                            progressPoint.invalidate();
                        }
                        // For module 5, wordDetails is still the empty list created in preCreate,
                        // so this logs 0.
                        CWLog.e("debug", wordDetails.size() + "");
                    }

                    @Override
                    public void failed(int code, Object object) {
                        super.failed(code, object);
                    }

                    @Override
                    public void failed(Object object) {
                        // Uses the failure payload as an int message resource id for the toast.
                        showToastError((int) object);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen bright while the activity is in the foreground; a fresh lock is
        // acquired on each resume and released in onPause.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this
                .getPackageName());
        wakeLock.acquire();
        // Re-posts the replay or advance that onPause removed, with the delay that message type
        // normally gets, so the automatic sequence continues after returning.
        if (pendingMsg != 0) {
            handler.sendEmptyMessageDelayed(pendingMsg, pendingMsg == MSG_PRO_START ? 2 * 1000 : 3 * 1000);
            pendingMsg = 0;
        }

    }

    private RepeatClickListener clickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View v) {
            if (!isFinishing()) {
                int id = v.getId();
                if (id == IdRes.the_hearing_go_back_img) {
                    // Leaves at once when the work was already submitted, an answer is being
                    // shown, or every clip has played; otherwise asks for confirmation first.
                    if ((workContents != null && workContents.getSubmitCount() > 0) || answer != null) {
                        finish();
                    } else if (!finished) {
                        showConfirmBackDialog();
                    } else {
                        finish();
                    }
                } else if (id == IdRes.activity_hearing_pre_iv) {
                    // Removing all pending messages stops a scheduled replay or advance from
                    // acting on the newly selected index; the count is reset so the new clip gets
                    // its full repeats.
                    if (currentIndex > 0) {
                        currentIndex--;
                        handler.removeCallbacksAndMessages(null);
                        playedCount = 0;
                        playCurrent();
                        updateIndexText();
                        progressPoint.setCurrentPoint(currentIndex);
                    } else {
                        showToastAlert("已经是第一个了");
                    }
                } else if (id == IdRes.activity_hearing_next_iv) {
                    // Same as previous, bounded by the last index; playedCount is reset after
                    // playCurrent here, before any stop callback could use it.
                    if (currentIndex < audioUrls.size() - 1) {
                        currentIndex++;
                        handler.removeCallbacksAndMessages(null);
                        playCurrent();
                        playedCount = 0;
                        updateIndexText();
                        progressPoint.setCurrentPoint(currentIndex);
                    } else {
                        showToastAlert("已经是最后一个了");
                    }
                } else if (id == IdRes.activity_hearing_media_play) {
                    // The play button has three states. While sounding it pauses. While started
                    // but silent (waiting between clips) it cancels the pending message. While
                    // idle it starts playback or resumes it.
                    if (playing) {
                        try {
                            playing = false;
                            started = false;
                            audioPlayer.pause();
                            updateWaveState();
                            progressButton.stopProgress();
                        } catch (IllegalStateException e) {
                        }
                    } else
                    // 指示器正在滚动 中途停止播放
                    {
                        if (started) {
                            started = false;
                            progressButton.stopProgress();
                            handler.removeCallbacksAndMessages(null);
                        }
                        // 指示器初始状态 播放音频文件至全部播放完结
                        else {
                            started = true;
                            playing = true;
                            // The first start plays from currentIndex; later starts resume the
                            // paused player instead of reloading the clip.
                            if (firstPlay) {
                                if (audioUrls.size() > 0) {
                                    try {
                                        audioPlayer.play(audioUrls.get(currentIndex));
                                        progressPoint.setCurrentPoint(currentIndex);
                                    } catch (IllegalStateException e) {
                                    }
                                } else {
                                    showToastError("资源不存在");
                                }
                            } else {
                                audioPlayer.resume();
                            }
                            progressButton.startProgress();
                            progressButton.updatePlayState();
                            updateWaveState();
                            firstPlay = false;
                        }

                    }
                } else if (id == AppResources.IdRes.btn_teacher_comment) {
                }
            }
        }
    };

    /**
     * Builds the dialog once and reuses it. The button labelled cancel has no listener, and the
     * one labelled ok dismisses the dialog and finishes the activity.
     */
    private void showConfirmBackDialog() {
        if (confirmDialog == null) {
            confirmDialog = new CustomDialog(this);
            confirmDialog.setMessage(StringRes.confirm_back_work);
            confirmDialog.setPositiveButton(android.R.string.cancel, null)
                    .setNegativeButton(StringRes.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
        confirmDialog.show();
    }

    /**
     * Advances and plays when a later clip exists. On the last clip, playedCount is 0 because the
     * stop callback reset it, so the sequence is marked finished and the flags are reset. The next
     * start tap then calls play() on the current, last, index.
     */
    private void playNext() {
        if (currentIndex < audioUrls.size() - 1)// 指示器滚动 等到滚动完毕 播
        // 放下一个
        {
            currentIndex++;
            playCurrent();
        } else {
            if (playedCount == 0) {
                playing = false;
                showToastSuccess("音频播放完毕");
                updateWaveState();
                finished = true;
                started = false;
                firstPlay = true;
                progressButton.resetProgress();
                progressButton.stopProgress();
            }
        }
        updateIndexText();
        progressPoint.setCurrentPoint(currentIndex);
    }

    private void updateIndexText() {
        if (total > 0) {
            // The int addition happens before string concatenation, so currentIndex 2 with total 5
            // shows "3 of 5".
            whichText.setText(currentIndex + 1 + " of " + total);
        } else {
            whichText.setText("0 of 0");
        }
    }

    private void playCurrent() {
        // Guards the index against the list size, because modules 5 and 30 may replace the list
        // after it is built; otherwise it shows a no-resources toast.
        if (audioUrls.size() > currentIndex) {
            audioPlayer.play(audioUrls.get(currentIndex));
            progressButton.startProgress();
            progressButton.updatePlayState();
            playing = true;
            updateWaveState();
        } else {
            showToastError(StringRes.no_resources);
        }
    }

    private void updateWaveState() {
        if (playing) {
            waveView.startWave();
        } else {
            waveView.stopWave();
        }
    }

    /**
     * Rebuilds audioUrls from wordDetails and restarts at index 0, so the label and indicator
     * match the new list.
     */
    private void loadWordList() {
        audioUrls.clear();
        for (int i = 0; i < wordDetails.size(); i++) {
            audioUrls.add(baseUrl + wordDetails.get(i).getWordFile());
        }

        total = audioUrls.size();
        currentIndex = 0;
        updateIndexText();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Relies on onResume having acquired the lock, since each pause is preceded by a resume.
        wakeLock.release();
        // Records only one pending message type, checking replay before advance; the stop callback
        // never has both pending at once.
        if (handler.hasMessages(MSG_PRO_START)) {
            pendingMsg = MSG_PRO_START;
        } else if (handler.hasMessages(MSG_PLAY_NEXT)) {
            pendingMsg = MSG_PLAY_NEXT;
        }
        // Clears messages after recording them, so no replay or advance fires while the activity
        // is in the background.
        handler.removeCallbacksAndMessages(null);
        try {
            audioPlayer.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending messages before releasing the player, so no delayed play reaches a
        // released player or progress button.
        handler.removeCallbacksAndMessages(null);
        try {
            audioPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressButton.release();
    }

}
