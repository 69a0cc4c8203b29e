/*
 * Hosts a learning-record web page inside the shared HTML container and reacts to the events that
 * page posts over the event bus. init builds the start URL, either from intent extras or from the
 * verify info, and loadData either loads that URL or shows the offline layout; the retry button
 * runs loadData again. Main-thread event handlers set the title, return a WeChat app id through
 * the event's callback id, arm a share button, or reopen a past listen-and-speak record. Reopening
 * first reads the saved answer JSON for that work package, and if the read fails it downloads the
 * package and reopens it after a successful download. Events arrive only between onStart and
 * onStop, while the activity is registered on the bus.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ModuleInfo;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.modules.evaluate.bean.ShareBean;
import com.caldario.epaper.modules.me.bean.OldReadRecordBean;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.me.navigation.WorkDownloader;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.ShareDialog;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * title and url are read from intent extras in init, and visitCount only grows, by one per
 * GetShareInfo event.
 */
public class LearnRecordH5Activity extends BaseHtmlActicity {
    private String title;
    private String url;
    private int type;
    private int visitCount = 0;
    Button retryButton;
    LinearLayout errorLayout;
    ImageView noNetImage;
    LinearLayout bookInfoLayout;

    @Override
    protected int setView() {
        return super.setView();
    }

    @Override
    protected void findViews() {
        super.findViews();
        // These views must be found before showErrorView or showContentView runs, since both use
        // them without null checks.
        retryButton = (Button) findViewById(AppResources.IdRes.btn_try_again);
        errorLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_learn_record_error);
        noNetImage = (ImageView) findViewById(AppResources.IdRes.iv_learn_record_no_net);
        bookInfoLayout=(LinearLayout)findViewById(AppResources.IdRes.ll_book_info);
    }

    /**
     * 无网络时的错误布局
     */
    public void showErrorView(){
        // The error layout and the book info layout are toggled as a pair, so only one of them is
        // visible at a time.
        errorLayout.setVisibility(View.VISIBLE);
        bookInfoLayout.setVisibility(View.GONE);
        noNetImage.setImageResource(AppResources.DrawableRes.iv_learn_record_no_net);
    }

    /**
     * 正常布局
     */
    public void showContentView(){
        errorLayout.setVisibility(View.GONE);
        bookInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 处理H5页面发来的事件
     * @param event
     */
    public void onEventMainThread(SubmitEvent event) {
        // Ids are compared with equals on getId(), so every posted event must carry a non-null id.
        Log.d("LearnRecordH5Activity", "onEventMainThread+" + event.getId() + "--Json:" + event.getJson());
        // JumpToOldListen_Speak events are dropped here, before any other id is checked.
        if (event.getId().equals("JumpToOldListen_Speak")) {
            return;
        }
        // Returning after the old-read handler keeps the remaining id checks from running for this
        // event.
        if(event.getId().equals("JumpToOldRead")){
            handleOldReadRecord(event);
            return;
        }

        /** 获取评论数据列表 */
        if(event.getId().equals("GetComments")){

        }

        //获取分享信息
        if(event.getId().equals("GetShareInfo")){

            Log.d("LearnRecordH5Activity", "获取到的json" + event.getJson());
            // Each GetShareInfo event installs a new share listener bound to that event, so the
            // most recent share info is the one a click uses.
            visitCount ++;

            Log.d("LearnRecordH5Activity", "######visitCount#########" + visitCount);
            setupShareButton(event);
        }

        /** 设置标题 */
        if(event.getId().equals("SetTitle")){
            // The payload is expected to look like {"title":"..."}. Without a title key nothing
            // changes, and malformed JSON is caught and printed.
            String json = event.getJson();
            try {
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has("title")) {
                  String title =  jsonObj.getString("title");
                    setTitleText(title);
                    // Only an exact match with this fixed title hides the right image button.
                    if (title.equals("学习记录")) {
                        hideRightImgBtn();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        //微信APPID
        if (event.getId().equals("GetWeiXinAppId")) {
            // The reply is {"appId": value} sent under the event's callback id so the page can
            // match it. If put fails, the exception is printed and the object is still sent.
            JSONObject obj = new JSONObject();
            try {
                obj.put("appId", AppConfig.wechatAppId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCallBack(event.getCallbackId(),obj.toString());
        }

    }

    /**
     * The listener keeps a reference to the event, so the share JSON is parsed when the button is
     * clicked, not when the event arrives. In debug mode the click opens a login prompt instead of
     * the share dialog.
     */
    private void setupShareButton(final SubmitEvent event) {
        showRightBtn();
        setImgRightBtn(AppResources.DrawableRes.ic_share);
        setImgRightBtnListener(new RepeatClickListener() {
            @Override
            public void avertRepeatOnClick(View v) {

                if (AppConfig.isDebugMode) {
                    new LoginPromptHelper(LearnRecordH5Activity.this).showDialog();
                } else {
                    Gson gson = new Gson();
                    Log.d("LearnRecordH5Activity", "获取到的json" + event.getJson());
                    ShareBean shareBean = gson.fromJson(event.getJson(), ShareBean.class);
                    ShareDialog shareDialog = new ShareDialog(LearnRecordH5Activity.this, shareBean);
                    // The share dialog receives the work id from the parsed bean along with the
                    // record type constant.
                    shareDialog.setPointParams(shareBean.getDoWorkId(), RecordTypes.TYPE_RECORD);
                    shareDialog.show();
                }
            }

        });
    }

    /**
     * 跳转到原文听说的装有数据
     * @param event
     */
    private void handleOldReadRecord(SubmitEvent event) {
        // The event JSON is parsed into the bean, and its params are copied into a fresh Answer.
        // No local path is set, so openAnswerModule depends on doWorkPackageUrl being present.
        OldReadRecordBean oldReadRecordBean = new Gson()
                .fromJson(event.getJson(), OldReadRecordBean.class);
        OldReadRecordBean.Params oldReadRecordParams = oldReadRecordBean.params;

        Answer answer = new Answer();
        answer.setComment(oldReadRecordParams.comment);
        answer.setResourceName(oldReadRecordParams.resourceName);
        answer.setResourceType(oldReadRecordParams.resourceType);
        answer.setVersionId(oldReadRecordParams.versionId);
        answer.setParentVersionId(oldReadRecordParams.parentVersionId);
        answer.setModuleId(oldReadRecordParams.moduleId);
        answer.setcId(oldReadRecordParams.cId);
        answer.setDoWorkPackageUrl(oldReadRecordParams.doWorkPackageUrl);

        openAnswerModule(answer);
    }

    /**
     * 打开原文听说的那个界面
     * @param answer
     */
    private void openAnswerModule(final Answer answer) {
        // The package URL is preferred and the local path is the fallback. When both are empty the
        // method returns without any feedback.
        String zipUrl = answer.getDoWorkPackageUrl();
        if (TextUtils.isEmpty(zipUrl)) {
            zipUrl = answer.getDoWorkLocalPath();
        }
        if (TextUtils.isEmpty(zipUrl)) {
            return;
        }
        //json文件目录名
        final String folderName = zipUrl.substring(zipUrl.lastIndexOf("/")+1,zipUrl.lastIndexOf("."));

        //获取json文件路径
        Type userAnswersType = new TypeToken<List<WorkAnswers<RepeatAnswerInfo>>>() {
        }.getType();
        // The answer JSON path and the audio directory below are both keyed by the same folder
        // name.
        String json2Read = EpaperPathUtils.getUserAnswerJsonPath(folderName);

        final ArrayList<String> localAudioPaths = new ArrayList<String>();
        final String localAudioUrlPrefix = "file://" + EpaperPathUtils.getAnswerDir(folderName) + File.separator;
        AnswerManager
                .getInstance()
                .readFileAsJson(
                        json2Read,
                        userAnswersType, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {

                            @Override
                            public void success(Object t) {
                                // The result arrives as the list type given by userAnswersType.
                                // The audio paths from every work answer are collected in order
                                // into one flat list.
                                List<WorkAnswers<RepeatAnswerInfo>> yourAnswers = (List<WorkAnswers<RepeatAnswerInfo>>) t;
                                for (int i = 0; i < yourAnswers.size(); i++) {
                                    WorkAnswers<RepeatAnswerInfo> wanswers = yourAnswers.get(i);
                                    List<RepeatAnswerInfo> listRepeatAnswer = wanswers.getAnswers();
                                    for (int j = 0; j < listRepeatAnswer.size(); j++) {
                                        RepeatAnswerInfo repeatAnswerInfo = listRepeatAnswer.get(j);
                                        localAudioPaths.add(localAudioUrlPrefix + repeatAnswerInfo.getAudioUrl());
                                    }
                                }

                                // A module holding a single content item is rebuilt from the
                                // answer's ids and resource fields, then passed with the audio
                                // paths to the hearing screen.
                                Module module = new Module();
                                ModuleInfo moduleInfo = new ModuleInfo();
                                moduleInfo.setModuleId(answer.getModuleId());
                                moduleInfo.setcId(answer.getcId());
                                module.setModuleInfo(moduleInfo);

                                ModuleContent theHearingContent = new ModuleContent();
                                theHearingContent.setResourceName(answer.getResourceName());
                                theHearingContent.setResourceType(answer.getResourceType());
                                theHearingContent.setVersionId(answer.getVersionId());
                                theHearingContent.setParentVersionId(answer.getParentVersionId());

                                ArrayList<ModuleContent> contents = new ArrayList<ModuleContent>();
                                contents.add(theHearingContent);
                                module.setResourceList(contents);

                                ActivityNavigator.startTheHearingWithAnswer(answer,AppResources.StringRes.go_back,LearnRecordH5Activity.this,module, localAudioPaths);
                            }

                            @Override
                            public void failed(int errCode, Object object) {
                                // Both failure overloads run the base handler first and then
                                // download the package. The download's success path calls
                                // openAnswerModule again.
                                super.failed(errCode, object);
                                downloadWorkPackage(answer);
                            }

                            @Override
                            public void failed(Object object) {
                                super.failed(object);
                                downloadWorkPackage(answer);
                            }

                        });
    }
    @Override
    protected void init() {
        super.init();
        setValideSource(false);
        Intent intent = getIntent();
        title = intent.getStringExtra("INTENT_FLAG_TITLE");
        url = intent.getStringExtra("INTENT_FLAG_URL");
        // type falls back to -1 when the extra is missing.
        type = intent.getIntExtra("INTENT_FLAG_TYPE", -1);

        String clientId = "";
        String userId = "";
        String brandId="";

        // Without verify info a toast is shown and finish is called, but the title and go-back
        // listener below are still set.
        BaseRequest.VerifyInfo info = ApiRequest.getVerifyInfo();
        if (info != null) {
            String accessToken = info.getAccessToken();
            clientId = info.getClientId();
            userId = "" + EApplication.getInstance().getUserInfo().getUserId();
            brandId = "" + EApplication.appId;
           // The query is appended directly to learningRecordUrl, so that prefix must already end
           // with a separator. For example, token t, client c, user 7 and brand 3 give
           // "...accessToken=t&clientId=c&userId=7&brandId=3". A non-empty url extra overrides
           // this.
           String defaultUrl = UrlConfig.learningRecordUrl + "accessToken=" + accessToken + "&clientId=" + clientId + "&userId=" + userId + "&brandId="+brandId;
            setStartURL(!TextUtils.isEmpty(url) ? url : defaultUrl);
        } else {
            showToastError("无法获取用户信息，请重新登录后重试");
            finish();
        }
        setTitleText(title);
        // Back goes through the overridden finish, which first steps back through the web history.
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                finish();
            }
        });
    }

    @Override
    protected void loadData() {
        // The network check runs on every load, including each retry, so the layout follows the
        // current connectivity.
        if (NetworkUtils.isOnline()) {
            showContentView();
            webView.loadUrl(startURL.toString());
        }else{
            showErrorView();
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        retryButton.setOnClickListener(retryClickListener);

    }

    /**
     * A RuntimeException thrown during a reload is swallowed, so a failed retry leaves the current
     * screen as it is.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == AppResources.IdRes.btn_try_again) {
                try {
                    loadData();
                } catch (RuntimeException e) {
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events posted while the activity is stopped are
        // not delivered to it.
        EventBusManager.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusManager.getInstance().unregister(this);
    }

    @Override
    public void finish() {
        // While the web view has history, finish only navigates back and hides the right button
        // that the previous page may have armed. The activity closes only when there is no history
        // left.
        if (webView.canGoBack()) {
            webView.goBack();
            hideRightBtn();
        } else {
            super.finish();
        }
    }

    /**
     * 下载到原文听说时用的那个资源文件
     * @param answer
     */
    private void downloadWorkPackage(final Answer answer) {
        DownLoadInfo downLoadInfo = buildDownLoadInfo(answer);
        // The progress indicator is hidden in every callback below, whether the download fails or
        // succeeds.
        showCricleProgress(AppResources.StringRes.loading_work);
        WorkDownloader.getInstance().download(downLoadInfo, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {

            @Override
            public void failed(int errCode, Object object) {
                super.failed(errCode, object);
                hideCricleProgress();

            }

            @Override
            public void failed(Object object) {
                // Unlike the overload above, this failure path skips the base handler and only
                // hides the progress indicator.
                hideCricleProgress();
            }

            @Override
            public void success(Object t) {
                hideCricleProgress();
                openAnswerModule(answer);
            }

        });
    }

    /**
     * 原文听说用 下载包的信息
     * @param answer
     * @return
     */
    private DownLoadInfo buildDownLoadInfo(Answer answer) {
        // The save path is derived from the same package URL that is being downloaded, and the
        // status starts at 1.
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId(answer.getPackageId());
        info.setChapterId(answer.getcId());
        info.setUrl(answer.getDoWorkPackageUrl());
        info.setSavePath(ShareImageUtil.getSavePath(answer.getDoWorkPackageUrl()));
        info.setStatus(1);

        return info;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume is forwarded to the share manager.
        ShareManager2.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 10103 and 10104 are passed to the share manager, and every result
        // still reaches the super implementation.
        if ((requestCode == 10103)
                || (requestCode == 10104)) {
            ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
