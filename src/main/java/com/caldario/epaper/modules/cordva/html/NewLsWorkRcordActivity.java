package com.caldario.epaper.modules.cordva.html;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.cordva.BaseHtmlActicity;
import com.caldario.epaper.modules.cordva.SubmitEvent;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;

/**
 * The record of a done listen-speak work, shown in the listen-speak result page (lsReform.html):
 * the page asks for the questions (GetJsonData) and for the work's answers (getDoWorkInfo). The
 * teacher's comment, when there is one, opens from the title bar's right button.
 */
public class NewLsWorkRcordActivity extends BaseHtmlActicity {
    private DownLoadInfo downloadInfo;
    private Module module;
    private int position;
    private String workId;
    private String teacherComment;

    @Override
    protected void preCreate() {
        super.preCreate();
        Intent intent = getIntent();
        module = (Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
        downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        teacherComment = intent.getStringExtra("INTENT_FLAG_TEACHER_COMMENT");
        workId = intent.getStringExtra("INTENT_FLAG_ID");
        position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
    }

    @Override
    protected void loadData() {
        EventBusManager.getDefault().register(this);
        setTitleText(getIntent().getStringExtra("INTENT_STRING_TITLE"));
        if (!TextUtils.isEmpty(teacherComment)) {
            setRightBtnBG(AppResources.DrawableRes.icon_teacher_comment);
            setRightBtnEnable(true);
            setRightBtnListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View v) {
                    DialogUtils.showTopToast(NewLsWorkRcordActivity.this, teacherComment);
                }
            });
        }
        setStartURL(AppConfig.listenResultUrl);
        cordovaWebView.loadUrl(startURL.toString());
    }

    /**
     * Calls of the page.
     */
    public void onEventMainThread(SubmitEvent event) {
        if ("GetJsonData".equals(event.getId())) {
            sendQuestions(event.getCallbackId());
        } else if ("getDoWorkInfo".equals(event.getId())) {
            sendAnswers(event.getCallbackId());
        }
    }

    /**
     * The resource JSON of the work: from the chapter's module folder for a module download, else
     * from the module's resource at position.
     */
    private void sendQuestions(final String callbackId) {
        String path = null;
        if (downloadInfo != null && downloadInfo.getType() == 1) {
            path = EpaperPathUtils.getResourceJsonPathForModule(downloadInfo.getBookId(), downloadInfo.getChapterId(),
                    downloadInfo.getModuleId(), downloadInfo.getVersionId());
        } else if (module != null && module.getResourceList() != null
                && position >= 0 && position < module.getResourceList().size()) {
            ModuleContent content = module.getResourceList().get(position);
            path = EpaperPathUtils.getStoragePath(content.getResourceFile());
        }
        if (path == null) {
            showToastError(AppResources.StringRes.resource_file_not_exist);
            return;
        }
        AnswerManager.getInstance().readFileAsync(path, new ServerErrorHandler(this,
                "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object data) {
                if (!isFinishing()) {
                    sendCallBack(callbackId, data.toString());
                }
            }

            @Override
            public void failed(Object data) {
                showToastError(AppResources.StringRes.resource_file_not_exist);
            }
        });
    }

    /**
     * The answers of the work as kept from an earlier look, else as the server gives them (and
     * keeps them for the next time).
     */
    private void sendAnswers(final String callbackId) {
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_LISTEN_SPEAK_WORK_CORRECT_ANSWER" + workId,
                new RequestCallback() {
                    @Override
                    public void success(Object data) {
                        String answers = String.valueOf(data);
                        if (data != null && !TextUtils.isEmpty(answers) && !"null".equals(answers)) {
                            sendCallBack(callbackId, answers);
                        } else {
                            failed(null);
                        }
                    }

                    @Override
                    public void failed(int code, Object data) {
                        failed(data);
                    }

                    @Override
                    public void failed(Object data) {
                        fetchAnswers(callbackId);
                    }
                });
    }

    private void fetchAnswers(final String callbackId) {
        MeDao.getInstance().getListenWorkCorrect(workId, new ServerErrorHandler(this,
                "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object data) {
                if (!isFinishing() && data != null) {
                    sendCallBack(callbackId, String.valueOf(data));
                }
            }

            @Override
            public void failed(Object data) {
                showToastError(AppResources.StringRes.get_errorresing_info);
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBusManager.getDefault().unregister(this);
        super.onDestroy();
    }
}
