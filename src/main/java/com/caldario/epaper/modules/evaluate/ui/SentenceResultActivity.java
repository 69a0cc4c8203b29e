/*
 * Shows the result of a sentence read-aloud exercise: it uploads any recordings that have no
 * remote URL yet, submits the answers, and then shows the score. Intent extras are read in
 * preCreate. init then either shows the failure screen at once or starts the upload pass.
 * UploadManager callbacks update the shared counters totalCount, uploadedCount and
 * uploadedOkCount, and submitWork runs once both counters reach totalCount. A server success leads
 * to onSubmitSuccess, which sets submitted and shows the score page with its share, ranking,
 * detail and reread actions. Failure, a 30-tick timeout, or losing the network shows a retry
 * screen. onDestroy stores the upload state and the answers in SharedPrefCache under keys derived
 * from localKey.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.SentenceAnswer;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.evaluate.bean.SentenceAnswerBean;
import com.caldario.epaper.modules.evaluate.bean.SubmitResult;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.share.QqShareListener;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.modules.share.WeixinShareListener;
import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.ScoreResultPage;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

/**
 * 句子跟读完成后提交后结果页面
 *
 */
public class SentenceResultActivity extends BaseActivity implements OnClickListener {
    private ImageView uploadStateImage;
    private ScoreResultPage scoreResultPage;
    private View resultLayout;
    private View uploadingLayout;
    private SeekBar progressBar;
    private Button retryButton;
    private TextView uploadProgressText;
    private TextView lowNetTipsText;
    private ImageView closeButton;
    private String workId;

    private ImageView weixinShareButton;
    private ImageView weixinFriendShareButton;
    private ImageView qqShareButton;
    private ImageView qqZoneShareButton;
    /**
     * Stored by saveUploadRecord when the activity is left unsubmitted. It can also arrive in
     * INTENT_FLAG_UPLOAD_FAIL, and then init shows the failure screen without uploading.
     */
    public static Integer STATE_RETRY = 3;
    /**
     * Record value written once the work has been submitted, alongside cleared answers.
     */
    public static Integer STATE_DONE = 5;
    /**
     * Default for INTENT_FLAG_UPLOAD_FAIL, so a normal launch goes straight into the upload pass.
     */
    public static Integer STATE_DEFAULT = 1;
    /**
     * Created in init. It runs the repeating refreshSpeed task and the view changes posted by
     * updateUploadState(STATE_FAILED).
     */
    Handler mainHandler;
    /**
     * Work session uuid read once in preCreate. It stays in memory after clearSubmitState empties
     * the stored copy, so saves made later in onDestroy still use the same record keys.
     */
    private String localKey;
    /**
     * Compared with equals because both sides are Integer objects; == would compare references.
     */
    private Integer uploadFailFlag;// 上传失败标志，等于 STATE_RETRY 时直接显示提交失败界面
    /**
     * One entry per read sentence. An entry whose getUrlLiYun is null or empty still has its
     * recording waiting to be uploaded.
     */
    private ArrayList<SentenceAnswerBean> answerBeans;
    /**
     * Set from the server's SubmitResult on success. The share URLs, the detail page and the point
     * records all send it, so before a successful submit they carry null.
     */
    private String doWorkId;

