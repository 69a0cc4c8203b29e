package com.caldario.epaper.modules.cordva.html;

import android.content.Intent;
import android.text.TextUtils;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading of a news text (module 7) in the local paper page. The page asks for the text over
 * GetOnlineExamination and gets the resource JSON marked as not being a work, so nothing is
 * answered or submitted here. Started with SINGLE_TOP: a new start while it is on top shows the
 * new text.
 */
public class TimeNewsActivity extends BaseHtmlActicity {
    private DownLoadInfo downloadInfo;
    private Module module;
    private int position;
    private String resourcePath;
    private String resourceName;

    @Override
    protected void preCreate() {
        super.preCreate();
        readIntent(getIntent());
    }

    private void readIntent(Intent intent) {
        downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        module = (Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
        position = intent.getIntExtra("INTENT_FLAG_POSITION", -1);
        resourcePath = null;
        resourceName = null;
        if (module != null && module.getResourceList() != null
                && position >= 0 && position < module.getResourceList().size()) {
            ModuleContent content = module.getResourceList().get(position);
            resourcePath = EpaperPathUtils.getStoragePath(content.getResourceFile());
            resourceName = content.getResourceName();
        } else if (downloadInfo != null) {
            resourceName = downloadInfo.getResourceName();
            if (downloadInfo.getType() == 1) {
                resourcePath = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(),
                        downloadInfo.getChapterId(), downloadInfo.getModuleId(), downloadInfo.getVersionId());
            } else {
                resourcePath = downloadInfo.mJsonResPath;
            }
        }
    }

    @Override
    protected void loadData() {
        EventBusManager.getDefault().register(this);
        showPage();
    }

    private void showPage() {
        setTitleText(resourceName);
        setStartURL(AppConfig.newsPreviewUrl);
        cordovaWebView.loadUrl(startURL.toString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
        showPage();
    }

    /**
     * Calls of the page.
     */
    public void onEventMainThread(SubmitEvent event) {
        String id = event.getId();
        String callbackId = event.getCallbackId();
        if ("GetOnlineExamination".equals(id)) {
            sendNewsText(callbackId);
        } else if ("GetOnlineAnswer".equals(id)) {
            reply(callbackId, "");
        } else if ("GetOnlineKey".equals(id)) {
            reply(callbackId, downloadInfo == null ? "" : downloadInfo.getVersionId() + "");
        } else if ("ExitOnlineAnswer".equals(id)) {
            finish();
        }
    }

    private void sendNewsText(final String callbackId) {
        if (TextUtils.isEmpty(resourcePath)) {
            showToastError(AppResources.StringRes.resource_file_not_exist);
            return;
        }
        AnswerManager.getInstance().readFileAsync(resourcePath, new ServerErrorHandler(this,
                "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object data) {
                if (isFinishing()) {
                    return;
                }
                String json = data.toString();
                try {
                    JSONObject news = new JSONObject(json);
                    news.put("isWork", 0);
                    json = news.toString();
                } catch (JSONException e) {
                    // Not an object: the text goes to the page as it is.
                }
                sendCallBack(callbackId, json);
            }

            @Override
            public void failed(Object data) {
                showToastError(AppResources.StringRes.resource_file_not_exist);
            }
        });
    }

    private void reply(String callbackId, String result) {
        if (!TextUtils.isEmpty(callbackId) && cordovaWebView != null) {
            new CallbackContext(callbackId, cordovaWebView).success(result);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusManager.getDefault().unregister(this);
        super.onDestroy();
    }
}
