/*
 * Hosts a Cordova web page that shows an online answer paper and serves its native requests: the
 * page's plugin calls arrive as SubmitEvent objects on the event bus, and onEventMainThread routes
 * each one by id to a handler that replies through a CallbackContext built from the call's
 * callback id. Drafts, the pending submit record, the session uuid, elapsed seconds and photo
 * tasks are kept in shared preferences or SharedPrefCache, under keys derived from downloadInfo,
 * module, position, workId and uuid, so a restarted screen resumes the same session. Submitting
 * first uploads any photo that has no URL, re-entering doSubmitAnswer through resultHandler when
 * each upload succeeds, then builds an Answer and posts it. Three views (web page, submitting,
 * submit failed) are swapped by the show methods, and the failed view's retry button resubmits the
 * stored answer.
 */
package com.caldario.epaper.modules.onlineanswer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldario.ciwongwrite.JournalActivity;
import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.H5AnswersResponse;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.ui.NewLoginActivity;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineAnswerCordovaActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Camera output target shared by every capture; onActivityResult compresses it into the
     * per-answer photoFilePath, so each new capture overwrites the previous one here.
     */
    private static final String TEMP_PHOTO_PATH = EpaperPathUtils.getTempDir() + File.separator + "temp.jpg";
    LinearLayout submittingLayout;
    RelativeLayout submitFailLayout;
    Button submitAgainButton;
    protected SystemWebView webView;
    protected CordovaWebView cordovaWebView;
    private String resourceUrl;
    private ModuleContent moduleContent;
    private String examinationJson;
    private DownLoadInfo downloadInfo;
    private String workId = "0";
    private String classId;
    private UserInfoBase userInfo;
    private Answer answer;
    private int sourceType = -1;
    private Gson gson = new Gson();
    /**
     * Random per instance, but init replaces it with the uuid saved for this work if one exists,
     * so drafts, time and submit records keep the same keys across restarts until clearRecord
     * removes the saved uuid.
     */
    protected String uuid = UUID.randomUUID().toString();
    private String checkResource = "";
    /**
     * Score passed by the caller; when it is 0, buildAnswer takes ref_score from the paper JSON
     * instead.
     */
    private float workScore = 0;
    private boolean hasNoCorrect = false;
    private String answerJson;
    /**
     * True while the submitting or failed view shows and false only in the web page view;
     * exitAnswer passes it to the exit dialog.
     */
    private boolean submitting = false;
    private int contentId;
    /**
     * Set on start and resume, cleared on pause, finish and destroy; a successful submit opens the
     * result screen only while it is true.
     */
    private boolean active = true;
    public String htmlUrl = "";
    protected int serviceId;
    private com.caldario.epaper.modules.epaper.bean.Module module;
    private int position;
    private H5AnswersResponse answersResponse;
    /**
     * Seconds spent on the paper, counted by timerTask and restored in init from the saved time
     * key; sent as the work length and to the result screen.
     */
    private int workSeconds = 0;
    Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms on the main-thread handler, so workSeconds grows by one per
     * second until onDestroy removes it; 90 seconds on the paper after restoring 30 gives 120.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            workSeconds++;
            handler.postDelayed(this, 1000);
        }
    };

    public OnlineAnswerCordovaActivity() {
    }

    @Override
    protected void onStart() {
        active = true;
        super.onStart();
    }

    @Override
    protected int setView() {
        return R.layout.activity_online_answer_cordova;
    }

    @Override
    protected void findViews() {
        submittingLayout = (LinearLayout) this.findViewById(R.id.ll_submiting);
        webView = (SystemWebView) this.findViewById(R.id.system_webview);
        webView.getSettings().setBuiltInZoomControls(false);
        submitAgainButton = (Button) this.findViewById(R.id.btn_submit_again);
        submitFailLayout = (RelativeLayout) this.findViewById(R.id.rel_submit_fail);

    }

    @Override
    protected void init() {
        Intent intent = getIntent();
        // The Cordova web view wraps the layout's SystemWebView, with plugins and preferences
        // taken from the app's config.xml parsed here; cordovaInterface routes page messages back
        // to this activity.
        SystemWebViewEngine webViewEngine = new SystemWebViewEngine(webView);
        cordovaWebView = new CordovaWebViewImpl(webViewEngine);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());

        // Each page title change becomes the activity title and shows the back bar again.
        SystemWebChromeClient webChromeClient = new SystemWebChromeClient(webViewEngine) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitleText(title);
                showBackBar();
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The first tick runs only after init returns on the main thread, so the saved time
        // assigned below is not lost to a tick.
        handler.postDelayed(timerTask, 1000);

        // Every extra is read once here; downloadInfo has to be present because loadData,
        // getAnswerKey and the key builders dereference it.
        downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        contentId = intent.getIntExtra("INTENT_FLAG_ID", 0);
        sourceType = intent.getIntExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", -1);
        workId = intent.getStringExtra("INTENT_FLAG_WORK_ID");
        module = (com.caldario.epaper.modules.epaper.bean.Module) getIntent().getSerializableExtra("INTENT_FLAG_MODULE");
        position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
        moduleContent = (ModuleContent) intent.getSerializableExtra("INTENT_FLAG_OBJ");
        checkResource = intent.getStringExtra("INTENT_FLAG_CHECK_RESOURCE");
        serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);
        workScore = getIntent().getFloatExtra("INTENT_FLAG_WORK_SCORE", 0f);

        setValideSource(false);
        UploadManager.getInstance().addListener(photoUploadListener);
        // Reuse the uuid saved for this work item, or persist the new one under the same key
        // (built with a trailing 0), so every later key that includes uuid matches between runs.
        String saveUUid = CWSys.getSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0), null);
        if (null != saveUUid) {
            uuid = saveUUid;
            CWLog.e(TAG, "######null != saveUUid######" + saveUUid);
        } else {
            CWSys.setSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0), uuid);
            CWLog.e(TAG, "######mUuid######" + uuid);
        }

        // The saved seconds sit under a key that includes uuid, so this lookup has to follow the
        // uuid choice above; -1 means nothing was saved.
        int saveTime = CWSys.getSharedInt(ListenSpeakUtil.buildTimeKey(downloadInfo, module, position, workId,
                uuid), -1);
        if (saveTime != -1) {
            workSeconds = saveTime;
        }
    }

    @Override
    protected void loadData() {
        // Starts in the web page view, which also resets submitting.
        showWebView();
        // Type 1 locates the module's resource JSON by book, chapter, module and version; other
        // types start from the download's JSON path and prefer the module content's resource file
        // when one was passed.
        if (downloadInfo.getType() == 1) {
            resourceUrl = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(), downloadInfo.getChapterId()
                    , downloadInfo.getModuleId() + "", downloadInfo.getVersionId());
        } else {
            resourceUrl = downloadInfo.mJsonResPath;
            if (moduleContent != null) {
                String s = moduleContent.getResourceFile();
                resourceUrl = EpaperPathUtils.getStoragePath(s);
            }
        }

        // An empty path only shows a toast; loading continues and GetOnlineExamination reads from
        // it later.
        if (TextUtils.isEmpty(resourceUrl)) {
            ToastUtil.INSTANCE.toastCenterError("");
        }

        // Large screens load the same page with an extra client query parameter.
        if (isPadScreen(this)) {
            htmlUrl = "file://" + EpaperPathUtils.getOnlinePaperDir() + File.separator + "paper" +
                    ".html?client=22222";
        } else {
            htmlUrl = "file://" + EpaperPathUtils.getOnlinePaperDir() + File.separator + "paper.html";
        }
        cordovaWebView.loadUrl(htmlUrl);
        showBackBar();
        // Both restores run after the page load starts; loadAnswerKey may switch straight to the
        // failed view when an unsent submit is on record.
        loadAnswerKey();
        loadPhotoList();
    }

    /**
     * Restores photo tasks saved under getPhotoKey: files still on disk resume uploading, missing
     * ones are dropped, the survivors join photoList, and the cached list is then cleared so it is
     * adopted only once.
     */
    private void loadPhotoList() {
        String photoKey = getPhotoKey();
        SharedPrefCache.getInstance().loadSerializable(photoKey, new RequestCallback() {
            @Override
            public void success(Object data) {
                if (data != null) {
                    List<OnlineAnswerPhotoBean> photoList = (List<OnlineAnswerPhotoBean>) data;
                    // Iterates a copy because entries are removed from the loaded list inside the
                    // loop.
                    for (OnlineAnswerPhotoBean fileBean : new ArrayList<OnlineAnswerPhotoBean>(photoList)) {
                        File file = new File(fileBean.photoPath);
                        if (file.exists()) {
                            UploadManager.getInstance().resumeUpload(fileBean.photoPath, fileBean);
                        } else {
                            photoList.remove(fileBean);
                        }
                    }
                    OnlineAnswerCordovaActivity.this.photoList.addAll(photoList);
                    // Saving null empties the cache entry; the list now lives in memory until
                    // exitAnswer hands it to the exit dialog.
                    SharedPrefCache.getInstance().saveSerializable(getPhotoKey(), null);
                }
                super.success(data);
            }

            @Override
            public void failed(int code, Object data) {
            }

            @Override
            public void failed(Object data) {
            }
        });
    }

    @Override
    protected void initEvent() {
        // Registers for SubmitEvent and Answer events; onDestroy unregisters.
        EventBusManager.getInstance().register(this);
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                onBackPressed();
            }
        });
        submitAgainButton.setOnClickListener(this);
    }

    /**
     * Dispatches a page request by its id; SetTitle and Submit are accepted but do nothing, and
     * unknown ids are ignored. Handlers that reply use the event's callback id.
     */
    public void onEventMainThread(SubmitEvent event) {
        String id = event.getId();
        String callbackId = event.getCallbackId();
        Log.e(TAG, "onEventMainThread id: " + id);
        if (id.equals("SetTitle")) {

        } else if ("Submit".equals(id)) {

        } else if (id.equals("GetOnlineExamination")) {
            getOnlineExamination(callbackId);
        } else if (id.equals("GetOnlineAnswer")) {
            getOnlineAnswer(callbackId);
        } else if (id.equals("SetOnlineAnswer")) {
            setOnlineAnswer(event.getJson());
        } else if (id.equals("SubmitOnlineAnswer")) {
            submitAnswer(callbackId, event.getJson());
        } else if (id.equals("ExitOnlineAnswer")) {
            exitAnswer(event.getJson());
        } else if (id.equals("GetOnlineKey")) {
            getOnlineKey(callbackId);
        } else if (id.equals("OpenVideo")) {
            openVideo(event);
        } else if (id.equals("TakePhoto")) {
            takePhoto(event);
        } else if (id.equals("TakePhotoForPad")) {
            openJournalCamera(event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code falls to default, so granting the camera permission asked for in
        // takePhoto does not retry the capture; the page has to ask again.
        switch (requestCode) {
            default:
                break;
        }
    }

    /**
     * Target path of the current photo request; set before launching the camera or journal screen
     * and read in onActivityResult.
     */
    private String photoFilePath;

    /**
     * Pad path: JournalActivity is given a .png path built from the page's fileName and writes the
     * image there itself; its result arrives with request code 4.
     */
    private void openJournalCamera(SubmitEvent event) {
        try {
            JSONObject jsondata = new JSONObject(event.getJson());
            String fileName = jsondata.getString("fileName");
            photoFilePath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + fileName
                    + ".png";
            // Overwrites the shared callbackId, which onActivityResult uses to reply with the
            // photo.
            callbackId = event.getCallbackId();
            Intent intent = new Intent(OnlineAnswerCordovaActivity.this, JournalActivity.class);
            intent.putExtra("PHOTOPATH", photoFilePath);
            startActivityForResult(intent, 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Phone path: the system camera writes to TEMP_PHOTO_PATH and reports with code 3, while the
     * .jpg photoFilePath is where the compressed copy goes; for fileName q1 it is the
     * OnlineAnswerPic answer dir plus q1.jpg.
     */
    private void takePhoto(SubmitEvent event) {
        try {
            JSONObject jsondata = new JSONObject(event.getJson());
            String fileName = jsondata.getString("fileName");
            photoFilePath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + fileName
                    + ".jpg";
            callbackId = event.getCallbackId();
            if (hasPermission(Manifest.permission.CAMERA)) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEMP_PHOTO_PATH)));
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 3);
            } else {
                ToastUtil.INSTANCE.toastInCenter(this, "\u6ca1\u6709\u6444\u50cf\u5934\u6743\u9650!");
                // Without camera permission a toast shows and the permission is requested with
                // code 1; the page gets no reply in that case.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //是否有权限
    public boolean hasPermission(String permissionName) {
        // Runtime checks apply only from API 23; below that the method returns true. Both branches
        // make the same check, one through the activity and one through ContextCompat, chosen by
        // the app's target SDK.
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int targetSdkVersion = pi.applicationInfo.targetSdkVersion;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the video player with the page's letv URL and btn value, passing the callback id and
     * downloadInfo through; the fixed arguments go to VideoExplanationLauncher unchanged.
     */
    private void openVideo(SubmitEvent event) {
        try {
            JSONObject jsondata = new JSONObject(event.getJson());
            String url = jsondata.getString("letv");
            int btn = jsondata.getInt("btn");
            VideoExplanationLauncher.startVideoExplanation(1012,
                    event.getCallbackId(), R.string.go_back, this, "", url, true, btn,
                    null, downloadInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answer events posted on the bus are only logged with their progress and status.
     */
    public void onEventMainThread(Answer answer) {
        CWLog.i("\u4f5c\u4e1a\u4e0a\u4f20\u8fdb\u5ea6", answer.getProgress() + "" + answer.submitStatus);
    }

    /**
     * Builds the session key by plain string concatenation of version id, module id, chapter id,
     * workId, sourceType, user id, app id and uuid; with no logged-in user the user id part is
     * empty. Version 7, module 3, chapter 12, work 0, source 1 and user 55 give 73120155 followed
     * by the app id and uuid.
     */
    public String getAnswerKey() {
        // downloadInfo is read on each call, and buildAnswer overwrites its version id from
        // moduleContent, so a key taken after buildAnswer can differ from one taken before.
        String ext = downloadInfo.getVersionId();
        String userId = "";
        UserInfoBase userInfo = EApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            userId = userInfo.getUserId() + "";
        }
        String answerKey = ext + downloadInfo.getModuleId() + downloadInfo.getChapterId() + workId + sourceType + userId +
                EApplication.appId + uuid;
        // Types other than 1 also append the parent and current version ids; moduleContent is
        // filled lazily from module's resource list at position, or left as an empty ModuleContent
        // when position is out of range, and stays set for later calls.
        if (downloadInfo.getType() != 1) {
            if (moduleContent == null) {
                moduleContent = new ModuleContent();
                if (module != null && module.getResourceList() != null && !module.getResourceList().isEmpty()) {
                    if (position < module.getResourceList().size() && position >= 0) {
                        moduleContent = (ModuleContent) module.getResourceList().get(position);
                    }
                }
            }
            answerKey = answerKey + "_" + EpaperPathUtils.nullToZero(moduleContent.getParentVersionId()) + "_"
                    + EpaperPathUtils.nullToZero(moduleContent.getVersionId());
        }
        return answerKey;
    }

    /**
     * Entry for the page's submit: offline it only toasts and sends no reply; debug mode shows the
     * login prompt and replies 1 on either button without submitting; otherwise remainNum decides
     * whether to confirm first.
     */
    private void submitAnswer(final String callbackId, String answerJson) {
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        } else {
            if (AppConfig.isDebugMode) {
                LoginPromptHelper loginPromptHelper = new LoginPromptHelper(this);
                loginPromptHelper.showDialog();
                loginPromptHelper.setResultListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sendIntCallback(callbackId, 1);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            sendIntCallback(callbackId, 1);
                        }
                    }
                });
            } else {
                try {
                    answersResponse = gson.fromJson(answerJson, H5AnswersResponse.class);
                    // remainNum is a string: 3 asks for confirmation, 0 submits at once, and a
                    // parse failure or missing field lands in the catch and submits without
                    // asking.
                    int remainder = Integer.parseInt(answersResponse.remainNum);
                    if (remainder > 0) {
                        showConfirmDialog(this, "" + remainder
                                        + "\u9053\u9898\u76ee\u672a\u5b8c\u6210\uff0c\u786e\u5b9a\u4ea4\u5377\u5417\uff1f",
                                callbackId, answerJson);
                    } else {
                        doSubmitAnswer(callbackId, answerJson);
                    }
                } catch (Exception e) {
                    doSubmitAnswer(callbackId, answerJson);
                }
            }
        }
    }

    /**
     * Stores the answer as the pending commit record and the callback id under getAnswerKey,
     * replies 1 to the page and shows the submitting view before any network work, so a failure
     * still leaves what loadAnswerKey needs to offer a retry. Each photo without a URL halts the
     * submit until its upload ends; the upload listener then re-enters this method, which checks
     * the list again, so with two unsent photos it runs three times before posting.
     */
    private void doSubmitAnswer(final String callbackId, final String answerJson) {
        Log.d(TAG, "#######submitAnswer answerJson#########" + answerJson);
        this.answerJson = answerJson;
        this.callbackId = callbackId; // "submit again" sends the same call's answer
        String onLineAnswerKey = ShareKeys.getOnlineAnswerCommitRecordKey(downloadInfo, module, position,
                workId, uuid);
        Log.d(TAG, "###########onLineAnswerKey#########" + onLineAnswerKey);
        SharedPrefCache.getInstance().saveSerializable(onLineAnswerKey, answerJson);
        EpaperPathUtils.setSharedString(getAnswerKey(), callbackId);
        sendIntCallback(callbackId, 1);
        showSubmitting();
        //检查是否有图片需要提交
        for (OnlineAnswerPhotoBean photoTask : photoList) {
            if (TextUtils.isEmpty(photoTask.photoUrl)){
                Message submitMsg = new Message();
                Bundle data = new Bundle();
                data.putString("callbackId", callbackId);
                data.putString("answerJson", answerJson);
                submitMsg.setData(data);
                UploadManager.getInstance().uploadPhoto(photoTask.photoPath, photoTask);
                pendingSubmit = submitMsg; // sent again when the upload ends
                return;
            }
        }


        // Reached only when every photo has a URL; buildAnswer needs examinationJson from
        // GetOnlineExamination to fill in the score.
        Answer answer = buildAnswer(answerJson);
        answer.setWorkType(serviceId);
        // The saved uuid becomes the session id; if it has been cleared, the record is wiped and
        // the screen closes without posting.
        String saveUUid = CWSys.getSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position,
                workId, 0), null);
        if (null != saveUUid) {
            Log.d(TAG, "#######saveUUid != null##########");
            answer.setSessionId(saveUUid);
            final String json = gson.toJson(answer);
            Log.d(TAG, "#######最终提交的答案Json#########" + json);
            showSubmitting();
            AnswerManager.getInstance().submitAnswer(json, 124, answer, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId()
                    + "") {
                @Override
                public void failed(int errCode, Object data) {
                    // Error 105 clears the local record and does nothing else; 52 is handled like
                    // a completed submit (toast, broadcasts, clear, finish); any other code
                    // reports the error and shows the retry view.
                    if (errCode == 105) {
                        clearRecord();
                    } else {
                        CWLog.i("" + errCode, String.valueOf(data));
                        Log.d(TAG, "#######failed errorCode#########" + errCode);
                        if (data != null) {
                            ErrorLogReporter.getInstance().logError(3,
                                    data.toString(), "线上作答提交作业失败" + getUrl());
                            CWLog.d(TAG, "#######failed errorCode#########" + data.toString());
                        }
                        if (errCode != 52) {
                            showSubmitFailed();
                        } else {
                            ToastUtil.INSTANCE.toastCenterSuccess("");
                            sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
                            sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                            clearRecord();
                            finish();
                        }
                    }
                }

                @Override
                public void failed(Object data) {
                    Log.d(TAG, "#######failed #########" + answerJson);
                    ErrorLogReporter.getInstance().logError(3,
                            data.toString(), "线上作答提交作业失败" + getUrl());
                    CWLog.i("", data.toString());
                    showSubmitFailed();
                }

                @Override
                public void success(Object data) {
                    // The result carries the score, the doWorkId and whether any item awaits
                    // manual marking; answer.workScore comes from buildAnswer.
                    OnlineAnswerSubMitResultBean resultBean = (OnlineAnswerSubMitResultBean) data;
                    hasNoCorrect = resultBean.isHasNoCorrect();
                    answer.actualScore = resultBean.getScore();
                    Log.d(TAG, "#######success #########");
                    // The record is cleared and the status broadcasts go out whether or not the
                    // screen is visible; only the result screen launch and finish depend on
                    // active.
                    clearRecord();
                    sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
                    sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                    if (active) {
                        ActivityLauncher.startOnlineAnswerResult(OnlineAnswerCordovaActivity.this, sourceType
                                , workSeconds, resultBean.getDoWorkId(), answer.workScore, resultBean.getScore(), hasNoCorrect,
                                contentId + "", downloadInfo);
                        finish();
                    }
                    submitting = false;
                }
            });
        } else {
            Log.d(TAG, "#######saveUUid == null clearRecord() ##########");
            clearRecord();
            finish();
        }
    }

    /**
     * Removes the saved uuid and the data stored under getAnswerKey in both stores; the next init
     * then creates a fresh uuid, and with it fresh keys for drafts and time.
     */
    private void clearRecord() {
        Log.d(TAG, "#######clearRecord #########");
        CWSys.setSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0),
                null);
        // getAnswerKey still uses the current uuid field, which this method leaves unchanged.
        final String key = getAnswerKey();
        SharedPrefCache.getInstance().saveSerializable(key, null);
        EpaperPathUtils.setSharedString(key, null);
    }

    /**
     * The positive button carries the cancel label and only closes the dialog; the negative button
     * carries the OK label and runs doSubmitAnswer with the same callback id and answer.
     */
    public void showConfirmDialog(Activity context, String msg, final String callbackId, final String answerJson) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setMessage(msg);
        dialog.setPositiveButton(android.R.string.cancel, null)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        doSubmitAnswer(callbackId, answerJson);
                    }
                }).show();
    }

    /**
     * Created with the activity on the main thread, so a parked submit released from an upload
     * callback runs doSubmitAnswer on the UI thread with the values stored in the message bundle.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle pendingData = msg.getData();
            String callbackId = pendingData.getString("callbackId");
            String answerJson = pendingData.getString("answerJson");
            doSubmitAnswer(callbackId, answerJson);
        }
    };

    /**
     * Looks for a commit record left by doSubmitAnswer; when both it and the callback id saved
     * under getAnswerKey are present, the last submit did not complete, so the retry view is shown
     * and onClick can resend them.
     */
    private void loadAnswerKey() {
        String onLineAnswerKey = ShareKeys.getOnlineAnswerCommitRecordKey(downloadInfo, module, position,
                workId, uuid);
        CWLog.e(TAG, "###########onLineAnswerKey#########" + onLineAnswerKey);
        SharedPrefCache.getInstance().loadSerializable(onLineAnswerKey, new RequestCallback() {
            @Override
            public void success(Object data) {
                if (data != null) {
                    answerJson = String.valueOf(data);
                    Log.d(TAG, "#######this.answerJson answer###########" + answerJson);
                    // Sets the shared callbackId field that the retry button uses.
                    callbackId = EpaperPathUtils.getSharedString(getAnswerKey());
                    if (!TextUtils.isEmpty(answerJson) && !TextUtils.isEmpty(callbackId)) {
                        showSubmitFailed();
                    }
                }
            }

            @Override
            public void failed(int code, Object data) {

            }

            @Override
            public void failed(Object data) {

            }
        });
    }

    /**
     * Cancels requests tagged with workId, then hands the draft key, photo key, photo list, time
     * key and current seconds to the exit dialog; submitting tells it whether a submit is under
     * way.
     */
    private void exitAnswer(final String answer) {
        final String answerKey = ShareKeys.getOnlineAnswerRecordKey(downloadInfo,
                module, position, workId, uuid);
        String photoKey = getPhotoKey();
        Log.d(TAG, "#####BaseRequestUtil.getInstance().cancelAll#####" + workId);
        ContextInitializer.getInstance().cancelRequests(workId);
        String onLineTimeKey = ListenSpeakUtil.buildTimeKey(downloadInfo, module, position, workId, uuid);
        DialogUtils.showSubmitExitDialog(this, answer, answerKey, submitting, photoKey, photoList, onLineTimeKey, workSeconds);
    }

    /**
     * Photo tasks are stored beside the answer data under the same key plus a suffix.
     */
    private String getPhotoKey() {
        return getAnswerKey() + "photo";
    }

    /**
     * Fills a fresh Answer, also kept in the answer field, from the session; with no user or no
     * JSON it stops after the content id and package URL. The reference score is workScore, so
     * 85.5 gives 85.5, or when workScore is 0 the paper's ref_score, so "100" gives 100.0.
     */
    private Answer buildAnswer(String answerJson) {
        answer = new Answer();
        answer.setContentId(contentId);
        answer.setDoWorkPackageUrl("");
        EApplication application = (EApplication) getBaseApplication();
        Clazz defaultClazz = application.getDefaultClazz();
        userInfo = application.getUserInfo();
        if (userInfo == null) {
            return answer;
        }
        if (answerJson == null) {
            return answer;
        }
        answer.setWorkId(TextUtils.isEmpty(workId) ? "0" : workId);
        answer.setWorkLong(workSeconds);
        // With no default class the class id is 0.
        if (defaultClazz == null) {
            classId = "0";
        } else {
            classId = defaultClazz.getClassId() + "";
        }
        answer.setClassId(classId);
        answer.setUserName(userInfo.getRealName());
        // remainNum is present only when submitAnswer parsed the page JSON.
        if (answersResponse != null) {
            answer.remainNum = answersResponse.remainNum;
        }

        try {
            JSONObject responseObj = new JSONObject(answerJson);
            String answersJson = responseObj.getString("answers");
            answer.setWorkAnswers(answersJson);
            JSONObject examinationObj = new JSONObject(examinationJson);
            String refScore = null;
            if (workScore != 0) {
                refScore = workScore + "";
            } else {
                refScore = examinationObj.getString("ref_score");
            }
            answer.setWorkScore(Float.parseFloat(refScore));
        } catch (Exception e) {
            if (answer.getWorkAnswers() == null) { // a paper not read yet or without its score keeps the answers
                answer.setWorkAnswers("[]");
            }
        }
        // These fixed values go on the answer whichever path above ran.
        answer.setJsonVersion("1.0");
        answer.setUserAnswer("userAnswer.json");
        answer.setCreateTime(System.currentTimeMillis());
        answer.setBrandId(EApplication.appId);

        // With both module and content, their ids are copied into the answer and also written back
        // into downloadInfo, which changes what getAnswerKey returns afterwards; otherwise
        // downloadInfo supplies them, with its module id parsed as an int.
        if (moduleContent != null && module != null) {
            int moduleId = module.getModuleInfo().getModuleId();
            answer.setResourceName(moduleContent.getResourceName());
            answer.setVersionId(moduleContent.getVersionId());
            answer.setParentVersionId(moduleContent.getParentVersionId());
            answer.setModuleId(moduleId);
            answer.setResourceType(moduleContent.getResourceType());
            downloadInfo.setVersionId(moduleContent.getVersionId());
            downloadInfo.setResourceType(moduleContent.getResourceType());
            downloadInfo.setModuleId(moduleId + "");
            downloadInfo.setResourceName(moduleContent.getResourceName());
        } else if (downloadInfo != null) {
            int moduleId = Integer.parseInt(downloadInfo.getModuleId());
            answer.setResourceName(downloadInfo.getResourceName());
            answer.setResourceType(downloadInfo.getResourceType());
            answer.setVersionId(downloadInfo.getVersionId());
            answer.setModuleId(moduleId);
        }
        if (null != downloadInfo) {
            answer.setPackageId(downloadInfo.getBookId());
            answer.setcId(downloadInfo.getChapterId());
        }
        return answer;
    }

    /**
     * Saves the page's draft under the answer record key, which is separate from the commit record
     * key used by doSubmitAnswer.
     */
    private void setOnlineAnswer(String answer) {
        String onLineAnswerKey = ShareKeys.getOnlineAnswerRecordKey(downloadInfo, module, position, workId,
                uuid);
        CWLog.d(TAG, "#######setOnlineAnswer answer###########" + answer);
        SharedPrefCache.getInstance().saveSerializable(onLineAnswerKey, answer);
    }

    /**
     * Returns the saved draft to the page, or an empty string when none exists, when the load
     * fails, or when debug mode is on.
     */
    private void getOnlineAnswer(final String callbackId) {
        String onLineAnswerKey = ShareKeys.getOnlineAnswerRecordKey(downloadInfo, module, position, workId, uuid);
        SharedPrefCache.getInstance().loadSerializable(onLineAnswerKey, new RequestCallback() {

            @Override
            public void success(Object data) {
                if (data == null) { // nothing kept yet
                    failed(data);
                    return;
                }
                String answerJson = data.toString();
                Log.d(TAG, "#######getOnlineAnswer onlineAnswer#########" + answerJson);
                if (AppConfig.isDebugMode) {
                    sendCallback(callbackId, "");
                } else {
                    sendCallback(callbackId, data.toString());
                }
            }

            @Override
            public void failed(Object data) {
                sendCallback(callbackId, "");
            }

            @Override
            public void failed(int code, Object data) {
                sendCallback(callbackId, "");
            }
        });
    }

    /**
     * Gives the page the same key under which this session's answer data and callback id are
     * stored.
     */
    private void getOnlineKey(final String callbackId) {
        sendCallback(callbackId, getAnswerKey());
    }

    /**
     * Called when the page finishes loading; hides the title bar that title changes had shown.
     */
    public void onLoadOver() {
        hideTitleBar();
    }

    public void onBackFinish() {
    }

    /**
     * Back asks the page for its current answer through local.getAnswer() and passes the reply to
     * exitAnswer; evaluateJavascript needs API 19, and where it is missing the NoSuchMethodError
     * is swallowed and back does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            webView.evaluateJavascript("local.getAnswer()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String answer) {
                    onAnswerReceived(answer);
                }

                public void onAnswerReceived(String answerJson) {
                    Log.e(TAG, "从JS获取的答案：" + answerJson);
                    exitAnswer(answerJson);
                }
            });
        } catch (NoSuchMethodError e) {
        }

    }

    /**
     * Only onPageFinished is intercepted: it hides the title bar and queues the page URL, and
     * every message then goes on to the default handling.
     */
    protected CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this) {
        @Override
        public Object onMessage(String id, Object data) {
            if ("onPageFinished".equals(id)) {
                onLoadOver();
                try {
                    // add throws once the queue holds 5 entries; the catch drops the URL, so later
                    // page loads still proceed.
                    pendingPages.add((String) data);
                } catch (IllegalStateException e) {
                }
            }
            return super.onMessage(id, data);
        }
    };

    public final ArrayBlockingQueue<String> pendingPages = new ArrayBlockingQueue<String>(5);

    /**
     * Web page view; the one state that clears submitting.
     */
    private void showWebView() {
        submitting = false;
        webView.setVisibility(View.VISIBLE);
        hideTitleBar();
        submittingLayout.setVisibility(View.GONE);
        submitFailLayout.setVisibility(View.GONE);
    }

    /**
     * Submitting view: the page is hidden and the title bar shows.
     */
    private void showSubmitting() {
        submitting = true;
        showTitleBar();
        webView.setVisibility(View.GONE);
        submittingLayout.setVisibility(View.VISIBLE);
        submitFailLayout.setVisibility(View.GONE);
    }

    /**
     * Failed view: submitting stays true, so the exit dialog treats the work as mid-submit; the
     * retry button lives in this layout.
     */
    private void showSubmitFailed() {
        submitting = true;
        hideTitleBar();
        webView.setVisibility(View.GONE);
        submittingLayout.setVisibility(View.GONE);
        submitFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the paper JSON from resourceUrl, keeps the raw text in examinationJson for
     * buildAnswer, and returns it with isWork (1 when sourceType is 1, else 0) and needDoWorkID
     * set to checkResource; text that does not parse is returned as read. A read failure replies,
     * logs the book and chapter, toasts and closes the screen.
     */
    private void getOnlineExamination(final String callbackId) {
        AnswerManager.getInstance().readFileAsync(resourceUrl, new ServerErrorHandler(
                this, EApplication.getInstance().getUserInfo().getUserId() + "") {
            @Override
            public void success(Object data) {
                examinationJson = data.toString();
                try {
                    JSONObject examinationObj = new JSONObject(examinationJson);
                    if (sourceType == 1) {
                        examinationObj.put("isWork", 1);
                        examinationObj.put("needDoWorkID", checkResource);
                    } else {
                        examinationObj.put("isWork", 0);
                        examinationObj.put("needDoWorkID", checkResource);
                    }
                    sendCallback(callbackId, examinationObj.toString());
                } catch (JSONException e) {
                    sendCallback(callbackId, examinationJson);
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int errCode, Object data) {
                sendCallback(callbackId, data.toString());
                ErrorLogReporter.getInstance().logError(3, "" +
                        resourceUrl, downloadInfo.getBookName() + " :" + downloadInfo.getChapterName() + " :" + downloadInfo.getUrl());
                ToastUtil.INSTANCE.toastCenterError("\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u6e05\u9664\u7f13\u5b58\u540e\u91cd\u8bd5");
                finish();
                super.failed(errCode, data);
            }

            @Override
            public void failed(Object data) {
                sendCallback(callbackId, "");
                ErrorLogReporter.getInstance().logError(3, "" +
                        resourceUrl, downloadInfo.getBookName() + " :" + downloadInfo.getChapterName() + " :" + downloadInfo.getUrl());
                ToastUtil.INSTANCE.toastCenterError("\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u6e05\u9664\u7f13\u5b58\u540e\u91cd\u8bd5");
                finish();
            }
        });
    }

    /**
     * Each reply builds a new CallbackContext from the id and the web view and sends a success
     * result; the three variants differ only in the result type.
     */
    private void sendCallback(String callbackId, String result) {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(result);
    }

    private void sendJsonCallback(String callbackId, JSONObject result) {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(result);
    }

    private void sendIntCallback(String callbackId, int result) {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(result);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer, detaches the upload listener and the event bus, then destroys the web
        // view, its engine and its plugins.
        handler.removeCallbacks(timerTask);
        UploadManager.getInstance().removeListener(photoUploadListener);
        this.active = false;
        EventBusManager.getInstance().unregister(this);
        if (webView != null) {
            webView.destroy();
        }
        if (cordovaWebView != null) {
            cordovaWebView.getEngine().destroy();
        }
        if (cordovaWebView != null) {
            cordovaWebView.getPluginManager().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Marks the screen inactive, then on the UI thread paints the window white and removes the
        // decor view's children from last to first; when the index drops below 0 it calls the real
        // finish. With two children it removes index 1, then index 0, then finishes.
        active = false;
        runOnUiThread(new Runnable() {
            public void run() {
                // clear the window content before finishing
                ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                int color = getResources().getColor(R.color.white);
                decorView.setBackgroundColor(color);
                for (int j = decorView.getChildCount() - 1; ; j--) {
                    if (j < 0) {
                        OnlineAnswerCordovaActivity.super.finish();
                        return;
                    }
                    if (decorView.getChildAt(j).getParent() != null) {
                        decorView.removeView(decorView.getChildAt(j));
                    }
                }
            }
        });
    }


    @Override
    protected void onResume() {
        active = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Retry resends the stored answerJson with the stored callbackId, which come from the last
        // doSubmitAnswer or from loadAnswerKey after a restart; offline it only toasts.
        if (v.getId() == R.id.btn_submit_again) {
            if (!NetworkUtils.isOnline()) {
                ToastUtil.INSTANCE.toastCenterNoNetError();
            } else {
                Log.d(TAG, "######onClick answerJson#########" + answerJson);
                doSubmitAnswer(callbackId, answerJson);
            }
        }
    }

    /**
     * Masks the screen size bits out of the configuration; large and xlarge count as pad, small
     * and normal do not.
     */
    public static boolean isPadScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }

    /**
     * Shared by photo requests, submits and restored records; it holds whichever was set last, and
     * photo replies and retries read it.
     */
    private String callbackId;
    /**
     * Submit parked while a photo uploads; non-null means doSubmitAnswer is waiting for the upload
     * listener.
     */
    private Message pendingSubmit;
    private UploadManager.UploadListener photoUploadListener = new UploadManager.UploadListener() {
        @Override
        public void onProgress(Object attachment, long written, long total) {

        }

        @Override
        public void onSuccess(Object attachment, String url) {
            try {
                OnlineAnswerPhotoBean fileBean = (OnlineAnswerPhotoBean) attachment;
                for (OnlineAnswerPhotoBean bean : photoList) {
                    if (bean.photoPath.equals(fileBean.photoPath)) {
                        bean.photoUrl = url;
                    }
                }
                if (pendingSubmit != null) {
                    resultHandler.sendMessage(pendingSubmit);
                    pendingSubmit = null;
                }
            } catch (Exception e) {
                showToastError("");
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Object attachment, int code) {
            // A failed upload toasts with the code; if a submit was waiting, it is dropped and the
            // retry view shown, and a retry uploads that photo again because its URL is still
            // empty.
            ToastUtil.INSTANCE.toastCenterError(code + "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u91cd\u8bd5\u4e2d..");
            if (pendingSubmit != null) {
                pendingSubmit = null;
                showSubmitFailed();
            }
        }
    };
    /**
     * Photo tasks of this session; any entry with an empty photoUrl holds back a submit until it
     * is uploaded.
     */
    private List<OnlineAnswerPhotoBean> photoList = new ArrayList<OnlineAnswerPhotoBean>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results act; cancelled camera or journal results send no reply to the
        // page.
        if (resultCode == Activity.RESULT_OK) {
            // A result from the login screen closes this screen.
            if (requestCode == NewLoginActivity.loginMode) {
                OnlineAnswerCordovaActivity.this.finish();
            } else if (requestCode == 3) {
                try {
                    // Code 3: the camera image is compressed at quality 100 into photoFilePath,
                    // queued for upload, added to photoList and reported to the page with its path
                    // and whatever URL UploadManager already holds for it.
                    String compressedFilePath = ShareImageUtil.compressImage(TEMP_PHOTO_PATH, photoFilePath, 100);
                    OnlineAnswerPhotoBean task = new OnlineAnswerPhotoBean();
                    task.photoPath = compressedFilePath;
                    task.callbackId = callbackId;
                    UploadManager.getInstance().uploadPhoto(compressedFilePath, task);
                    String photoUrl = UploadManager.getInstance().getPhotoUrl(compressedFilePath) + "";
                    JSONObject photoObj = new JSONObject();
                    photoObj.put("photoPath", compressedFilePath);
                    photoObj.put("photoUrl", photoUrl);
                    photoList.add(task);
                    sendJsonCallback(task.callbackId, photoObj);
                } catch (Exception e) {
                    showToastError("");
                    CWLog.e("", "");
                    e.printStackTrace();
                }
            } else if (requestCode == 4) {
                try {
                    // Code 4: the journal screen already wrote photoFilePath, so there is no
                    // compression step; the URL is looked up before the upload starts.
                    OnlineAnswerPhotoBean task = new OnlineAnswerPhotoBean();
                    String photoUrl = UploadManager.getInstance().getPhotoUrl(photoFilePath) + "";
                    task.photoPath = photoFilePath;
                    task.callbackId = callbackId;
                    UploadManager.getInstance().uploadPhoto(photoFilePath, task);
                    JSONObject photoObj = new JSONObject();
                    photoObj.put("photoPath", photoFilePath);
                    photoObj.put("photoUrl", photoUrl);
                    photoList.add(task);
                    sendJsonCallback(task.callbackId, photoObj);
                } catch (Exception e) {
                    showToastError("");
                    e.printStackTrace();
                }
            }
        }
    }

}