    /**
     * Message code for the once-per-second tick that limits how long an upload and submit may
     * take.
     */
    private final int MSG_TIMEOUT = 100;
    /**
     * Private UI states for updateUploadState. The public STATE_RETRY and STATE_DONE values are
     * the ones persisted.
     */
    private final int STATE_UPLOADING = 0;
    private final int STATE_SUCCESS = 2;
    private final int STATE_FAILED = -1;
    private int contentId;
    private int serviceId;
    private WorkContents workContents;
    /**
     * Always 100 here, and sent as the answer's workScore.
     */
    private float workScore;
    /**
     * 基础对象，对于独立练习，所有信息都从这里获得。
     */
    com.caldario.epaper.modules.epaper.bean.Module module;
    private float defaultWorkScore = 100;
    /**
     * Built by buildSubmitJson. Success handling, the score screen and sharing all read its actual
     * score, so these paths assume a submit attempt has already filled it.
     */
    private SentenceAnswer answer;
    private boolean saved = false;
    private boolean submitted = false;
    /**
     * Cleared in onDestroy so the self-reposting refreshSpeed loop stops rescheduling.
     */
    private boolean active = true;
    /**
     * While true, submitWork does nothing. Only updateUploadState clears it, when entering the
     * uploading or success state.
     */
    private boolean submitFailed = false;
    DownLoadInfo downloadInfo;
    private String classId;
    protected int type;
    /**
     * Counts sentences that are finished, whether they were uploaded or skipped because the file
     * is missing.
     */
    private int uploadedCount = 0;
    /**
     * Counts sentences that gained a remote URL or were newly marked missing. Both counters must
     * reach totalCount before the submit starts.
     */
    private int uploadedOkCount = 0;
    private int totalCount = 0;
    /**
     * Index into the module's resource list. It is also part of every storage key, so it must
     * match the value used when the answers were recorded.
     */
    int position;
    /**
     * Reset to 0 by uploadPendingSounds and advanced once per tick.
     */
    private int timeoutTicks = 0;
    /**
     * Limits the upload and submit to 30 ticks. The first tick is sent with no delay and each
     * later one follows 1000 ms after the last, so tick 30 and the failure screen come about 29
     * seconds after uploadPendingSounds starts.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_TIMEOUT:
                timeoutTicks++;
                // Ticks 1 to 29 schedule the next tick; tick 30 marks the attempt failed and logs
                // it.
                if (timeoutTicks < 30) {
                    timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 1000);
                } else {
                    updateUploadState(STATE_FAILED, 0);
                    ErrorLogReporter.getInstance().logError(1,
                            "句子提交作业失败：过了20S,让用户重试,显示提交失败界面", "句子提交作业失败");
                }
                break;
            }
        }
    };
    /**
     * Switches to the failure screen when connectivity drops while the result layout is not yet
     * visible. Once the score is shown, losing the network changes nothing.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The intent filter registered in init only lists CONNECTIVITY_ACTION, so this check
            // matches every delivered broadcast.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!NetworkUtils.isOnline() && resultLayout.getVisibility() != View.VISIBLE) {
                    updateUploadState(STATE_FAILED, 0);
                }
            }
        }
    };
    private String versionId;
    private String resourceName;
    private String parentVersionId;
    private String resourceType;
    private String bookId;
    private String chapterId;
    private int moduleId;

    protected RequirementContent requirement;

    @Override
    protected void preCreate() {
        super.preCreate();
        TAG = "retryscore2";
        Intent i = getIntent();
        // Missing extra falls back to STATE_DEFAULT, which means a normal upload.
        uploadFailFlag = i.getIntExtra("INTENT_FLAG_UPLOAD_FAIL", STATE_DEFAULT);
        answerBeans = (ArrayList<SentenceAnswerBean>) i
                .getSerializableExtra("INTENT_FLAG_SENTENCE_REUSLT");
        workId = i.getStringExtra("INTENT_FLAG_WORK_ID");
        downloadInfo = (DownLoadInfo) i.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        module = (com.caldario.epaper.modules.epaper.bean.Module) i
                .getSerializableExtra("INTENT_FLAG_OBJ");
        classId = i.getStringExtra("INTENT_FLAG_CLASS_ID");

        requirement = (RequirementContent) i
                .getSerializableExtra("INTENT_FLAG_REQU_CONTENT");

        // With no download info, the version and resource fields stay null and moduleId stays 0.
        if (downloadInfo != null) {
            bookId = downloadInfo.getBookId();
            chapterId = downloadInfo.getChapterId();
            // Type 1 takes every field from the download info, with parentVersionId fixed to "0".
            // Other types read the module and its resource list at position.
            if (downloadInfo.getType() == 1) {
                // Integer.valueOf throws NumberFormatException if the module id string is not
                // numeric.
                moduleId = Integer.valueOf(downloadInfo.getModuleId());
                versionId = downloadInfo.getVersionId();
                resourceName = downloadInfo.getResourceName();
                parentVersionId = "0";
                resourceType = downloadInfo.getResourceType();
            } else {
                moduleId = module.getModuleInfo().getModuleId();
                position = i.getIntExtra("INTENT_FLAG_POSITION", 0);
                if (module.getResourceList() != null) {
                    // position must be a valid index, or get throws IndexOutOfBoundsException.
                    ModuleContent moduleContent = module.getResourceList().get(position);
                    if (moduleContent != null) {
                        versionId = moduleContent.getVersionId();
                        resourceName = moduleContent.getResourceName();
                        parentVersionId = moduleContent.getParentVersionId();
                        resourceType = moduleContent.getResourceType();
                    }
                }
            }
        }
        // -1 when no service id was passed. It becomes the answer's workType.
        serviceId = i.getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
        contentId = i.getIntExtra("INTENT_FLAG_CONTENTID", 0);
        workContents = (WorkContents) getIntent().getSerializableExtra(
                "INTENT_FLAG_WORK_CONTENTS");
        workScore = 100;
        type = getIntent().getIntExtra("INTENT_FLAG_TYPE", 1);
        // Reads the uuid stored under the same key that submitWork and clearSubmitState use. A
        // null result there makes submitWork save and finish without contacting the server.
        localKey = CWSys.getSharedString(
                ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, type), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the Weixin share manager react when the activity returns to the foreground after a
        // share.
        ShareManager2.getInstance().onResume();
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.listen_speak_result;
    }

    @Override
    protected void initEvent() {
        // If any view lookup returned null, the listeners from that point on are not attached, and
        // the NullPointerException is only printed.
        try {
            closeButton.setOnClickListener(this);
            retryButton.setOnClickListener(this);
            // RepeatClickListener filters repeated taps, so one tap starts at most one share.
            // Argument 1 shares to a chat, 2 to the moments feed, as the comment inside
            // shareToWeixin states.
            weixinShareButton.setOnClickListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View view) {
                    shareToWeixin(1);
                }
            });
            weixinFriendShareButton.setOnClickListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View view) {
                    shareToWeixin(2);
                }
            });

            qqShareButton.setOnClickListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View view) {
                    shareToQq("QQ");
                }
            });

            qqZoneShareButton.setOnClickListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View view) {
                    shareToQq("QZone");
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * intentName selects the target: "QQ" or "QZone". Any other value builds the message and sends
     * nothing. Points are added only when the QQ listener reports completion; errors and cancels
     * are ignored.
     */
    private void shareToQq(String intentName) {
        try {
            ShareMsgObj shareMsgObj = new ShareMsgObj();
            shareMsgObj.setShareType(5);
            // The QQ share carries a local image path, while the Weixin share carries a decoded
            // bitmap.
            shareMsgObj.setLocalImgUrl(ShareImageUtil.getLocalImagePath(getApplicationContext()));
            shareMsgObj.setUrl(buildResultUrl());

            // answer is null before any submit attempt. The resulting NullPointerException is
            // caught by the outer catch, and nothing is shared.
            String score = getString(AppResources.StringRes.speech_word_score,
                    DataFormatUtils.formatFloat(answer.getActualScore()));
            String shareContent = getString(AppResources.StringRes.str_share_contentword, score);
            shareMsgObj.setMsgDesription(shareContent);
            // A QQ message uses the resource name as its title and the score text as its
            // description. QZone uses the score text as its title.
            if (intentName.equals("QQ")) {
                shareMsgObj.setMsgTitle(resourceName);
                ShareManager.getInstance().shareToQQ(SentenceResultActivity.this, shareMsgObj,
                        new QqShareListener() {
                            @Override
                            public void onComplete(Object o) {
                                // doWorkId is read when the callback fires, not when the share
                                // starts.
                                addScorePoint(doWorkId, RecordTypes.TYPE_RECORD);
                            }

                            @Override
                            public void onError(UiError uiError) {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            } else if (intentName.equals("QZone")) {
                shareMsgObj.setMsgTitle(shareContent);
                ShareManager.getInstance().shareToQzone(SentenceResultActivity.this, shareMsgObj,
                        new QqShareListener() {
                            @Override
                            public void onComplete(Object o) {
                                addScorePoint(doWorkId, RecordTypes.TYPE_RECORD);
                            }

                            @Override
                            public void onError(UiError uiError) {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type2 selects the Weixin target and is stored on the message with setWxType. The listener is
     * registered before share is called so the result callbacks reach this activity.
     */
    private void shareToWeixin(int type2) {
        try {
            ShareManager2.getInstance().setShareListener(SentenceResultActivity.this, new WeixinShareListener() {
                @Override
                public void onSuccess(String s) {
                    addScorePoint(doWorkId, RecordTypes.TYPE_RECORD);
                }

                @Override
                public void onFailure(int i, String s) {
                    Log.d("sharetest", "##########onWxShareFailure######" + s);
                }

                @Override
                public void onCancel() {
                }
            });

            ShareMsgObj shareMsgObj = new ShareMsgObj();
            shareMsgObj.setWxType(type2);
            shareMsgObj.setShareType(5);
            shareMsgObj.setThunbBmp(BitmapFactory.decodeResource(getResources(),
                    AppResources.ImageRes.word_share_icon));

            shareMsgObj.setUrl(buildResultUrl());
            String score = getString(AppResources.StringRes.speech_word_score,
                    DataFormatUtils.formatFloat(answer.getActualScore()));
            String shareContent = getString(AppResources.StringRes.str_share_contentword, score);

            // 1：微信会话，2：朋友圈
            if (type2 == 1) {
                shareMsgObj.setMsgDesription(shareContent);
                shareMsgObj.setMsgTitle(resourceName);
            } else if (type2 == 2) {
                shareMsgObj.setMsgTitle(shareContent);
            }

            ShareManager2.getInstance().share(shareMsgObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a point for the current user. getUserInfo must not be null here, unlike in
     * buildSubmitJson, which checks for it.
     */
    private void addScorePoint(String doWorkId, String type) {

        MeDao.getInstance().addPoint(EApplication.getInstance().getUserInfo().getUserId() + "",
                EApplication.getInstance().getUserInfo().getRealName(), type, doWorkId);
    }

    /**
     * Appends the encoded query to readingUrl, which is left as is. For example, the query
     * "pageType=4&clientId=…&doWorkId=…" goes through DownloadManager.encode and is appended right
     * after the base URL. The detail page uses the same fields with pageType=3, but builds them
     * without encode.
     */
    public String buildResultUrl() {
        String url = UrlConfig.readingUrl;
        StringBuffer sb = new StringBuffer(url);

        StringBuffer tempSb = new StringBuffer().append("pageType=4")
                .append("&clientId=").append(AppConfig.appId);

        // getUserInfoBase comes from BaseActivity and must return a user, or this line throws.
        long userId = getUserInfoBase().getUserId();
        tempSb.append("&userId=").append(userId)
                .append("&brandId=").append(EApplication.appId)
                .append("&versionId=").append(versionId)
                .append("&parentVersionId=").append(parentVersionId)
                .append("&doWorkId=").append(this.doWorkId);

        url = DownloadManager.encode(tempSb.toString());
        sb.append(url);
        return sb.toString();
    }

    /**
     * Runs the first upload pass. It relies on findViews having filled the view fields and on
     * preCreate having read answerBeans.
     */
    @Override
    protected void init() {
        mainHandler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Matched by unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(networkReceiver, filter);
        setTitleText(resourceName);
        setBackImg(AppResources.DrawableRes.icon_x_exit);
        setGoBackListener(new GoBackListener() {

            @Override
            public void goBack() {
                handleBack();
            }
        });
        // setValideSource is a BaseActivity setting called with false; its effect is not visible
        // here.
        setValideSource(false);
        // Added here and removed in onDestroy, so upload callbacks reach only a live activity.
        UploadManager.getInstance().addListener(uploadListener);
        // In debug mode nothing is uploaded or submitted, and the screen keeps its layout defaults
        // until the retry button is pressed.
        if (!AppConfig.isDebugMode) {
            if (uploadFailFlag.equals(STATE_RETRY)) {
                updateUploadState(STATE_FAILED, 0);
            } else {
                updateUploadState(STATE_UPLOADING, 0);
                // Starts the once-per-second speed display before uploads begin. That display
                // stops when stopped, active or the result layout ends it.
                refreshSpeed();
                // If every sentence already has a URL there will be no upload callbacks, so the
                // submit has to start here directly. Otherwise onSuccess or onFailure starts it
                // later.
                boolean uploadOk = uploadPendingSounds();
                if (uploadOk) {
                    submitOrExit();
                }
            }
        }

        // An empty or missing QQ app id swaps in the greyed icons and disables both QQ buttons.
        // Their click listeners stay attached but cannot fire.
        if (AppConfig.qqAppId == null || AppConfig.qqAppId.equals("")) {
            qqShareButton.setImageResource(AppResources.DrawableRes.share_qq_unstalled);
            qqZoneShareButton.setImageResource(AppResources.DrawableRes.share_qq_space_unstalled);
            qqShareButton.setEnabled(false);
            qqZoneShareButton.setEnabled(false);
        }

    }

    /**
     * 上传尚未上传的音频，全部已上传时返回 true
     */
    public boolean uploadPendingSounds() {
        // Starts true and becomes false as soon as any sentence needs an upload. A later
        // already-uploaded entry can set it back to true only when its counters reach totalCount,
        // which cannot happen if some entry was pending.
        boolean ok = true;
        try {
            // Clearing any queued tick before sending a new one keeps a retry from running two
            // timeout chains at once.
            timeoutTicks = 0;
            timeoutHandler.removeMessages(MSG_TIMEOUT);
            timeoutHandler.sendEmptyMessage(MSG_TIMEOUT);
            // Counters restart for each pass. Entries uploaded before count at once, so with 5
            // sentences of which 3 have URLs, the pass ends with uploadedCount 3 out of 5 and 2
            // uploads started.
            totalCount = answerBeans.size();
            uploadedCount = 0;
            uploadedOkCount = 0;
            for (int i = 0; i < answerBeans.size(); i++) {
                if (answerBeans.get(i).getUrlLiYun() == null
                        || answerBeans.get(i).getUrlLiYun().equals("")) {
                    // The recording path serves both as the file to upload and as the tag.
                    // Callbacks match that tag back to the entry in onSoundUploaded and onFailure.
                    if (!AppConfig.isDebugMode) {
                        UploadManager.getInstance().upload(answerBeans.get(i).getSoundUrl(),
                                answerBeans.get(i).getSoundUrl());
                    }
                    ok = false;
                    CWLog.d("aliyun", "提交" + System.currentTimeMillis() + "tag="
                            + answerBeans.get(i).getSoundUrl());
                } else {
                    uploadedCount++;
                    uploadedOkCount++;
                    // Both counters equal totalCount only when every entry seen so far already had
                    // a URL and this is the last one, for example the 4th of 4.
                    if ((uploadedOkCount >= totalCount) && (uploadedCount >= totalCount)) {
                        ok = true;
                    }
                }
            }
            // The bar's range is the sentence count and its position is the number already
            // finished.
            progressBar.setMax(totalCount);
            progressBar.setProgress(uploadedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Shows an estimated remaining time from pending kilobytes and the current send rate, then
     * reschedules itself one second later while the upload screen is still relevant.
     */
    private void refreshSpeed() {
        long trafficKb = getPendingKb();
        long speed = calcSpeed();
        Log.d(TAG, "######## speed#####" + speed);
        long second = 0;
        // For example, 120 KB pending at 30 KB/s gives 4 seconds. With a speed of 0 the pending
        // kilobyte count itself is used as the seconds value.
        if (speed > 0) {
            second = trafficKb / speed;
        } else {
            second = trafficKb;
        }
        uploadProgressText.setVisibility(View.VISIBLE);
        uploadProgressText.setText(ListenSpeakUtil.formatSpeedTime(this, (int) speed, (int) second,
                true));

        // The loop ends once the score layout is visible, the activity is destroyed, or the
        // failure state set stopped.
        if (!(resultLayout.getVisibility() == View.VISIBLE) && active && !stopped) {
            Runnable action = new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "######## handler.postDelayed#####");
                    refreshSpeed();
                }
            };
            mainHandler.postDelayed(action, 1000);
        }
    }

    /**
     * Sums the sizes of recordings still without a URL whose files exist, then divides by 1024
     * with integer division. Files of 3000 and 2000 bytes give 5000 / 1024 = 4 KB.
     */
    private long getPendingKb() {
        long ret = 0;
        for (int i = 0; i < answerBeans.size(); i++) {
            if (answerBeans.get(i).getUrlLiYun() == null
                    || answerBeans.get(i).getUrlLiYun().equals("")) {
                File f = new File(answerBeans.get(i).getSoundUrl());
                if (f.exists()) {
                    ret += f.length();
                }
            }
        }
        ret = ret / 1024;
        return ret;
    }

    private long lastSpeedTime;
    private long lastTxKb;

    /**
     * Keeps lastSpeedTime and lastTxKb between calls, so each result covers only the interval
     * since the previous refreshSpeed call.
     */
    private long calcSpeed() {
        long totalTx = getTrafficKb();
        long now = System.currentTimeMillis();
        // KB sent per second since the last call: 60 KB over 2000 ms gives 30. Before the
        // first call both fields are 0.
        long speed = (totalTx - lastTxKb) * 1000 / (now - lastSpeedTime);
        lastSpeedTime = now;
        lastTxKb = totalTx;
        // Rates below 3 KB/s are replaced by a random 0, 1 or 2.
        if (speed < 3) {
            speed = new Random().nextInt(3);
        }
        return speed;
    }

    private long getTrafficKb() {
        // Returns 0 when per-uid stats are unsupported; otherwise it returns this app's sent
        // total in KB.
        return TrafficStats.getUidTxBytes(getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0
                : (TrafficStats.getUidTxBytes(getApplicationInfo().uid) / 1024);
    }

    @Override
    protected void loadData() {
    }

    /**
     * Must run before init and initEvent, which use these fields without null checks, except for
     * uploadStateImage in the uploading state.
     */
    @Override
    protected void findViews() {
        uploadStateImage = ((ImageView) findViewById(AppResources.IdRes.img_upload_state));
        uploadingLayout = (View) findViewById(AppResources.IdRes.handle_state_upload_ing);
        progressBar = (SeekBar) findViewById(AppResources.IdRes.seek_bar_make_score);
        retryButton = (Button) findViewById(AppResources.IdRes.btn_retry_commit);
        uploadProgressText = (TextView) findViewById(AppResources.IdRes.tx_upload_progress);
        lowNetTipsText = (TextView) findViewById(AppResources.IdRes.tx_low_net_speed_tips);
        scoreResultPage = (ScoreResultPage) findViewById(AppResources.IdRes.score_result_page);
        resultLayout = (View) findViewById(AppResources.IdRes.result_lay);
        // The close button is looked up inside the score page view, not across the whole layout.
        closeButton = (ImageView) scoreResultPage.findViewById(AppResources.IdRes.iv_close_page);
        weixinShareButton = (ImageView) findViewById(AppResources.IdRes.share_weixin);
        weixinFriendShareButton = (ImageView) findViewById(AppResources.IdRes.share_weixin_friend);
        qqShareButton = (ImageView) findViewById(AppResources.IdRes.share_qq);
        qqZoneShareButton = (ImageView) findViewById(AppResources.IdRes.share_qq_space);
    }

    /**
     * Stops callbacks, the timeout and the speed loop before saving state, so no late upload
     * result can change the counters during the save.
     */
    @Override
    protected void onDestroy() {
        // Resets a static counter on another class, as every exit from the result page also does.
        SpeechPlayController.evaluatedCount = 0;
        active = false;
        UploadManager.getInstance().removeListener(uploadListener);
        if (timeoutHandler.hasMessages(MSG_TIMEOUT)) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        // Saves the state in every case, so the next launch can tell a completed submit from one
        // that needs a retry.
        saveUploadState();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    /**
     * Before a successful submit, only a STATE_RETRY record is written and any stored answers
     * stay. After one, the stored answers are overwritten with null and STATE_DONE is written. An
     * empty list writes nothing.
     */
    private void saveUploadState() {
        if (!submitted) {
            if (answerBeans.size() > 0) {
                saveUploadRecord(STATE_RETRY);
            }
        } else {
            if (answerBeans.size() > 0) {
                saveAnswers(null);
                saveUploadRecord(STATE_DONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Same as the submitted branch of saveUploadState, but it also allows answerBeans to be null.
     */
    private void saveFinishedState() {
        if (answerBeans != null) {
            if (answerBeans.size() > 0) {
                saveAnswers(null);
                saveUploadRecord(STATE_DONE);
            }
        }
    }

    /**
     * Entered once all recordings are accounted for. If the work was already submitted, it shows
     * the score again from the existing answer instead of submitting twice.
     */
    private void submitOrExit() {
        if (!submitted) {
            submitWork();
        } else if (answer != null) {
            saveFinishedState();
            updateUploadState(STATE_SUCCESS, Math.round(answer.getActualScore()));
        }
    }

    /**
     * Skipped while submitFailed is true. So after a failure, only the retry button's move to the
     * uploading state allows another submit.
     */
    private void submitWork() {
        if (!submitFailed) {
            CWLog.d("aliyun", "提交" + System.currentTimeMillis() + "tag===" + "json");
            String uuid = CWSys.getSharedString(
                    ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, type), null);
            Log.d(TAG, "#######submit() 提交作业 uuid#########" + uuid);
            // No uuid means this session has nothing left to submit. It saves the done state and
            // closes without contacting the server.
            if (uuid == null) {
                saveAnswers(null);
                saveUploadRecord(STATE_DONE);
                finish();
                return;
            }
            // Also rebuilds answer, which the next line and later success handling read.
            String json = buildSubmitJson(uuid);
            // Submits the answer JSON, together with its work id and content id, through
            // AnswerManager; the literal 10 is passed through as given. Exactly one of the three
            // callbacks below reports the outcome.
            AnswerManager.getInstance().submitResult(json, 10, answer.getWorkId(),
                    answer.getContentId(), new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId()
                            + "") {

                        @Override
                        public void success(Object result) {
                            CWLog.d("aliyun", "提交json成功" + System.currentTimeMillis() + "tag===" + "json");
                            SubmitResult submitResult = (SubmitResult) result;
                            // A null result leaves doWorkId unchanged, but the submit is still
                            // treated as a success.
                            if (submitResult != null) {
                                doWorkId = submitResult.getDoWorkId();
                            }
                            // Stops the timeout so a late tick cannot switch a successful submit
                            // to the failure screen.
                            if (timeoutHandler.hasMessages(MSG_TIMEOUT)) {
                                timeoutHandler.removeMessages(MSG_TIMEOUT);
                            }
                            onSubmitSuccess();
                        }

                        @Override
                        public void failed(Object errorObj) {
                            CWLog.d("aliyun", "提交json失败" + System.currentTimeMillis() + "tag===" + "json");
                            updateUploadState(STATE_FAILED, 0);
                            if (errorObj != null) {

                                ErrorLogReporter.getInstance().logError(
                                        1,
                                        errorObj.toString(),
                                        "句子提交作业失败：" + getUrl());
                                Log.d(TAG, "#######submit() 提交作业 failed#########"
                                        + errorObj.toString());
                            }
                        }

                        @Override
                        public void failed(int errorCode, Object msg) {
                            CWLog.d("aliyun", "提交json失败" + System.currentTimeMillis() + "tag===" + "json");
                            if (errorCode != 105 && errorCode != 52) {
                                updateUploadState(STATE_FAILED, 0);
                            }
                            super.failed(errorCode, msg);
                            try {
                                // Codes 105 and 52 are handled as an accepted submission.
                                if (errorCode == 105) {
                                    onSubmitSuccess();
                                } else {
                                    if (errorCode == 52) {
                                        onSubmitSuccess();
                                    }
                                    if (msg != null) {

                                        ErrorLogReporter.getInstance().logError(
                                                10,
                                                "句子提交作业失败：" + msg.toString(),
                                                msg.toString());
                                        Log.d(TAG, "#######submit() 提交作业 errorCode#########"
                                                + errorCode);
                                        Log.d(TAG, "#######submit() 提交作业 failed#########"
                                                + msg.toString());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This logging runs for every code, including 105 and 52, so a
                            // non-null message is logged even when the submit is counted as
                            // accepted.
                            if (msg != null) {
                                ErrorLogReporter.getInstance().logError(1, msg.toString(),
                                            "句子提交作业失败：" + getUrl());
                                Log.d(TAG, "#######submit() 提交作业 errorCode#########"
                                        + errorCode);
                                Log.d(TAG, "#######submit() 提交作业 failed#########"
                                        + msg.toString());
                            }
                        }
                    });
        }
    }

    /**
     * Marks the work submitted, clears the stored uuid, notifies listeners of both broadcast
     * actions, saves the done state, and shows the score rounded to a whole number.
     */
    private void onSubmitSuccess() {
        if (timeoutHandler.hasMessages(MSG_TIMEOUT)) {
            timeoutHandler.removeMessages(MSG_TIMEOUT);
        }
        submitted = true;
        // Clearing the uuid key makes any later submitWork take the no-uuid branch.
        clearSubmitState();
        Log.d(TAG, "#######submit() 提交作业 success doWrokId#########" + doWorkId);
        sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
        sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
        saveFinishedState();
        // Math.round turns the answer's actual score into an int for the display; a score of 87.6
        // shows as 88.
        updateUploadState(STATE_SUCCESS, Math.round(answer.getActualScore()));
    }

    /**
     * Builds answer with one WorkAnswers entry per sentence and returns its string form, which is
     * what gets submitted. Version ids come from workContents when present, otherwise from the
     * values read in preCreate.
     */
    private String buildSubmitJson(String uuid) {
        ArrayList<SentenceAnswer.WorkAnswers> workAnswersList = new ArrayList<SentenceAnswer.WorkAnswers>();
        int usedTime = 0;
        float actualScore = 0;
        // Each sentence becomes an Answers record of its text, remote URL, read count and
        // duration, wrapped in a one-item list. The constant 4 is passed with the sentence's text
        // id and score.
        for (int j = 0; j < answerBeans.size(); j++) {
            SentenceAnswerBean sa = answerBeans.get(j);
            actualScore += sa.getSentence().getScore();
            SentenceAnswer.Answers humanlyAudio = new SentenceAnswer.Answers(sa.getSentence()
                    .getText(), sa.getUrlLiYun(), sa.getReadTimes(), sa.getAudioDuration());
            ArrayList<SentenceAnswer.Answers> humman = new ArrayList<SentenceAnswer.Answers>();
            humman.add(humanlyAudio);
            SentenceAnswer.WorkAnswers workAnswers = new SentenceAnswer.WorkAnswers(sa
                    .getSentence().getTextId(), sa.getSentence().getScore(), 4, humman);
            workAnswersList.add(workAnswers);
            // The work time is taken only from the last sentence's count time, not summed across
            // sentences.
            if (j == answerBeans.size() - 1) {
                usedTime = (int) sa.getCountTime();
            }
        }
        // The actual score is the mean of the sentence scores. Scores of 80, 90 and 95 give 265 /
        // 3 = 88.33, which is stored as 88. An empty list gives NaN, and Math.round turns that
        // into 0.
        actualScore = actualScore / answerBeans.size();
        answer = new SentenceAnswer();
        UserInfoBase user = EApplication.getInstance().getUserInfo();
        // A missing user leaves the user name unset instead of throwing.
        if (user != null) {
            answer.setUserName(user.getRealName());
        }
        answer.setWorkId(workId);
        answer.setSessionId(uuid);
        answer.setPackageId(bookId);
        answer.setcId(chapterId);
        answer.setClassId(classId);
        answer.setModuleId(moduleId);
        answer.setResourceName(resourceName);

        if (workContents != null) {
            answer.setParentVersionId(workContents.getParentVersionId());
            answer.setVersionId(workContents.getVersionId());
        } else {
            answer.setParentVersionId(parentVersionId);
            answer.setVersionId(versionId);
        }

        answer.setResourceType(resourceType);
        // Integer division converts milliseconds to whole seconds, so 45600 becomes 45.
        answer.setWorkLong(usedTime / 1000);
        answer.setDoWorkPackageUrl("");
        answer.setActualScore(Math.round(actualScore));
        answer.setBrandId(EApplication.appId);
        answer.setWorkType(serviceId);
        answer.setContentId(contentId);
        answer.setWorkScore(workScore);
        answer.setWorkAnswers(workAnswersList);
        return answer.toString();
    }

    /**
     * Receives results for every upload that UploadManager reports while this activity is
     * registered. Each success or failure rechecks whether both counters reached totalCount and,
     * if so, starts the submit.
     */
    private UploadManager.UploadListener uploadListener = new UploadManager.UploadListener() {
        @Override
        public void onProgress(Object tag, long current, long total) {
        }

        @Override
        public void onSuccess(Object tag, String url) {
            CWLog.d("aliyun", "提交成功" + System.currentTimeMillis() + "tag===" + tag);
            try {
                // Errors while matching the tag are only printed, so the counter check below still
                // runs.
                onSoundUploaded(tag.toString(), url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar.setProgress(uploadedCount);
            // The else branch shows failure when every entry counted as ok but fewer were counted
            // as done. onFailure's -104 branch can produce that gap when an entry already had a
            // URL.
            if ((uploadedOkCount >= totalCount)) {
                if ((uploadedCount >= totalCount)) {
                    if (!AppConfig.isDebugMode) {
                        submitOrExit();
                    }
                } else {
                    updateUploadState(STATE_FAILED, 0);
                }
            }
        }

        @Override
        public void onFailure(Object tag, int errorCode) {

            CWLog.d("aliyun", "提交失败" + System.currentTimeMillis() + "tag===" + tag);

            String tip = "";
            try {
                
                // The tag is cast to String, so a non-String tag throws. That exception is
                // swallowed, and the tip stays empty.
                File f = new File((String) tag);
                if (!f.exists()) {
                    tip = "文件不存在 ";
                }
            } catch (Exception e) {
            }
            ErrorLogReporter.getInstance().logError(1, "句子阿里云提交音频失败：" + tip + " tag:" + tag,
                    "errorCode:" + errorCode);
            if (errorCode == -104) {
                try {
                    for (SentenceAnswerBean sa : answerBeans) {
                        if (tag.toString().equals(sa.getSoundUrl())
                                || tag.toString().startsWith(sa.getSoundUrl())) {
                            if (sa.getUrlLiYun() == null || "".equals(sa.getUrlLiYun())) {
                                // The ok count rises only for entries that had no URL yet, but the
                                // done count rises for every matching entry.
                                uploadedOkCount++;
                            }
                            // Gives the entry a non-empty placeholder URL, so later passes and
                            // getPendingKb no longer treat it as pending.
                            sa.setUrlLiYun("文件不存在");
                            uploadedCount++;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                try {
                    
                    progressBar.setProgress(uploadedCount);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If updating the progress bar fails, the completion check below is skipped
                    // for this callback.
                    return;
                }
            }

            try {
                if ((uploadedOkCount >= totalCount)) {
                    if ((uploadedCount >= totalCount)) {
                        if (!AppConfig.isDebugMode) {
                            submitOrExit();
                        }
                    } else {
                        updateUploadState(STATE_FAILED, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Matches the upload tag to entries whose recording path equals the tag or is a prefix of it.
     * Entries that already have a URL are skipped, so a duplicate callback for the same file does
     * not count twice. The whole list is then saved.
     */
    public void onSoundUploaded(String tag, String url) {

        try {
            for (SentenceAnswerBean sa : answerBeans) {
                if (tag.equals(sa.getSoundUrl()) || tag.startsWith(sa.getSoundUrl())) {
                    if (sa.getUrlLiYun() == null || "".equals(sa.getUrlLiYun())) {
                        uploadedCount++;
                        uploadedOkCount++;
                        sa.setUrlLiYun(url);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saves the list after every single upload, so URLs already obtained survive if the
        // activity closes before the submit.
        saveAnswers(answerBeans);
    }

    /**
     * Set by the failed state and cleared by the uploading state. refreshSpeed checks it to end
     * its loop.
     */
    private boolean stopped;

    /**
     * Switches the screen between uploading, failed and score display. The score is shown only in
     * the success state. Each case catches OutOfMemoryError from image loading and simply leaves
     * the rest of that case undone.
     */
    private void updateUploadState(final int state, final float score) {
        switch (state) {
            case STATE_FAILED:
                try {
                    submitFailed = true;
                    stopped = true;
                    // Posted through mainHandler, so the views change on the thread that created
                    // the handler, after the current message finishes.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultLayout.setVisibility(View.GONE);
                            uploadingLayout.setVisibility(View.GONE);

                            retryButton.setVisibility(View.VISIBLE);
                            uploadStateImage
                                    .setImageResource(AppResources.DrawableRes.img_upload_state_fail);
                            // Saving during failure writes the retry record right away rather than
                            // waiting for onDestroy.
                            saveUploadState();
                        }
                    });
                    break;
                } catch (OutOfMemoryError e) {
                    break;
                }
            case STATE_UPLOADING:
                try {
                    submitFailed = false;
                    stopped = false;
                    // This is the one state that checks uploadStateImage for null, and it is also
                    // the first one init enters.
                    if (uploadStateImage != null) {
                        uploadStateImage
                                .setImageResource(AppResources.DrawableRes.img_upload_state_ing);
                    }
                    resultLayout.setVisibility(View.GONE);
                    uploadingLayout.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    try {
                        // A workId that is missing or not a number throws, and the catch hides the
                        // ranking link, as a value of 0 or below also does.
                        Long workIdL = Long.valueOf(workId);
                        if (workIdL > 0) {

                            // The ranking link is shown only for positive work ids. It opens the
                            // ranking page for contentId under the resource name.
                            scoreResultPage.setRankLinIsVis(View.VISIBLE);
                            scoreResultPage.setOnToRankListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String contentId = "" + SentenceResultActivity.this.contentId;
                                    ActivityLauncher.startRanking(AppResources.StringRes.go_back,
                                            SentenceResultActivity.this, contentId, resourceName);
                                }
                            });
                        } else {
                            scoreResultPage.setRankLinIsVis(View.GONE);
                        }
                    } catch (Exception e) {
                        scoreResultPage.setRankLinIsVis(View.GONE);
                        e.printStackTrace();
                    }

                    break;
                } catch (OutOfMemoryError e) {
                    break;
                }
            // Fills the score page: the score out of 100, the work time, the sentence count, the
            // reread or finish button, the close, detail and ranking actions. answer must have
            // been built by buildSubmitJson before this runs.
            case STATE_SUCCESS:
                try {
                    submitFailed = false;
                    uploadStateImage
                            .setImageResource(AppResources.DrawableRes.img_upload_state_success);
                    uploadingLayout.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    String time;
                    String score1 = getString(AppResources.StringRes.speech_word_score,
                            DataFormatUtils.formatFloat(score));
                    hideTitleBar();
                    resultLayout.setVisibility(View.VISIBLE);
                    scoreResultPage.setToalScore(100);
                    scoreResultPage.updateScoreState(0, true, score1, -1);
                    time = ListenSpeakUtil.formatDuration(this, answer.getWorkLong());
                    scoreResultPage.setWorkTime(time);
                    scoreResultPage.setCountText("句子个数");
                    scoreResultPage.setScoreText("" + answerBeans.size());
                    // A non-numeric workId is left as 0, which sends it down the button path
                    // without a requirement.
                    Long workIdL = 0L;
                    try {
                        workIdL = Long.valueOf(workId);
                    } catch (NumberFormatException e) {
                    }
                    if (workIdL > 0) {
                        // Parses the teacher's requirement JSON from workContents, so workContents
                        // must be present whenever workId is positive.
                        RequirementContent requirementContent = new Gson().fromJson(
                                workContents.getRequirementContent(), RequirementContent.class);
                        int countNum = requirementContent.getReadtimes();
                        // Adds this submit to the local submit count. With readtimes 3 and a
                        // previous count of 1, the count becomes 2, the button reads "再次跟读" and
                        // the description stays visible. Reaching 3 switches it to the finish
                        // text.
                        workContents.setSubmitCount(workContents.getSubmitCount() + 1);
                        int nowCountNum = workContents.getSubmitCount();
                        if (nowCountNum >= countNum) {
                            scoreResultPage.submitDescription.setVisibility(View.INVISIBLE);
                            scoreResultPage.setSueButText("完    成");
                        } else {
                            scoreResultPage.submitDescription.setVisibility(View.VISIBLE);
                            scoreResultPage.setSueButText("再次跟读");
                        }
                        String str = "老师要求读" + countNum + "次,已读" + nowCountNum + "次";
                        scoreResultPage.submitDescription.setText(scoreResultPage
                                .highlightCorrection("老师要求读" + countNum + "次，", "已读" + nowCountNum
                                        + "次"));
                    } else {

                        scoreResultPage.setSueButText("完    成");
                    }
                    scoreResultPage.setTimeTitleText("跟读用时");
                    scoreResultPage.setTitleText(resourceName);

                    // The button's current text picks the action. The reread text clears submitted
                    // and reopens the sentence repeat screen with the same work, module and
                    // position. Any other text broadcasts the score with status 1 and closes.
                    scoreResultPage.returnButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("再次跟读".equals(scoreResultPage.returnButton.getText().toString())) {

                                submitted = false;
                                // The literal 23 is passed as given, along with the type, class id
                                // and content id taken from the submitted answer.
                                ActivityNavigator.startSentenceRepeat(
                                        AppResources.StringRes.go_back, SentenceResultActivity.this,
                                        workId, downloadInfo, module, requirement,
                                        position, type,
                                        23,
                                        answer.getWorkType(), answer.getClassId(),
                                        answer.getContentId(), workContents);
                                finish();
                            } else {
                                Intent intent = new Intent("INTENT_BOACK_REF_WORK");
                                intent.putExtra("INTENT_FLAG_ACTUAL_SCORE", score);
                                intent.putExtra("INTENT_FLAG_WORK_STATUS", 1);
                                sendBroadcast(intent);
                                finish();
                            }
                            SpeechPlayController.evaluatedCount = 0;
                        }
                    });

                    // Closing always reports the score with status 1, the same as the finish
                    // button.
                    closeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SpeechPlayController.evaluatedCount = 0;
                            Intent intent = new Intent("INTENT_BOACK_REF_WORK");
                            intent.putExtra("INTENT_FLAG_ACTUAL_SCORE", score);
                            intent.putExtra("INTENT_FLAG_WORK_STATUS", 1);
                            sendBroadcast(intent);
                            finish();
                        }
                    });
                    scoreResultPage.setOnCheckDetailListener(new OnClickListener() {

                        @Override
                        public void onClick(View paramView) {
                            try {

                                // Builds the detail URL directly, with pageType=3, and does not
                                // encode it the way buildResultUrl encodes its query.
                                String url = UrlConfig.readingUrl
                                        + "pageType=3";
                                StringBuffer sb = new StringBuffer(url)
                                        .append("&clientId=")
                                        .append(AppConfig.appId);

                                long userId = getUserInfoBase().getUserId();
                                sb.append("&userId=").append(userId)
                                        .append("&brandId=")
                                        .append(EApplication.appId)
                                        .append("&versionId=").append(versionId)
                                        .append("&parentVersionId=")
                                        .append(parentVersionId)
                                        .append("&doWorkId=").append(doWorkId);
                                String title = "";
                                try {
                                    // URLEncoder writes spaces as "+", and the next line turns
                                    // them into "%20": "My Book" becomes "My%20Book".
                                    title = URLEncoder.encode(resourceName, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                }

                                String tempTitle = title.replace("+", "%20");
                                sb.append("&title=").append(tempTitle);

                                ActivityLauncher.startLearnRecordH5(
                                        10,
                                        SentenceResultActivity.this,
                                        AppResources.StringRes.go_back,
                                        -1,
                                        sb.toString(), resourceName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Repeats the ranking link setup from the uploading state, so the link also
                    // appears when the score page is reached without that state running first.
                    try {
                        workIdL = Long.valueOf(workId);
                        if (workIdL > 0) {
                            scoreResultPage.setRankLinIsVis(View.VISIBLE);
                            scoreResultPage.setOnToRankListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ActivityLauncher.startRanking(AppResources.StringRes.go_back,
                                            SentenceResultActivity.this, "" + contentId,
                                            resourceName);
                                }
                            });
                        } else {
                            scoreResultPage.setRankLinIsVis(View.GONE);
                        }
                    } catch (Exception e) {
                        scoreResultPage.setRankLinIsVis(View.GONE);
                        e.printStackTrace();
                    }


                    break;
                } catch (OutOfMemoryError e) {
                    break;
                }
        }
    }

    /**
     * Only the retry button is handled here. In debug mode it sets offline mode and shows a login
     * prompt. Otherwise it needs a network connection, then restarts the speed display and the
     * upload pass exactly as init does.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == AppResources.IdRes.btn_retry_commit) {
            if (AppConfig.isDebugMode) {
                AppConfig.isOfflineMode = true;
                new LoginPromptHelper(this).showDialog();
            } else {
                if (!NetworkUtils.isOnline()) {
                    Toast wordsReplaceTips = Toast.makeText(this, "网络不可用,请连接网络后重试!",
                            Toast.LENGTH_SHORT);
                    wordsReplaceTips.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    wordsReplaceTips.show();
                    return;
                }
                // Entering the uploading state clears submitFailed, which submitWork needs before
                // it will try again.
                updateUploadState(STATE_UPLOADING, 0);
                refreshSpeed();
                boolean uploadOk = uploadPendingSounds();
                if (uploadOk) {
                    submitOrExit();
                }
            }
        }
    }

    /**
     * Writes the state under a key built from the download info, module, position, workId and
     * localKey. It writes nothing when the user suffix is null, empty or ",0".
     */
    private void saveUploadRecord(int state) {
        String workUuid = SharedPrefCache.getInstance().getUserSuffix(true);
        if (workUuid == null || workUuid.equals("") || workUuid.equals(",0")) {
        } else {
            String key = ShareKeys.getSentenceStateKey(downloadInfo, module, position, workId,
                    localKey);
            SharedPrefCache.getInstance().saveSerializable(key, state);
        }
    }

    /**
     * Stores the given list, or null, under the record key. Unlike saveUploadRecord, it does not
     * check the user suffix.
     */
    private void saveAnswers(ArrayList<SentenceAnswerBean> answers) {
        String s = SharedPrefCache.getInstance().getUserSuffix(true);
        String key = ShareKeys.getSentenceRecordKey(downloadInfo, module, position, workId,
                localKey);
        SharedPrefCache.getInstance().saveSerializable(key, answers);
    }

    /**
     * The back key goes through the same path as the title bar's back action, and the event counts
     * as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Once submitted, it notifies both status listeners and closes. Otherwise it asks for
     * confirmation first, because the submit is still in progress.
     */
    protected void handleBack() {
        if (submitted) {
            sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
            sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
            finish();
        } else {
            CustomDialog deleteDialog = new CustomDialog(SentenceResultActivity.this);
            deleteDialog.setMessage("作业正在提交中，是否确定退出?");
            // The positive slot carries the cancel label and no listener, while the negative slot,
            // labeled OK, is the one that closes the activity.
            deleteDialog.setPositiveButton(android.R.string.cancel, null);
            deleteDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            deleteDialog.show();
        }
    }

    /**
     * Passes the two QQ request codes to ShareManager so the QQ share results reach the listeners
     * set in shareToQq. Every result still goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // QQ 分享与 QQ 空间分享的回调
        if (requestCode == 10103
                || requestCode == 10104) {
            ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Empties the stored uuid for this work and position. localKey keeps its old value, so the
     * record keys used afterwards do not change.
     */
    private void clearSubmitState() {
        CWSys.setSharedString(
                ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, type), null);
    }

}
