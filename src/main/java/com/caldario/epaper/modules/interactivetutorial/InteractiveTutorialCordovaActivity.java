/*
 * Runs a Cordova WebView that loads a local interactive-tutorial HTML page, and acts as the native
 * side of that page's bridge. Bridge calls arrive as SubmitEvent objects on the event bus.
 * onEventMainThread routes each one by id to a handler that reads the exam JSON, stores or
 * restores draft answers, takes photos, opens videos or submits. Each handler answers through a
 * CallbackContext built from the call's callback id. A one-second Handler timer counts
 * elapsedSeconds, which is saved per session uuid and sent as the work duration. findViews must
 * run before init, because init configures webView, and init must run before loadData, because
 * loadData reads downloadInfo.
 */
package com.caldario.epaper.modules.interactivetutorial;

import android.Manifest.permission;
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
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caldario.ciwongwrite.JournalActivity;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.H5AnswersResponse;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.epaper.util.ShareKeys;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerPhotoBean;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerSubMitResultBean;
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
import com.caldario.epaper.util.UploadManager.UploadListener;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * Implements OnClickListener only for the resubmit button on the submit-failed screen; the page
 * itself talks to this activity through event-bus SubmitEvents.
 */
public class InteractiveTutorialCordovaActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Read from the intent with -1 as the default and written into the Answer as its work type
     * just before posting.
     */
    protected int serviceId;


    // The webview for our app
    protected SystemWebView webView;
    /**
     * Target path of the photo being taken. It is set before the camera or journal activity starts
     * and read again in onActivityResult, so a second photo request before the first returns
     * overwrites it.
     */
    private String pendingPhotoPath;
    protected CordovaWebView cordovaWebView;

    LinearLayout submittingLayout;
    RelativeLayout submitFailLayout;
    Button submitAgainButton;
    /**
     * JS callback id of the last photo request. restoreCachedAnswer also loads into it the
     * callback id saved by an unfinished submit, and the resubmit button passes it to
     * doSubmitAnswer.
     */
    private String pendingCallbackId;

    /**
     * Answer JSON of the latest submit attempt, or the one restored from cache; the resubmit
     * button sends it again.
     */
    private String answerJson;
    private Answer answer;
    private int contentId;
    private String resourcePath;
    /**
     * Parsed in submitAnswer to read remainNum; buildAnswer copies remainNum into the Answer when
     * this is non-null.
     */
    private H5AnswersResponse h5AnswersResponse;
    private ModuleContent moduleContent;
    /**
     * Raw exam file text, set only after the page asks for it through GetOnlineExamination.
     * buildAnswer reads ref_score from it, and if it is still unset the inner catch there skips
     * the score.
     */
    private String examinationJson;
    private DownLoadInfo downloadInfo;
    private Module module;
    private int position;
    private String classId;
    private UserInfoBase userInfo;
    /**
     * Defaults to -1 when the extra is missing. A value of 1 makes getOnlineExamination mark the
     * exam JSON with isWork 1, and the value is also part of buildSharedKey.
     */
    private int pageTypeSource = -1;
    /**
     * Replaced by the intent extra in init, which may be null; buildAnswer sends "0" whenever it
     * is empty or null.
     */
    private String workId = "0";
    private Gson gson = new Gson();
    /**
     * Session id that is part of the answer, time and commit-record keys. init swaps in a stored
     * one so that a reopened attempt finds its earlier data.
     */
    protected String uuid = UUID.randomUUID().toString();
    private boolean hasNoCorrect = false;
    /**
     * True while the submitting or submit-failed screen is shown; passed to the exit dialog so it
     * knows a submit is in progress.
     */
    private boolean submitting = false;
    /**
     * False between onPause and onResume and after finish(). The submit success callback uses it
     * to choose between opening the result page now and deferring it to onResume.
     */
    private boolean isActive = true;
    /**
     * doWorkId kept when a submit succeeds while the activity is in the background; onResume opens
     * the result page with it.
     */
    private String resultDoWorkId;
    @Override
    protected void onStart() {
        isActive = true;
        super.onStart();
    }

    @Override
    protected int setView()
    {
        return AppResources.LayoutRes.activity_online_answer_cordova;
    }

    @Override
    protected void findViews()
    {
        submittingLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_submiting);

        webView = findViewById(AppResources.IdRes.system_webview);

        // The page handles its own zooming, so the WebView's built-in zoom controls are turned
        // off.
        webView.getSettings().setBuiltInZoomControls(false);
        submitAgainButton = (Button) findViewById(AppResources.IdRes.btn_submit_again);
        submitFailLayout = (RelativeLayout) findViewById(AppResources.IdRes.rel_submit_fail);
    }

    /**
     * The camera writes its full-size image to this one shared file; onActivityResult then
     * compresses it into pendingPhotoPath. It is computed once, when the class loads.
     */
    private static final String tempPhotoPath = EpaperPathUtils.getTempDir()
            + File.separator + "temp.jpg";

    @Override
    protected void init()
    {
        Intent intent = getIntent();
        // Replaces the base class log tag for every log line this activity writes.
        super.TAG = "retryscore2";
        // Wraps the layout's SystemWebView in a Cordova engine and web view. Plugins and
        // preferences come from the app's Cordova config XML, and cordovaInterface is passed in so
        // that its onMessage override receives the page-finished message.
        SystemWebViewEngine engine = new SystemWebViewEngine(webView);
        cordovaWebView = new CordovaWebViewImpl(engine);

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);

        cordovaWebView.init(cordovaInterface, parser.getPluginEntries(), parser.getPreferences());
        // Copies each page title the WebView reports into the native title bar and shows the back
        // bar.
        SystemWebChromeClient chromeClient = new SystemWebChromeClient(engine)
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                setTitleText(title);
                showBackBar();
            }
        };

        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, lets the page load content over both secure and insecure
            // schemes.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Starts the elapsed-time counter. It keeps ticking until onDestroy removes it, including
        // while the activity is paused.
        timerHandler.postDelayed(timerRunnable, 1000);

        downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        contentId = intent.getIntExtra("INTENT_FLAG_ID", 0);
        pageTypeSource = intent.getIntExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", -1);
        workId = intent.getStringExtra("INTENT_FLAG_WORK_ID");
        module = (Module) getIntent().getSerializableExtra("INTENT_FLAG_MODULE");
        position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
        moduleContent = (ModuleContent) intent.getSerializableExtra("INTENT_FLAG_OBJ");
        serviceId = getIntent().getIntExtra("INTENT_FLAG_SERVICE_ID", -1);

        setValideSource(false);
        UploadManager.getInstance().addListener(photoUploadListener);

        // The uuid key is built from downloadInfo, module, position and workId, without the uuid.
        // The first visit stores the fresh random uuid under it; later visits reuse the stored
        // one. clearRecord3 clears it after a submit completes, so the next visit starts a new
        // session.
        String saveUUid = CWSys.getSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0), null);
        if(null != saveUUid){
            uuid = saveUUid;
            Log.d(TAG, "######null != saveUUid######" + saveUUid);
        }else{
            CWSys.setSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0), uuid);
            Log.d(TAG, "######mUuid######" + uuid);
        }
        // -1 means no saved time exists, so the counter keeps its starting value of 0.
        int saveTime = CWSys.getSharedInt(ListenSpeakUtil.buildTimeKey(downloadInfo, module, position, workId, uuid), -1);
        if (saveTime != -1) {
            elapsedSeconds = saveTime;
        }

    }

    @Override
    protected void loadData()
    {
        showWebView();
        // Resources of type 1 get a JSON path built from the book, chapter, module and version
        // ids. Other types use the path carried in downloadInfo, which moduleContent's resource
        // file replaces when moduleContent is present.
        if(downloadInfo.getType() == 1)
            resourcePath = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(), downloadInfo.getChapterId(), "" + downloadInfo.getModuleId(), downloadInfo.getVersionId());
        else {
            resourcePath = downloadInfo.mJsonResPath;
            if(moduleContent != null){
                resourcePath = EpaperPathUtils.getStoragePath(moduleContent.getResourceFile());
            }
        }
        // An empty path only shows a toast and loading continues; the later exam read is what ends
        // the activity.
        if (TextUtils.isEmpty(resourcePath)) {
            // 路径为空 错误
            showToastError("");
        }

        // Large and extra-large screens get paper.html with a client query parameter; other
        // screens get itPaper.html.
        if(isPadScreen(this)){
            pageUrl  = "file://" + EpaperPathUtils.getInteractDir() + File.separator +  "paper.html?client=22222";
        }else{
            pageUrl  = "file://" + EpaperPathUtils.getInteractDir() + File.separator +  "itPaper.html";
        }
        String action = pageUrl;

        cordovaWebView.loadUrl(action);
        Log.e("ActivityPlugin", "execute:action == " + action);
        showBackBar();
        // Both restores read SharedPrefCache asynchronously, so they can finish before or after
        // the page loads.
        restoreCachedAnswer();
        restorePhotoList();
    }

    /**
     * Loads the photo list saved under the photo key. Entries whose file still exists resume
     * uploading, and entries whose file is gone are dropped. The survivors are appended to
     * photoList, and the cache entry is then set to null so the list is restored only once.
     */
    private void restorePhotoList() {
        String key = getPhotoKey();
        SharedPrefCache.getInstance().loadSerializable(key, new RequestCallback(){

            @Override
            public void success(Object resultObject) {
                if (resultObject != null) {
                    List<OnlineAnswerPhotoBean> photoList = (List<OnlineAnswerPhotoBean>) resultObject;
                    Iterator<OnlineAnswerPhotoBean> iterator = photoList.iterator();
                    while (iterator.hasNext()) {
                        OnlineAnswerPhotoBean photoBean = iterator.next();
                        File photoFile = new File(photoBean.photoPath);
                        if (photoFile.exists()) {
                            UploadManager.getInstance().resumePhoto(photoBean.photoPath, photoBean);
                        } else {
                            iterator.remove();
                        }
                    }
                    InteractiveTutorialCordovaActivity.this.photoList.addAll(photoList);
                    // 读取后删缓存
                    SharedPrefCache.getInstance().saveSerializable(getPhotoKey(), null);
                }
                super.success(resultObject);
            }

            @Override
            public void failed(int errorCode, Object resultObject) {
            }

            @Override
            public void failed(Object resultObject) {
            }
            
        });
    }

    @Override
    protected void initEvent()
    {
        EventBusManager.getInstance().register(this);
        this.setGoBackListener(new GoBackListener()
        {
            @Override
            public void goBack()
            {
                onBackPressed();
            }

        });

        submitAgainButton.setOnClickListener(this);
    }

    /**
     * Dispatches a bridge call by its id. SetTitle, Submit and any unknown id do nothing.
     * SubmitOnlineAnswer and IFinishedReading both submit, and differ only in the hasNoAnswers
     * flag they pass.
     */
    public void onEventMainThread(SubmitEvent event)
    {
        String id = event.getId();
        String callbackId = event.getCallbackId();
        if (!(id.equals("SetTitle")))
        {
            if (!("Submit".equals(id)))
            {
                if (id.equals("GetOnlineExamination"))
                {
                    getOnlineExamination(callbackId);
                }
                else if (id.equals("GetOnlineAnswer"))
                {
                    getOnlineAnswer(callbackId);
                }
                else if (id.equals("SetOnlineAnswer"))
                {
                    setOnlineAnswer(event.getJson());
                }
                else if (id.equals("SubmitOnlineAnswer"))
                {
                    // 提交答案 来自js的调用
                    submitAnswer(callbackId, event.getJson(), false);

                }
                else if (id.equals("ExitOnlineAnswer"))
                {
                    // 退出答案
                    exitOnlineAnswer(event.getJson());
                }
                else if (id.equals("GetOnlineKey"))
                {
                    getOnlineKey(callbackId);
                }
                else if(id.equals("OpenVideo")) {
                    openVideo(event);
                }
                else if(id.equals("TakePhoto")){
                    launchCameraPhoto(event);
                }
                else if(id.equals("TakePhotoForPad")) {
                    launchJournalPhoto(event);
                }
                else if (id.equals("IFinishedReading")) {
                    // Passing true here makes doSubmitAnswer mark the Answer as having no answers,
                    // unlike SubmitOnlineAnswer.
                    submitAnswer(callbackId, event.getJson(), true);
                }
                return;
            }

            return;
        }

    }

    /**
     * Every permission result is ignored. After granting camera access, the user has to start
     * TakePhoto again for the camera to open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            default:
                return;
        }
    }

    /**
     * Seconds counted by timerRunnable. It is restored from storage in init and sent as the work
     * duration in buildAnswer.
     */
    private int elapsedSeconds = 0;
    Handler timerHandler = new Handler();
    /**
     * Re-posts itself every 1000 ms, so the count is an approximate number of seconds since init.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            elapsedSeconds++;
            timerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Uses the file name from the JSON to build a .png path in the answer image directory and
     * opens JournalActivity with request code 4. No permission is checked. A missing fileName
     * throws a JSONException that is only logged.
     */
    private void launchJournalPhoto(SubmitEvent event) {
        try {
            JSONObject json = new JSONObject(event.getJson());
            String fileName = json.getString("fileName");
            pendingPhotoPath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + fileName + ".png";
            pendingCallbackId = event.getCallbackId();
            Intent intent = new Intent(InteractiveTutorialCordovaActivity.this , JournalActivity.class);

            intent.putExtra("PHOTOPATH", pendingPhotoPath);

                startActivityForResult(intent, 4);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a .jpg target path and remembers the callback id. Without camera permission it asks
     * for it with request code 1 and returns without opening the camera. With permission it opens
     * the system camera with request code 3, writing to tempPhotoPath.
     */
    private void launchCameraPhoto(SubmitEvent event) {
        try {
            JSONObject json = new JSONObject(event.getJson());
            String fileName = json.getString("fileName");
            pendingPhotoPath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + fileName + ".jpg";
            pendingCallbackId = event.getCallbackId();
            if (!hasPermission(permission.CAMERA)) {
                ToastUtil.INSTANCE.toastInCenter(this, "没有摄像头权限!");
                ActivityCompat.requestPermissions(this, new String[]{permission.CAMERA}, 1);
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File tempFile = new File(tempPhotoPath);

                Uri uri = Uri.fromFile(tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, 3);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23 it always returns true. On API 23 and above it uses the Activity's own check
     * when the app targets 23 or higher, and ContextCompat's check otherwise.
     */
    public boolean hasPermission(String permission) {
        boolean granted = true;
        // Get the package info from the context.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // We need to check if our target API version is 23+ to handle pre-multiple
            // permission API versions.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // Check permission normally in 23+
                granted = (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            } else if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Reads the letv and btn fields from the call's JSON and opens the video explanation with the
     * call's callback id and downloadInfo. If either field is missing, the JSONException is logged
     * and no video opens.
     */
    private void openVideo(SubmitEvent event) {
        try {
            JSONObject json = new JSONObject(event.getJson());
            String letv = json.getString("letv");
            int btn = json.getInt("btn");
            VideoExplanationLauncher.openVideoExplanation(1012, event.getCallbackId(),
                    AppResources.StringRes.go_back, this, "", letv, true, btn, null,
                    downloadInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs upload progress and status for Answer events posted on the bus.
     */
    public void onEventMainThread(Answer answer) {
        CWLog.i("作业上传进度", answer.getProgress()+""+answer.submitStatus);
    }

    /**
     * Shared by the photo uploads this activity starts or resumes, and removed in onDestroy.
     */
    private UploadListener photoUploadListener = new UploadListener() {

        @Override
        public void onProgress(Object Obj, long current, long total) {

        }

        // Stores the returned URL on every photoList entry with the same path, then replays any
        // waiting submit. The replay re-enters doSubmitAnswer, which uploads the next photo still
        // missing a URL or, once none is missing, posts the answer. For example, with three photos
        // and no URLs, a submit walks through three uploads before it posts.
        @Override
        public void onSuccess(Object Obj, String uploadResult) {
            try {
                OnlineAnswerPhotoBean photoBean = (OnlineAnswerPhotoBean) Obj;
                for (OnlineAnswerPhotoBean bean : photoList) {
                    if (bean.photoPath.equals(photoBean.photoPath)) {
                        bean.photoUrl = uploadResult;
                    }
                }
                if (pendingSubmit != null) {
                    callbackHandler.sendMessage(pendingSubmit);
                    pendingSubmit = null;
                }
            } catch (Exception e) {
                showToastError("");
                e.printStackTrace();
            }
        }

        // A failed upload always shows a toast. If a submit was waiting on it, the submit is
        // dropped and the failed screen is shown, from which the resubmit button starts over.
        @Override
        public void onFailure(Object Obj, int errorCode) {
            ToastUtil.INSTANCE.toastCenterError(errorCode+"图片上传失败，重试中..");
            if (pendingSubmit != null) {
                pendingSubmit = null;
                showSubmitFail();
            }
        }
    };
    /**
     * The submit waiting for a photo upload, holding callbackId and answerJson; null when nothing
     * is waiting.
     */
    private Message pendingSubmit;

    /**
     * Checks that the device is online, then asks for confirmation when the page reports
     * unfinished questions. For example, a remainNum of "3" shows the dialog for 3 questions, "0"
     * submits directly, and a null or non-numeric remainNum throws and also submits directly. In
     * debug mode it only shows the login prompt, and either button answers 1 without submitting.
     */
    private void submitAnswer(final String callbackId, final String answerJson, boolean submitNoQuestion)
    {
        if (!NetworkUtils.isOnline()) {
            // 没网
            ToastUtil.INSTANCE.toastCenterNoNetError();
            return;
        }
        if(AppConfig.isDebugMode) {
            final LoginPromptHelper promptHelper = new LoginPromptHelper(this);
            promptHelper.showDialog();
            promptHelper.setResultListener(new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if ( which == DialogInterface.BUTTON_POSITIVE ) {
                        sendCallbackResult(callbackId, 1);
                    } else if ( which == DialogInterface.BUTTON_NEGATIVE ) {
                        sendCallbackResult(callbackId, 1);
                    }
                }
                
            });
            return ;
        }
        try {
            h5AnswersResponse = gson.fromJson(answerJson, H5AnswersResponse.class);
            int remainNum = Integer.parseInt(h5AnswersResponse.remainNum);
            if (remainNum > 0) {
                showRetryDialog(InteractiveTutorialCordovaActivity.this, remainNum + "道题目未完成，确定交卷吗？", callbackId, answerJson);
            } else {
                doSubmitAnswer(callbackId, answerJson, submitNoQuestion);
            }
        } catch (Exception e) {
            doSubmitAnswer(callbackId, answerJson, submitNoQuestion);
        }
    }
    /**
     * Caches the JSON under the commit-record key and saves the callback id under buildSharedKey.
     * Together these let restoreCachedAnswer detect an unfinished submit on a later open. JS is
     * answered 1 at once, before any network call, and the submitting screen is shown.
     */
    private void doSubmitAnswer(final String callbackId, final String answerJson, boolean submitNoQuestion){
        Log.d(TAG, "#######submitAnswer answerJson#########" + answerJson);
        this.answerJson = answerJson;
        String onLineAnswerKey = ShareKeys.getOnlineAnswerCommitRecordKey(downloadInfo, module, position, workId, uuid);
        Log.d(TAG, "###########onLineAnswerKey#########" + onLineAnswerKey);
        // 保存缓存
        SharedPrefCache.getInstance().saveSerializable(onLineAnswerKey, answerJson);
        EpaperPathUtils.setSharedString(buildSharedKey(), callbackId);
        sendCallbackResult(callbackId, 1);
        showSubmitting();

        // At most one upload starts per call: the first photo without a URL is uploaded, and the
        // submit is parked in pendingSubmit until photoUploadListener replays it.
        for (OnlineAnswerPhotoBean photoBean : photoList) {
            if (TextUtils.isEmpty(photoBean.photoUrl)) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("callbackId", callbackId);
                bundle.putString("answerJson", answerJson);
                message.setData(bundle);


                UploadManager.getInstance().uploadPhoto(photoBean.photoPath, photoBean);

                pendingSubmit = message; // sent again when the upload ends
                return;
            }
        }
        answer = buildAnswer(answerJson);
        answer.setWorkType(serviceId);
        answer.setHasNoAnswers(submitNoQuestion);
        // Re-reads the session uuid from storage. If it has already been cleared by clearRecord3,
        // the record is cleared again and the activity closes without posting.
        final String saveUUid = CWSys.getSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0), null);
        if(null != saveUUid){
            Log.d(TAG, "#######saveUUid != null##########");
            answer.setSessionId(saveUUid);
        }else{
            Log.d(TAG, "#######saveUUid == null clearRecord() ##########");
            clearRecord3();
            finish();
            return;
        }


        String submitJson = gson.toJson(answer);
        Log.d(TAG, "#######最终提交的答案Json#########" + submitJson);

        showSubmitting();

        AnswerManager.getInstance().submitAnswer(submitJson, 66, answer, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "")
        {
            @Override
            public void success(Object Obj)
            {

                // On success the session records are cleared and two status broadcasts go out. The
                // result page opens now if the activity is in the foreground; otherwise the
                // doWorkId waits for onResume.
                OnlineAnswerSubMitResultBean resultBean = (OnlineAnswerSubMitResultBean) Obj;
                hasNoCorrect = resultBean.isHasNoCorrect();
                answer.actualScore = resultBean.getScore();
                clearRecord3();
                sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
                sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                if (isActive) {
                    openResultPage(resultBean.getDoWorkId());

                        finish();
                } else {
                    resultDoWorkId = resultBean.getDoWorkId(); // opened on resume
                }
                submitting = false;
            }
            @Override
            public void failed(int errorCode, Object Obj)
            {
              CWLog.i(errorCode+"",String.valueOf(Obj));
                Log.d(TAG, "#######failed errorCode#########" + errorCode);
                if(Obj != null){
                    ErrorLogReporter.getInstance().logError(4, Obj.toString(), "互动教程提交作业失败：" + getUrl());
                    CWLog.d(TAG, "#######failed errorCode#########" + Obj.toString());
                }
                // Error code 52 ends the attempt the way success does, minus the result page:
                // toast, broadcasts, cleared records, finish. Any other code shows the failed
                // screen.
                if(errorCode != 52) {
                    showSubmitFail();
                } else {
                        ToastUtil.INSTANCE.toastCenterSuccess("");
                        sendBroadcast(new Intent("BROADCAST_HOME_WORK_STATUS_CHANGE_MSG"));
                        sendBroadcast(new Intent("BROADCAST_AUTONOMIC_STUDY_STATUS_CHANGE_MSG"));
                        clearRecord3();
                        finish();
                }
            }

            @Override
            public void failed(Object Obj)
            {
                if (Obj != null) {
                    ErrorLogReporter.getInstance().logError(4, Obj.toString(), "互动教程提交作业失败" + getUrl());
                }
                Log.d(TAG, "#######failed #########" + answerJson);
                CWLog.i("", String.valueOf(Obj));
                showSubmitFail();
            }
        });
    }

    /**
     * Joins the fields with no separator. For example, version "v1", module "2", chapter "3",
     * workId "0", pageTypeSource -1 and user 7 give "v1230-17" followed by the app id. With no
     * user, that part is empty. The key also reaches JS through GetOnlineKey, and getPhotoKey
     * extends it.
     */
    public String buildSharedKey(){
        String versionId = downloadInfo.getVersionId();
        String userId = "";
        EApplication eApplication = EApplication.getInstance();
        UserInfoBase userInfo = eApplication.getUserInfo();

        if ( userInfo != null ) {
            userId = userInfo.getUserId() + "";
        }

        String value = versionId
                + downloadInfo.getModuleId()
                + downloadInfo.getChapterId()
                + workId
                + pageTypeSource
                + userId
                + EApplication.appId
                ;

        return value;
    }

    /**
     * Clearing the uuid key makes the next init start a new uuid. The commit-record entry is keyed
     * by the old uuid, so restoreCachedAnswer no longer finds it. The cache entry and the saved
     * callback id under the shared key are set to null.
     */
    private void clearRecord3() {
        Log.d(TAG, "#######clearRecord #########");
        CWSys.setSharedString(ShareKeys.getWorkUuidKey(downloadInfo, module, position, workId, 0), null);
        SharedPrefCache.getInstance().saveSerializable(buildSharedKey(), null);
        EpaperPathUtils.setSharedString(buildSharedKey(), null);
    }

    /**
     * Created on the main thread, so submits replayed from the upload listener run doSubmitAnswer
     * there, always with hasNoAnswers false.
     */
    private Handler callbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String callbackId = bundle.getString("callbackId");
            String answerJson = bundle.getString("answerJson");

            InteractiveTutorialCordovaActivity.this.doSubmitAnswer(callbackId, answerJson,false);
        }

    };

    /**
     * Finding both a cached commit JSON and a saved callback id means a previous submit never
     * completed. The failed screen is then shown at once, and its resubmit button sends those
     * restored values.
     */
    private void restoreCachedAnswer() {
        String onLineAnswerKey = ShareKeys.getOnlineAnswerCommitRecordKey(downloadInfo, module, position, workId, uuid);
        Log.e(TAG, "###########onLineAnswerKey#########" + onLineAnswerKey);
        SharedPrefCache.getInstance().loadSerializable(onLineAnswerKey, new RequestCallback() {

            @Override
            public void failed(int errorCode, Object resultObject) {
            }

            @Override
            public void failed(Object resultObject) {
            }

            @Override
            public void success(Object resultObject) {
                if (resultObject != null) {
                    // 有缓存
                    answerJson = String.valueOf(resultObject);
                    Log.e(TAG, "#######this.answerJson answer###########" + answerJson);
                    pendingCallbackId = EpaperPathUtils.getSharedString(buildSharedKey());
                    if (!TextUtils.isEmpty(answerJson) && !TextUtils.isEmpty(pendingCallbackId)) {
                        showSubmitFail();
                    }
                }

            }

        });
    }

    /**
     * Photos taken or restored in this session; doSubmitAnswer uploads any entry whose photoUrl is
     * empty before posting.
     */
    private List<OnlineAnswerPhotoBean> photoList = new ArrayList<>();
    /**
     * Cancels the requests tagged with workId, then hands the answer, photo list, keys, elapsed
     * time and submitting state to the exit dialog.
     */
    private void exitOnlineAnswer(String answerJson) {
        String onLineAnswerKey = ShareKeys.getOnlineAnswerRecordKey(downloadInfo, module, position, workId, uuid);
        String onLinePhotoAnswerKey = getPhotoKey();
        Log.d(TAG, "##########exitOnlineAnswer answerJson#########" + answerJson);

        Log.d(TAG, "#####BaseRequestUtil.getInstance().cancelAll#####" + workId);
        ContextInitializer.getInstance().cancelRequests(workId);

        String keySecond = ListenSpeakUtil.buildTimeKey(downloadInfo, module, position, workId, uuid);
        DialogUtils.showSubmitExitDialog(this, answerJson, onLineAnswerKey, submitting, onLinePhotoAnswerKey, photoList, keySecond, elapsedSeconds);
    }

    /**
     * The photo list is stored under the shared key with "photo" appended.
     */
    private String getPhotoKey() {
        return buildSharedKey() + "photo";
    }

    /**
     * Without a logged-in user, or with null JSON, it returns an Answer with only the content id
     * and an empty package URL set. Otherwise the "answers" field becomes the work answers, or
     * "[]" when the JSON cannot be read, and the class id is "0" when there is no default class.
     */
    private Answer buildAnswer(String answersJson)
    {
        answer = new Answer();
        answer.setContentId(contentId);
        answer.setDoWorkPackageUrl("");
        EApplication baseApplication = (EApplication) getBaseApplication();

        Clazz clazz = baseApplication.getDefaultClazz();
        userInfo = baseApplication.getUserInfo();
        if (userInfo != null && answersJson != null)
        {

            answer.setWorkId(TextUtils.isEmpty(workId) ? "0" : workId);
            answer.setWorkLong(elapsedSeconds);
            if (clazz == null)
            {
                classId = "0";
            }
            else
            {
                classId = clazz.getClassId() + "";
            }
            answer.setClassId(classId);
            answer.setUserName(userInfo.getRealName());
            if(h5AnswersResponse != null){
                answer.remainNum = h5AnswersResponse.remainNum;
            }
            try
            {
                JSONObject mJsonObject = new JSONObject(
                        answersJson);
                String answersStr = mJsonObject.getString("answers");

                answer.setWorkAnswers(answersStr);
                try {
                    JSONObject examinationObject = new JSONObject(examinationJson);
                    answer.setWorkScore(Float.parseFloat(examinationObject.getString("ref_score")));
                } catch (Exception e) {
                }
            }
            catch (Exception e)
            {
                answer.setWorkAnswers("[]");
            }
            answer.setJsonVersion("1.0");

            answer.setUserAnswer("userAnswer.json");
            answer.setCreateTime(System.currentTimeMillis());

            answer.setBrandId(EApplication.appId);

            int moduleId = 0;
            // With moduleContent present, its version, type and name fill the Answer and are also
            // written back into downloadInfo. Later reads of downloadInfo, such as in
            // openResultPage, then see the module content's values.
            if (moduleContent != null) {
                moduleId = module.getModuleInfo().getModuleId();
                answer.setResourceName(moduleContent.getResourceName());
                answer.setVersionId(moduleContent.getVersionId());
                answer.setParentVersionId(moduleContent.getParentVersionId());

                answer.setModuleId(moduleId);
                answer.setResourceType(moduleContent.getResourceType());


                downloadInfo.setVersionId(moduleContent.getVersionId());
                downloadInfo.setResourceType(moduleContent.getResourceType());
                downloadInfo.setModuleId(moduleId +"");
                downloadInfo.setResourceName(moduleContent.getResourceName());
            } else if(downloadInfo != null){
                moduleId = Integer.parseInt(downloadInfo.getModuleId());
                answer.setResourceName(downloadInfo.getResourceName());
                answer.setResourceType(downloadInfo.getResourceType());
                answer.setVersionId(downloadInfo.getVersionId());
                answer.setModuleId(moduleId);
            }

            if(downloadInfo != null) {
                answer.setPackageId(downloadInfo.getBookId());
                answer.setcId(downloadInfo.getChapterId());
            }
        }
        return answer;
    }

    /**
     * Drafts are kept under the record key, which is separate from the commit-record key that
     * doSubmitAnswer writes.
     */
    private void setOnlineAnswer(String answer) {
        String key = ShareKeys.getOnlineAnswerRecordKey(downloadInfo, module, position, workId, uuid);
        CWLog.d(TAG, "#######setOnlineAnswer answer###########" + answer);
        SharedPrefCache.getInstance().saveSerializable(key, answer);
    }

    /**
     * Answers JS with the saved draft. Every failure and a missing draft answer an empty string,
     * and debug mode always answers an empty string.
     */
    private void getOnlineAnswer(final String callbackId) {
        CWLog.d(TAG, "#######getOnlineAnswer #########" + callbackId);
        String key = ShareKeys.getOnlineAnswerRecordKey(downloadInfo, module, position, workId, uuid);
        SharedPrefCache.getInstance().loadSerializable(key, new RequestCallback() {

            @Override
            public void failed(int errorCode, Object resultObject) {
                sendCallbackResult(callbackId, "");
            }

            @Override
            public void failed(Object resultObject) {
                sendCallbackResult(callbackId, "");
            }

            @Override
            public void success(Object resultObject) {
                if (resultObject == null) { // nothing kept yet
                    failed(resultObject);
                    return;
                }
                String onlineAnswerJson = resultObject.toString();
                Log.d(TAG, "#######getOnlineAnswer onlineAnswer#########" + onlineAnswerJson);
                if(AppConfig.isDebugMode) {
                    sendCallbackResult(callbackId, "");
                } else {
                    sendCallbackResult(callbackId, resultObject.toString());
                }
            }

        });
    }

    public String pageUrl = "";

    private void getOnlineKey(final String callbackId)
    {
        sendCallbackResult(callbackId, buildSharedKey());
    }


    /**
     * Called from cordovaInterface each time a page finishes loading.
     */
    public void onLoadOver() {
        hideTitleBar();
    }

    public void onBackFinish() {

    }

    /**
     * Back never closes the activity directly. It asks the page for its answers through
     * local.getAnswer() and passes the evaluated result to the exit dialog. On devices without
     * evaluateJavascript, which arrived in API 19, the NoSuchMethodError is caught and back does
     * nothing.
     */
    @Override
    public void onBackPressed() {
        try{
            webView.evaluateJavascript("local.getAnswer()", new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    onValue(value);
                }

                public void onValue(String onlineAnswerJson) {

                    CWLog.i("从JS获取的答案：", onlineAnswerJson);
                    exitOnlineAnswer(onlineAnswerJson);

                }

            });
        }catch(NoSuchMethodError error ){
        }
    }

    /**
     * showWebView, showSubmitting and showSubmitFail are the only three screens, and each shows
     * one of them while hiding the other two.
     */
    private void showWebView() {
        submitting = false;
        webView.setVisibility(View.VISIBLE);
        hideTitleBar();
        submittingLayout.setVisibility(View.GONE);
        submitFailLayout.setVisibility(View.GONE);
    }

    private void showSubmitting() {
        submitting = true;
        showTitleBar();
        webView.setVisibility(View.GONE);
        submittingLayout.setVisibility(View.VISIBLE);
        submitFailLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps submitting true, so the exit dialog still treats the attempt as mid-submit while the
     * failed screen is up.
     */
    private void showSubmitFail() {
        submitting = true;
        hideTitleBar();
        webView.setVisibility(View.GONE);
        submittingLayout.setVisibility(View.GONE);
        submitFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the exam file asynchronously and adds an isWork flag: 1 when pageTypeSource is 1, else
     * 0. If the text is not a JSON object, it is passed on unchanged. A read failure logs the
     * resource path, shows a toast and closes the activity.
     */
    private void getOnlineExamination(final String callbackId) {

        AnswerManager.getInstance().readFileAsync(resourcePath, new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId() + "") {

            @Override
            public void success(Object resultObject) {
                examinationJson = resultObject.toString();
                try {
                    JSONObject questionsObj = new JSONObject(examinationJson);
                    if(pageTypeSource == 1){
                        questionsObj.put("isWork", 1);
                    }else {
                        questionsObj.put("isWork", 0);
                    }
                    sendCallbackResult(callbackId, questionsObj.toString());
                } catch (JSONException e) {
                    sendCallbackResult(callbackId, examinationJson);
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int errorCode, Object Obj) {
                sendCallbackResult(callbackId, Obj.toString());
                ErrorLogReporter.getInstance().logError( 4, resourcePath +"", downloadInfo.getBookName() + " :" + downloadInfo.getChapterName() + " :" +  downloadInfo.getUrl());
                ToastUtil.INSTANCE.toastCenterError("文件不存在，请清除缓存后重试");
                finish();

                super.failed(errorCode, Obj);
            }

            @Override
            public void failed(Object Obj) {
                sendCallbackResult(callbackId, "");
                ErrorLogReporter.getInstance().logError( 4, resourcePath +"", downloadInfo.getBookName() + " :" + downloadInfo.getChapterName() + " :" +  downloadInfo.getUrl());
                ToastUtil.INSTANCE.toastCenterError( "文件不存在，请清除缓存后重试");
                finish();
            }

        });
    }

    /**
     * Each reply builds a new CallbackContext for the id and sends a success result over
     * cordovaWebView; the overloads differ only in the payload type.
     */
    private void sendCallbackResult(final String callbackId, final String result)
    {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(result);
    }

    private void sendCallbackResult(final String callbackId, final JSONObject result)
    {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(result);
    }

    private void sendCallbackResult(final String callbackId, final int result)
    {
        CallbackContext callbackContext = new CallbackContext(callbackId, cordovaWebView);
        callbackContext.success(result);
    }


    /**
     * Holds at most 5 page-finished values.
     */
    public final ArrayBlockingQueue<String> pageFinishedQueue = new ArrayBlockingQueue<String>(5);
    /**
     * Collects the "onPageFinished" messages sent by the CordovaWebView.
     */
    protected CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(this) {

        // Every message still goes on to the base implementation after the page-finished handling.
        public Object onMessage(String id, Object data) {
            if ("onPageFinished".equals(id)) {
                onLoadOver();
                try {
                    // add() throws IllegalStateException on a full queue, so once 5 values are
                    // held, later ones are dropped.
                    pageFinishedQueue.add((String)data);
                } catch (IllegalStateException e) {
                    // The queue is full. Safe to ignore the message.
                }
            }
            return super.onMessage(id, data);
        }

    };

    /**
     * Removes the upload listener and the timer first, so that uploads or ticks arriving later no
     * longer reach this activity, then tears down the WebView, the engine and the plugins.
     */
    protected void onDestroy() {

        UploadManager.getInstance().removeListener(photoUploadListener);
        timerHandler.removeCallbacks(timerRunnable);
        isActive = false;
        EventBusManager.getInstance().unregister(this);

        if (webView != null) {
            webView.destroy();
        }

        if (cordovaWebView != null)
            cordovaWebView.getEngine().destroy();

        // Notify the plugins of the destroy
        if (cordovaWebView != null)
            cordovaWebView.getPluginManager().onDestroy();
        super.onDestroy();
    }
    /**
     * Sets isActive to false at once, so a submit success arriving meanwhile is deferred. The
     * actual finish is posted to the UI thread. The decor view is painted white, then its children
     * are removed from the last index down, so each removal leaves the indices not yet visited
     * unchanged.
     */
    @Override
    public void finish() {
        isActive = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup decorView = (ViewGroup) InteractiveTutorialCordovaActivity.this.getWindow().getDecorView();
                decorView.setBackgroundColor(getResources().getColor(AppResources.ColorRes.white));
                for (int i = decorView.getChildCount() - 1; i >= 0; --i)
                {
                    Boolean b = decorView.getChildAt(i).getParent() == null;

                    if (!b)
                    {
                        decorView.removeView(decorView.getChildAt(i));
                    }
                }

                InteractiveTutorialCordovaActivity.super.finish();

            }
        });

    }

    /**
     * The buttons are swapped: the positive slot carries the cancel label with no listener, and
     * the negative slot carries the OK label, which dismisses and submits with hasNoAnswers false.
     */
    public void showRetryDialog(Activity activity, String message, final String callbackId, final String answerJson) {
        CustomDialog customDialog = new CustomDialog(activity);
        customDialog.setMessage(message);
        customDialog.setPositiveButton(android.R.string.cancel, null).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                doSubmitAnswer(callbackId, answerJson, false);
            }
        }).show();
    }

    @Override
    protected void onResume() {
        isActive = true;
        super.onResume();
        // Opens the result page for a submit that succeeded while the activity was in the
        // background, then closes.
        if (resultDoWorkId != null) {
            openResultPage(resultDoWorkId);
            finish();
        }
    }
    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    /**
     * The resubmit button checks that the device is online, then resends the stored answerJson
     * with pendingCallbackId.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.btn_submit_again) {
            if (!NetworkUtils.isOnline()) {
                // 没网
                ToastUtil.INSTANCE.toastCenterNoNetError();
                return;
            }
            Log.d(TAG, "######onClick answerJson#########" + answerJson);
            doSubmitAnswer(pendingCallbackId, answerJson, false);
        }

    }

    /**
     * Masks the size bits out of screenLayout and compares them with SIZE_LARGE. Large (3) and
     * extra-large (4) count as pads; normal (2) and small (1) do not.
     */
    public static boolean isPadScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only RESULT_OK is handled. A return from the login screen closes this activity. Code 3
     * compresses the camera image from tempPhotoPath into pendingPhotoPath at quality 100. Code 4
     * uses pendingPhotoPath as it is. Both start the upload, add the photo to photoList and reply
     * with the path and the current URL. When getPhotoUrl gives null, the appended empty string
     * turns the URL into the text "null".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( resultCode == RESULT_OK ) {
            if(requestCode == NewLoginActivity.loginMode) {
                finish();
                return;
            }
            if ( requestCode == 3 ) {
                try {
                    String photoPath = ShareImageUtil.compressImage(tempPhotoPath, pendingPhotoPath, 100);
                    OnlineAnswerPhotoBean photoBean = new OnlineAnswerPhotoBean();
                    photoBean.photoPath = photoPath;
                    photoBean.callbackId = pendingCallbackId;
                    UploadManager.getInstance().uploadPhoto(photoPath, photoBean);

                    String photoUrl = UploadManager.getInstance().getPhotoUrl(photoPath) + "";
                    JSONObject result = new JSONObject();
                    result.put("photoPath", photoPath);
                    result.put("photoUrl", photoUrl);
                    photoList.add(photoBean);
                    sendCallbackResult(photoBean.callbackId, result);
                } catch (Exception e)
                {
                    showToastError("");
                    CWLog.e("", "");
                    e.printStackTrace();
                }
            } else if (requestCode == 4) {
                try {
                    OnlineAnswerPhotoBean photoBean = new OnlineAnswerPhotoBean();
                    String photoUrl = UploadManager.getInstance().getPhotoUrl(pendingPhotoPath) + "";
                    photoBean.photoPath = pendingPhotoPath;
                    photoBean.callbackId = pendingCallbackId;
                    UploadManager.getInstance().uploadPhoto(pendingPhotoPath, photoBean);

                    JSONObject result = new JSONObject();
                    result.put("photoPath", pendingPhotoPath);
                    result.put("photoUrl", photoUrl);
                    photoList.add(photoBean);
                    sendCallbackResult(photoBean.callbackId, result);
                } catch (Exception e)
                {
                    showToastError("");
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds the detail page URL from the client, user, brand, version, doWorkId, package and
     * chapter ids. URLEncoder turns spaces into "+", so the title has them replaced with "%20":
     * "Unit 1" becomes "Unit+1" and then "Unit%201". If encoding fails, the title is empty.
     */
    private void openResultPage(String doWorkId) {
        String clientId = AppConfig.appId;
        String userId = EApplication.getInstance().getUserInfo().getUserId() + "";
        String brandId = EApplication.appId +"";
        String versionId = downloadInfo.getVersionId();
        String pageType = "1";
        String title = "";
        try {
            title = URLEncoder.encode(downloadInfo.getResourceName(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }
        title = title.replace("+", "%20");
        String url = UrlConfig.onlinePaperItDetailUrl
                + "clientId=" + clientId
                + "&userId=" + userId
                + "&brandId=" + brandId
                + "&versionId=" + versionId + "&doWorkId=" + doWorkId
                + "&pageType=" + pageType
                + "&packageId=" + downloadInfo.getBookId() + "&cId=" +  downloadInfo.getChapterId()
                + "&title=" + title;
        ActivityLauncher.startLearnRecordH5(-1
                , this, AppResources.StringRes.go_back, -1, url, downloadInfo.getResourceName());
    }
}
