/*
 * Hosts an HTML exam paper in a Cordova web view, answers the page's bridge requests, times the
 * attempt and uploads the finished answers. Page requests arrive as SubmitEvent objects on the
 * event bus and are dispatched by onEventMainThread. Replies go back through a CallbackContext
 * built from the page's callbackId. Drafts, the photo list, the elapsed time and the pending
 * callback are cached under buildCacheKey, which depends on versionId, workId and h5PageType, so
 * those must be read from the intent in init before any cache access. A submit that meets a photo
 * without a URL is parked in pendingSubmit until photoListener hears the upload finish and replays
 * it through resultHandler.
 */
package com.caldario.epaper.modules.exam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.caldario.ciwongwrite.JournalActivity;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.api.ServiceUrls;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.H5AnswersResponse;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerPhotoBean;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerSubMitResultBean;
import com.caldario.epaper.modules.viedoexplantion.video.VideoExplanationLauncher;
import com.caldario.epaper.ui.NewLoginActivity;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.util.UploadManager.UploadListener;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.utils.volley.HttpHelper;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.AppDirs;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Activity that implements View.OnClickListener only to receive taps on the retry button of the
 * submit-failed layout.
 */
public class ExamActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Cordova wrapper around systemWebView; every reply to the page is routed through it.
     */
    protected CordovaWebView cordovaWebView;
    protected SystemWebView systemWebView;
    /**
     * The paper, this layout and submitFailLayout are swapped by showPaper, showSubmitting and
     * showSubmitFailed, with exactly one visible at a time.
     */
    LinearLayout submittingLayout;
    RelativeLayout submitFailLayout;

    // 存储照片的一时目录
    private static final String tempPhotoPath = EpaperPathUtils.getTempDir() + File.separator + AppDirs.rootDir
            + "temp.jpg";
    // 当前照片路径
    private String currentPhotoPath;

    /**
     * Retry button in the failed layout; onClick resubmits cachedAnswerJson with callbackId.
     */
    Button submitAgainButton;
    /**
     * Page callback for the latest photo request or submit. Several methods take a parameter with
     * the same name, and restoreDraft can reload this field from the cache.
     */
    private String callbackId;

    /**
     * Created on the first code-17 failure and reused on later ones.
     */
    private CustomDialog confirmDialog;

    private UserInfoBase userInfo;
    /**
     * Replaced by every buildAnswer call; the submit callbacks work on the local final copy
     * instead.
     */
    private Answer answer;
    private WorkContents workContents;
    /**
     * Parsed in submitAnswer; buildAnswer copies its remainNum when it is present.
     */
    private H5AnswersResponse h5AnswersResponse;
    /**
     * Holds only the chapter id and is handed to the video player.
     */
    private DownLoadInfo downloadInfo;

    protected String instanceId = UUID.randomUUID().toString();
    /**
     * Overwritten in init with the intent extra, or -1 when absent; 1 marks the paper as isWork 1,
     * and any other value marks it as 2.
     */
    private int h5PageType = 1;
    /**
     * workId starts as "0", but init replaces it with the intent string, which may be null. A null
     * workId becomes the text "null" in buildCacheKey and is turned back to "0" in buildAnswer.
     */
    private String workId = "0", classId;
    private Gson gson = new Gson();
    /**
     * Exam JSON as sent to the page, with isWork added; buildAnswer reads ref_score from it.
     */
    private String paperJson;
    private boolean hasNoCorrect = false;

    /**
     * Created during construction on the main thread, so it runs doSubmit there with the
     * callbackId and answerJson stored in the message bundle.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String callbackId = data.getString("callbackId");
            String answerJson = data.getString("answerJson");
            doSubmit(callbackId, answerJson);
        }
    };

    /**
     * Set by the view-switching methods and passed to the exit dialog.
     */
    private boolean isSubmitting = false;
    /**
     * Cleared by finish and onDestroy; a late submit success checks it and opens the result screen
     * only while it is true.
     */
    private boolean isActive = true;
    /**
     * Last answer JSON handed to doSubmit or restored from a failed draft; the retry button
     * resubmits it.
     */
    private String cachedAnswerJson;

    @Override
    protected void onStart() {
        isActive = true;
        super.onStart();
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_online_answer_cordova;
    }

    /**
     * Masks the size bits of screenLayout and compares them. For example, LARGE (3) and XLARGE (4)
     * pass, while NORMAL (2) does not.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void loadData() {
        // Reset to the paper view before anything loads, so a stale overlay is never left showing.
        showPaper();

        if (isLargeScreen(this)) { // pad
            // Large screens add a client query parameter so the page can pick its tablet layout.
            pageUrl = "file://" + EpaperPathUtils.getOnlinePaperDir() + File.separator + "paper.html?client=22222";
        } else {
            pageUrl = "file://" + EpaperPathUtils.getOnlinePaperDir() + File.separator + "paper.html";
        }

        cordovaWebView.loadUrl(pageUrl);

        showBackBar();
        // May switch straight to the failed view when an earlier submit failed and left both an
        // answer and a callback in the cache.
        restoreDraft();
        // Brings back photos from an earlier exit and resumes their uploads.
        loadPhotos();
    }

    @Override
    protected void findViews() {
        submittingLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_submiting);
        systemWebView = (SystemWebView) findViewById(AppResources.IdRes.system_webview);
        systemWebView.getSettings().setBuiltInZoomControls(false);
        submitAgainButton = (Button) findViewById(AppResources.IdRes.btn_submit_again);
        submitFailLayout = (RelativeLayout) findViewById(AppResources.IdRes.rel_submit_fail);
    }

    @Override
    protected void init() {
        Intent intent = getIntent();

        // The engine wraps the SystemWebView taken from the layout, so findViews must have run
        // before this.
        SystemWebViewEngine webViewEngine = new SystemWebViewEngine(systemWebView);

        cordovaWebView = new CordovaWebViewImpl(webViewEngine);

        // Plugin entries and preferences come from the app's config.xml. cordovaInterface is a
        // field, so it already exists at this point.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());

        // Turns the page's title into the activity title and restores the back bar.
        SystemWebChromeClient chromeClient = new SystemWebChromeClient(webViewEngine) {
            public void onReceivedTitle(WebView view, String title) {
                setTitleText(title);
                showBackBar();
            }
        };

        systemWebView.setWebChromeClient(chromeClient);

        // setMixedContentMode exists from API 21; allowing mixed content lets the local file page
        // load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings webSettings = systemWebView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Starts the once-per-second timer that counts elapsedSeconds.
        timerHandler.postDelayed(timerTask, 1000);

        // The work-content extra is required here, since its ids are read at once.
        workContents = (WorkContents) intent.getSerializableExtra("INTENT_FLAG_WORK_CONTENT");
        contentId = workContents.getContentId();
        versionId = workContents.getVersionId();
        h5PageType = intent.getIntExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", -1);
        workId = intent.getStringExtra("INTENT_FLAG_WORK_ID");

        downloadInfo = new DownLoadInfo();
        downloadInfo.setChapterId(workContents.getcId());
        setValideSource(false);
        // A saved value of -1 means nothing is stored; a successful submit writes -1 back. For
        // example, a saved 125 makes the timer resume from 125 seconds.
        int savedSeconds = CWSys.getSharedInt(buildCacheKey(), -1);
        if (savedSeconds != -1) {
            this.elapsedSeconds = savedSeconds;
        }
    }

    @Override
    protected void initEvent() {
        // Needed for both onEventMainThread overloads; onDestroy unregisters.
        EventBusManager.getInstance().register(this);
        // The title-bar back goes through onBackPressed, so it also asks the page for its answers
        // and shows the exit dialog.
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                ExamActivity.this.onBackPressed();
            }
        });

        submitAgainButton.setOnClickListener(this);
        // Paired with removeListener in onDestroy; the listener drives the parked-submit replay.
        UploadManager.getInstance().addListener(photoListener);
    }

    /**
     * Routes page requests by id. SetTitle and Submit are ignored, and unknown ids fall through
     * without a reply. Handlers that need to answer get the event's callbackId.
     */
    public void onEventMainThread(SubmitEvent event) {
        String eventId = event.getId();
        String callbackId = event.getCallbackId();
        if (eventId.equals(SET_TITLE) || SUBMIT.equals(eventId))
            return;
        else if (eventId.equals(GET_ONLINE_EXAMINATION))
            fetchExamination(callbackId);
        else if (eventId.equals(GET_ONLINE_ANSWER))
            getOnlineAnswer(callbackId);
        else if (eventId.equals(SET_ONLINE_ANSWER))
            saveOnlineAnswer(event.getJson());
        else if (eventId.equals(SUBMIT_ONLINE_ANSWER))
            submitAnswer(callbackId, event.getJson());
        else if (eventId.equals(EXIT_ONLINE_ANSWER))
            saveAnswerDraft(event.getJson());
        else if (eventId.equals(GET_ONLINE_KEY))
            getOnlineKey(callbackId);
        else if (eventId.equals(OPEN_VIDEO))
            openVideo(event);
        else if (eventId.equals(TAKE_PHOTO))
            takePhoto(event);
        else if (eventId.equals(TAKE_PHOTO_FOR_PAD))
            takePhotoForPad(event);
    }

    /**
     * Requests the exam data over GET with client id, access token, brand and version, then sends
     * the page the "data" object with isWork added. An empty body, a missing "data" key, a JSON
     * error or a network error only log, and the page gets no reply.
     */
    private void fetchExamination(final String callbackId) {
        com.android.volley.Response.Listener<String> successLister = new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                boolean empty = TextUtils.isEmpty(response);
                try {
                    if (!empty) {
                        JSONObject jsNetObject = new JSONObject(response);
                        if (jsNetObject.has("data")) {
                            Object object = jsNetObject.get("data");
                            // Converting through toString yields a JSONObject whether "data" came
                            // as an object or as a string that holds one.
                            JSONObject superObject = new JSONObject(object.toString());
                            // For example, h5PageType 1 gives isWork 1, while 2 or the
                            // missing-extra value -1 gives isWork 2.
                            if (h5PageType == 1) {
                                superObject.put("isWork", 1);
                            } else {
                                superObject.put("isWork", 2);
                            }

                            // Kept so buildAnswer can read ref_score when the answers are
                            // submitted.
                            paperJson = superObject.toString();
                            replyWithString(callbackId, paperJson);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                CWLog.i("onresponse", error.toString());
            }
        };

        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("clientId", AppConfig.appId);
        urlMap.put("accessToken", ApiRequest.getVerifyInfo().getAccessToken());
        urlMap.put("brandId", EApplication.appId + "");
        urlMap.put("versionId", versionId + "");

        String url = HttpHelper.concatUrl(urlMap, ServiceUrls.EXAMINATION_DATA + "?");
        StringRequest jsonRequest = new StringRequest(url, successLister, errorListener);
        // the app's queue (HurlStack): Volley.newRequestQueue needs the Apache client, gone from current Android
        ContextInitializer.getInstance().add(jsonRequest);
    }

    /**
     * Builds a .png path in the OnlineAnswerPic folder from the page's fileName and opens the
     * drawing screen with request 4. onActivityResult then uploads the file and replies on the
     * saved callbackId.
     */
    private void takePhotoForPad(final SubmitEvent event) {
        try {
            JSONObject json = new JSONObject(event.getJson());
            String fileName = json.getString("fileName");
            currentPhotoPath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + fileName
                    + ".png";
            callbackId = event.getCallbackId();

            Intent intent = new Intent(ExamActivity.this, JournalActivity.class);
            intent.putExtra("PHOTOPATH", currentPhotoPath);
            startActivityForResult(intent, 4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before Android M permissions are granted at install, so the result is true. From M on it
     * asks the framework, through ContextCompat when the app targets an older SDK.
     */
    public boolean hasPermission(String permission) {
        PackageInfo indeedInfo = null;
        try {
            indeedInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        int target = indeedInfo.applicationInfo.targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (target >= Build.VERSION_CODES.M) {
                return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            } else {
                return (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
            }
        } else {
            return true;
        }
    }

    /**
     * The camera writes into the shared tempPhotoPath. On result 3 the picture is compressed into
     * currentPhotoPath, a .jpg named after the page's fileName. Without camera permission it shows
     * a toast and requests the permission, and the page gets no reply for this request.
     */
    private void takePhoto(final SubmitEvent event) {
        try {
            JSONObject json = new JSONObject(event.getJson());
            String fileName = json.getString("fileName");
            currentPhotoPath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + fileName
                    + ".jpg";
            callbackId = event.getCallbackId();
            // 启动系统相机
            if (hasPermission(Manifest.permission.CAMERA)) {

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri saveImgUri = Uri.fromFile(new File(tempPhotoPath));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, saveImgUri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 3);
            } else {
                ToastUtil.INSTANCE.toastInCenter(this, "没有摄像头权限!");
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the video URL from "letv" and an int from "btn", then passes them, the callback and
     * downloadInfo to the video player.
     */
    private void openVideo(final SubmitEvent event) {
        try {
            JSONObject json = new JSONObject(event.getJson());
            String urlString = json.getString("letv");
            int shareId = json.getInt("btn");

            VideoExplanationLauncher.startVideoExplanation(1012, event.getCallbackId(),
                    AppResources.StringRes.go_back, this, "", urlString, true, shareId, null, downloadInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Upload progress events for answers are only logged.
     */
    public void onEventMainThread(Answer event) {
        CWLog.i("作业上传进度", event.getProgress() + "" + event.submitStatus);
    }

    /**
     * Concatenates the parts with no separator. For example, version "12", work "5", type 1, user
     * 900 and app 7 give "12519007". Without a logged-in user the user part is empty.
     */
    public String buildCacheKey() {
        String userId = "";
        UserInfoBase userInfo = EApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            userId = "" + userInfo.getUserId();
        }
        return versionId + workId + h5PageType + userId + EApplication.appId;
    }

    /**
     * Offline, it shows a toast and sends no reply. Otherwise it reads remainNum from the page's
     * JSON. For example, "3" asks for confirmation with "3 … unfinished", while "0" submits at
     * once. A missing or non-numeric value throws, is caught, and submits without asking.
     */
    private void submitAnswer(final String callbackId, final String answerJson) {
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
            return;
        } else {
            try {
                h5AnswersResponse = gson.fromJson(answerJson, H5AnswersResponse.class);
                String remainNum = h5AnswersResponse.remainNum;
                int num = Integer.parseInt(remainNum);
                if (num > 0) {
                    showSubmitConfirm(this, num + "道题目未完成，确定交卷吗？", callbackId, answerJson);
                } else {
                    doSubmit(callbackId, answerJson);
                }
            } catch (Exception e) {
                doSubmit(callbackId, answerJson);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

        }
    }

    /**
     * Records the answer and callback for the retry button and shows the submitting view. If any
     * photo still lacks a URL, it uploads that photo, parks a message carrying this callback and
     * JSON, and returns. Each replay re-enters here and checks the list again, so photos are
     * waited on one at a time. Once all have URLs, the answer is built and sent.
     */
    private void doSubmit(final String callbackId, final String answerJson) {
        cachedAnswerJson = answerJson;
        this.callbackId = callbackId;
        showSubmitting();
        for (OnlineAnswerPhotoBean photo : photoBeans) {
            // 有没上传成功的照片就等一等
            if (TextUtils.isEmpty(photo.photoUrl)) {

                UploadManager.getInstance().uploadPhoto(photo.photoPath, photo);

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("callbackId", callbackId);
                data.putString("answerJson", answerJson);
                UploadManager.getInstance().uploadPhoto(photo.photoPath, photo);
                msg.setData(data);
                pendingSubmit = msg; // sent again when the upload ends
                UploadManager.getInstance().uploadPhoto(photo.photoPath, photo);
                return;
            }
        }
        // Reached only when every photo in photoBeans has an uploaded URL.
        final Answer answer = buildAnswer(answerJson);
        String answerString = gson.toJson(answer);
        AnswerManager.getInstance().submitAnswer(answerString, 124, answer, new RequestCallback() {

            @Override
            public void success(Object object) {
                OnlineAnswerSubMitResultBean onlineAnswerSubMitResultBean = (OnlineAnswerSubMitResultBean) object;
                // Kept for the result screen, which is told whether some questions still need
                // manual marking.
                hasNoCorrect = onlineAnswerSubMitResultBean.isHasNoCorrect();
                answer.actualScore = onlineAnswerSubMitResultBean.getScore();
                replyWithInt(callbackId, 1);
                // Clears the draft, the timer and the saved callback under the same key, so
                // restoreDraft and init find nothing to restore next time.
                SharedPrefCache.getInstance().saveSerializable(buildCacheKey(), "");
                CWSys.setSharedInt(buildCacheKey(), -1);
                EpaperPathUtils.setSharedString(buildCacheKey(), "");
                // When the activity is no longer active, nothing is launched, but the cache has
                // already been cleared.
                if (isActive) {
                    DownLoadInfo dInfo = new DownLoadInfo();
                    dInfo.setBookId(workContents.getPackageId());
                    dInfo.setChapterId(workContents.getcId());
                    dInfo.setResourceName(workContents.getResourceName());
                    dInfo.setVersionId(workContents.getVersionId());

                    ActivityLauncher.startOnlineAnswerResult(ExamActivity.this, h5PageType, elapsedSeconds,
                            onlineAnswerSubMitResultBean.getDoWorkId(), answer.workScore,
                            onlineAnswerSubMitResultBean.getScore(), hasNoCorrect, contentId + "", dInfo);
                    finish();
                }
                isSubmitting = false;
            }

            @Override
            public void failed(int code, Object err) {
                CWLog.i("" + code, err.toString());
                // Code 17 shows a dialog saying the user is logged in on another device, whose
                // button opens the login screen. The failed view and the cached draft follow
                // either way.
                if (code == 17) {
                    if (confirmDialog == null) {
                        confirmDialog = new CustomDialog(ExamActivity.this);
                    }
                    String phone = EApplication.getInstance().getUserInfo().getUserId() + "";
                    // 获得时间格式对象//获得当前日期和时间
                    SimpleDateFormat format = new SimpleDateFormat("");
                    confirmDialog.setMessage(phone + "" + format.format(new Date())
                            + "在另外一台设备登录。如非本人操作，则密码可能已经泄露，建议及时修改密码。");
                    confirmDialog.setPositiveButton("", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.startLoginWithCredentials(ExamActivity.this,
                                    AppResources.StringRes.go_back, null, null, 3);
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
                showSubmitFailed();
                // Saving both the answer and the callback lets restoreDraft offer a retry when the
                // activity is opened again.
                SharedPrefCache.getInstance().saveSerializable(buildCacheKey(), answerJson);
                EpaperPathUtils.setSharedString(buildCacheKey(), callbackId);
                replyWithInt(callbackId, 0);
            }

            @Override
            public void failed(Object error) {
                SharedPrefCache.getInstance().saveSerializable(buildCacheKey(), answerJson);
                EpaperPathUtils.setSharedString(buildCacheKey(), callbackId);
                CWLog.i("", error.toString());
                showSubmitFailed();
                replyWithInt(callbackId, 0);
            }
        });

    }

    /**
     * Shows the failed view only when both the cached answer and the saved callback id are
     * non-empty; a successful submit clears both to "". Either way, the loaded values are left in
     * the fields used by the retry button.
     */
    private void restoreDraft() {
        SharedPrefCache.getInstance().loadSerializable(buildCacheKey(), new RequestCallback() {

            @Override
            public void success(Object object) {
                if (object != null) {
                    cachedAnswerJson = String.valueOf(object);
                    callbackId = EpaperPathUtils.getSharedString(buildCacheKey());
                    if (!TextUtils.isEmpty(cachedAnswerJson) && !TextUtils.isEmpty(callbackId)) {
                        showSubmitFailed();
                    }
                }
            }

            @Override
            public void failed(Object error) {

            }

            @Override
            public void failed(int code, Object error) {

            }
        });
    }

    /**
     * Hands the exit dialog the page's answers, the cache keys, the photo list, the elapsed time
     * and whether a submit is underway; the draft key is passed in two argument positions.
     */
    private void saveAnswerDraft(final String answersJson) {

        String draftCacheKey = buildCacheKey();
        String photoCacheKey = photoCacheKey();
        DialogUtils.showSubmitExitDialog(this, answersJson, draftCacheKey, isSubmitting, photoCacheKey, photoBeans,
                draftCacheKey, elapsedSeconds);
    }

    /**
     * Restores the saved photo list. Entries whose file is gone are dropped, uploads of the rest
     * are resumed, and the cached list is then cleared, since the photos now live in photoBeans.
     */
    private void loadPhotos() {
        String photoCacheKey = photoCacheKey();
        SharedPrefCache.getInstance().loadSerializable(photoCacheKey, new RequestCallback() {

            @Override
            public void success(Object object) {
                if (object != null) {
                    List<OnlineAnswerPhotoBean> tempPhotoBeans = (List<OnlineAnswerPhotoBean>) object;
                    // Loops over a copy so removing a missing photo from the original list does
                    // not throw ConcurrentModificationException.
                    for (OnlineAnswerPhotoBean photo : new ArrayList<>(tempPhotoBeans)) {
                        if (new File(photo.photoPath).exists()) {
                            UploadManager.getInstance().resumeUpload(photo.photoPath, photo);
                        } else {
                            tempPhotoBeans.remove(photo);
                        }
                    }
                    photoBeans.addAll(tempPhotoBeans);
                    SharedPrefCache.getInstance().saveSerializable(photoCacheKey(), (Serializable) null);
                }
                super.success(object);
            }

            @Override
            public void failed(Object error) {

            }

            @Override
            public void failed(int code, Object error) {

            }
        });
    }

    /**
     * Photos are cached separately from the draft, under the draft key plus "photo".
     */
    private String photoCacheKey() {
        return buildCacheKey() + "photo";
    }

    // 由页面提交的答案JSON组装上传用的答案对象
    private Answer buildAnswer(String answerJson) {
        answer = new Answer();
        answer.setContentId(contentId);
        answer.setDoWorkPackageUrl("");
        EApplication baseApplication = (EApplication) getBaseApplication();
        Clazz clazz = baseApplication.getDefaultClazz();
        userInfo = baseApplication.getUserInfo();
        if (userInfo != null && answerJson != null) {
            // TextUtils.isEmpty is true for null as well as "", so both become "0".
            if (TextUtils.isEmpty(workId)) {
                workId = "0";
            }
            answer.setWorkId(workId);
            answer.setWorkLong(elapsedSeconds);
            // With no default class, the class id falls back to "0".
            if (clazz == null) {
                classId = "0";
            } else {
                classId = "" + clazz.getClassId();
            }
            answer.setClassId(classId);
            answer.setUserName(userInfo.getRealName());
            if (h5AnswersResponse != null) answer.remainNum = h5AnswersResponse.remainNum;
            try {
                JSONObject json = new JSONObject(answerJson);
                answer.setWorkAnswers(json.getString("answers"));
                String refScore = new JSONObject(paperJson).getString("ref_score");
                answer.setWorkScore(Float.parseFloat(refScore));
            } catch (Exception e) {
                if (answer.getWorkAnswers() == null) answer.setWorkAnswers("[]");
            }
            answer.setJsonVersion("1.0");
            answer.setUserAnswer("userAnswer.json");
            answer.setCreateTime(System.currentTimeMillis());
            answer.setBrandId(EApplication.appId);
            answer.setResourceName(workContents.getResourceName());
            answer.setVersionId(versionId);
            answer.setParentVersionId("0");
            answer.setModuleId(workContents.getModuleId());
            answer.setResourceType("");
            answer.setPackageId("0");
            answer.setcId("0");
        }
        return answer;
    }

    /**
     * Non-null while a submit waits for a photo upload. A Message can be sent only once, so the
     * listener clears the field after sending it or after a failure.
     */
    private Message pendingSubmit;

    // 图片上传成功的监听
    private UploadListener photoListener = new UploadListener() {

        @Override
        public void onFailure(Object tag, int errorCode) {
            if (pendingSubmit != null) {
                pendingSubmit = null;
                showSubmitFailed();
            }
        }

        @Override
        public void onProgress(Object tag, long current, long total) {

        }

        @Override
        public void onSuccess(Object tag, String uploadedUrl) {
            try {
                OnlineAnswerPhotoBean photo = (OnlineAnswerPhotoBean) tag;
                for (OnlineAnswerPhotoBean tempPhoto : photoBeans) {
                    if (tempPhoto.photoPath.equals(photo.photoPath)) {
                        tempPhoto.photoUrl = uploadedUrl;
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
    };

    /**
     * Seconds spent on this attempt, counting any value restored in init; it is sent as the work
     * length and shown on the result screen.
     */
    private int elapsedSeconds = 0;
    Handler timerHandler = new Handler();
    /**
     * Re-posts itself every second on the main thread until onDestroy removes it.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            timerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Photos taken in this session plus those restored by loadPhotos; doSubmit waits until each
     * has a photoUrl.
     */
    private List<OnlineAnswerPhotoBean> photoBeans = new ArrayList<>();

    /**
     * Event ids sent by the page; they must match its strings exactly.
     */
    private static final String SET_TITLE = "SetTitle";
    private static final String SUBMIT = "Submit";
    private static final String GET_ONLINE_EXAMINATION = "GetOnlineExamination";
    private static final String GET_ONLINE_ANSWER = "GetOnlineAnswer";
    private static final String SET_ONLINE_ANSWER = "SetOnlineAnswer";
    private static final String SUBMIT_ONLINE_ANSWER = "SubmitOnlineAnswer";
    private static final String EXIT_ONLINE_ANSWER = "ExitOnlineAnswer";
    private static final String GET_ONLINE_KEY = "GetOnlineKey";
    private static final String OPEN_VIDEO = "OpenVideo";
    private static final String TAKE_PHOTO = "TakePhoto";
    private static final String TAKE_PHOTO_FOR_PAD = "TakePhotoForPad";
    private static final String EVENT_ON_PAGE_FINISHED = "onPageFinished";

    /**
     * Replaced in loadData with the local paper.html before anything loads.
     */
    public String pageUrl = "http://203.0.113.10/mobile/v1706_moliban/onlinePaper/index.html";

    /**
     * Replies with the cached draft, or "" when none is stored or the cache read fails. A null
     * result is passed on to failed so the page still gets an answer.
     */
    private void getOnlineAnswer(final String callbackId) {

        String cacheKey = buildCacheKey();
        SharedPrefCache.getInstance().loadSerializable(cacheKey, new RequestCallback() {

            @Override
            public void success(Object object) {
                if (object == null) { // nothing kept yet
                    failed(object);
                    return;
                }
                String onlineAnswer = object.toString();
                replyWithString(callbackId, onlineAnswer);
            }

            @Override
            public void failed(Object error) {
                replyWithString(callbackId, "");
            }

            @Override
            public void failed(int code, Object error) {
                replyWithString(callbackId, "");
            }
        });
    }

    /**
     * Overwrites the draft under the same key that a failed submit writes to.
     */
    private void saveOnlineAnswer(String answerJson) {
        SharedPrefCache.getInstance().saveSerializable(buildCacheKey(), answerJson);
    }

    /**
     * Gives the page the cache key so it can name its own stored data.
     */
    private void getOnlineKey(String callbackId) {
        replyWithString(callbackId, buildCacheKey());
    }

    public void onLoadOver() {
        hideTitleBar();
    }

    public void onBackFinish() {

    }

    /**
     * Does not call super. It asks the page for its answers through local.getAnswer() and opens
     * the exit dialog with them. evaluateJavascript exists from API 19; on older systems the
     * NoSuchMethodError is caught and back does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            systemWebView.evaluateJavascript("local.getAnswer()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String answerJson) {
                    CWLog.i("从JS获取的答案：", answerJson);

                    saveAnswerDraft(answerJson);
                }
            });
        } catch (NoSuchMethodError e) {

        }
    }

    /**
     * Hooks onPageFinished to hide the title bar and record the loaded URL. The queue holds 5
     * entries; add throws IllegalStateException when it is full, and that is swallowed, so later
     * URLs are dropped.
     */
    protected CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this) {
        public Object onMessage(String id, Object data) {
            if (EVENT_ON_PAGE_FINISHED.equals(id)) {
                onLoadOver();
                try {
                    pageFinishedQueue.add((String) data);
                } catch (IllegalStateException e) {
                }
            }
            return super.onMessage(id, data);
        }
    };
    public final ArrayBlockingQueue<String> pageFinishedQueue = new ArrayBlockingQueue<String>(5);

    /**
     * Returns to the paper view and marks no submit as running.
     */
    private void showPaper() {
        isSubmitting = false;
        systemWebView.setVisibility(View.VISIBLE);
        hideTitleBar();
        submittingLayout.setVisibility(View.GONE);
        submitFailLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the title bar so the user has a way back while the upload runs.
     */
    private void showSubmitting() {
        isSubmitting = true;
        showTitleBar();
        systemWebView.setVisibility(View.GONE);
        submittingLayout.setVisibility(View.VISIBLE);
        submitFailLayout.setVisibility(View.GONE);
    }

    /**
     * isSubmitting stays true here, so the exit dialog still treats the attempt as mid-submit.
     */
    private void showSubmitFailed() {
        isSubmitting = true;
        hideTitleBar();
        systemWebView.setVisibility(View.GONE);
        submittingLayout.setVisibility(View.GONE);
        submitFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Each reply builds a new CallbackContext for the page's id; the success overload matches the
     * payload type: object, string or int.
     */
    private void replyWithObject(String callbackId, JSONObject response) {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(response);
    }

    private void replyWithString(String callbackId, String response) {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(response);
    }

    private void replyWithInt(String callbackId, int response) {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(response);
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        timerHandler.removeCallbacks(timerTask);
        UploadManager.getInstance().removeListener(photoListener);
        EventBusManager.getInstance().unregister(this);

        if (systemWebView != null) {
            systemWebView.destroy();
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
        isActive = false;
        final Activity thisFinish = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup view = (ViewGroup) thisFinish.getWindow().getDecorView();
                view.setBackgroundColor(getResources().getColor(AppResources.ColorRes.white));
                for (int i = 0; i < view.getChildCount(); i++) {
                    if (view.getChildAt(i).getParent() != null) {
                        view.removeView(view.getChildAt(i));
                    }
                }
                ExamActivity.super.finish();
            }
        });
    }

    /**
     * The positive button, labelled cancel, just closes the dialog. The negative button, labelled
     * OK, dismisses it and submits.
     */
    public void showSubmitConfirm(Activity activity, String msg, final String callbackId, final String answerJson) {
        CustomDialog mCustomDialog = new CustomDialog(activity);
        mCustomDialog.setMessage(msg);
        mCustomDialog.setPositiveButton(android.R.string.cancel, null).setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doSubmit(callbackId, answerJson);
                    }
                }).show();
    }

    @Override
    protected void onResume() {
        isActive = true;
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.btn_submit_again) {
            if (!NetworkUtils.isOnline()) {
                ToastUtil.INSTANCE.toastCenterNoNetError();
                return;
            }
            doSubmit(callbackId, cachedAnswerJson);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == NewLoginActivity.loginMode) {
                finish();
            } else if (requestCode == 3) { // 如果是启动相机返回的intent
                try {
                    String currentBitmapPath;
                    // The compressed copy's returned path, not tempPhotoPath, is what gets
                    // uploaded and reported to the page.
                    currentBitmapPath = ShareImageUtil.compressImage(tempPhotoPath, currentPhotoPath, 100);

                    OnlineAnswerPhotoBean photoBean = new OnlineAnswerPhotoBean();

                    photoBean.photoPath = currentBitmapPath;
                    photoBean.callbackId = callbackId;

                    UploadManager.getInstance().uploadPhoto(currentBitmapPath, photoBean);// 上传照片
                    // Prefixing with "" turns a null URL into the text "null" in the reply.
                    String photoUrl = "" + UploadManager.getInstance().getUploadUrl(currentBitmapPath);

                    JSONObject json = new JSONObject();
                    json.put("photoPath", currentBitmapPath);
                    json.put("photoUrl", photoUrl);

                    // Adding the bean makes doSubmit wait until its upload has produced a URL.
                    photoBeans.add(photoBean);
                    replyWithObject(photoBean.callbackId, json);

                } catch (Exception e) {
                    showToastError("");
                    e.printStackTrace();
                }
            } else if (requestCode == 4) {
                try {
                    OnlineAnswerPhotoBean photoBean = new OnlineAnswerPhotoBean();
                    String photoUrl = "" + UploadManager.getInstance().getUploadUrl(currentPhotoPath);

                    // The drawing screen wrote straight to currentPhotoPath, so no compression
                    // step is needed.
                    photoBean.photoPath = currentPhotoPath;
                    photoBean.callbackId = callbackId;

                    UploadManager.getInstance().uploadPhoto(currentPhotoPath, photoBean);// 上传照片

                    JSONObject json = new JSONObject();
                    json.put("photoPath", currentPhotoPath);
                    json.put("photoUrl", photoUrl);

                    photoBeans.add(photoBean);
                    replyWithObject(photoBean.callbackId, json);
                } catch (Exception e) {
                    showToastError("");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both are copied from the work content in init and feed the cache key, the answer and the
     * exam request.
     */
    private int contentId;
    private String versionId;
}
