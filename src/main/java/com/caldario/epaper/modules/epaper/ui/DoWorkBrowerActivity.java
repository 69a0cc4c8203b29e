/*
 * Shows a web page that either previews a module's resource or shows listen-and-speak results with
 * answers, chosen by browseType. Preview mode reads the local resource file at the given position
 * and passes it to the page's JavaScript callback. Result mode first looks for the correct answer
 * in the preference cache, then on the server. It then reads the chapter's main JSON, the
 * catalogue it names, the resource matching the current module, and the user's answer file. Each
 * step starts the next from its success handler, and the last one calls the page callback with all
 * the collected values.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.callback.BaseCallBack;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.ui.BrowserActivity;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public class DoWorkBrowerActivity extends BrowserActivity implements BrowserActivity.WebPageListener {

    /**
     * 学练页面 ---答案预览，看答案（听说）
     */

    private int browseType;
    /**
     * Used in preview to find the resource at position, and in result mode to match modules by id
     * and resource list.
     */
    private Module module;
    /**
     * Supplies the book and chapter ids that locate the main JSON file in result mode.
     */
    private DownLoadInfo downloadInfo;
    private int position;
    /**
     * Locates the user's answer file and the answer directory handed to the page.
     */
    private String uuid;
    private String teacherComment; // 老师评语
    private String workId;
    /**
     * Passed as the fourth callback argument; null or empty becomes "".
     */
    private String checkedResource;
    /**
     * Filled from the cache or the server; when it stays empty, the user's answer file content is
     * sent in its place.
     */
    private String correctAnswer;//标准答案

    @Override
    public void preCreate() {
        Intent intent = getIntent();
        if (intent != null) {
            setWebPageListener(this);

            // browseType defaults to 1 (preview); any other value takes the result path throughout
            // the class.
            browseType = intent.getIntExtra("INTENT_STRING_TYPE", 1);
            module = (Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
            downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
            position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);
            uuid = intent.getStringExtra("INTENT_FLAG_UUID");
            workId = intent.getStringExtra("INTENT_FLAG_ID");
            checkedResource = intent.getStringExtra("INTENT_FLAG_CHECKED_RESOURCE");
            // The page URL is written into the intent before super.preCreate() runs, so it is
            // already there when the base class reads its extras.
            intent.putExtra("INTENT_STRING_URL", browseType == 1 ? AppConfig.newsPreviewUrl : AppConfig.listenResultUrl);
            super.preCreate();
        }
    }

    @Override
    public void init() {
        super.init();
        // A comment inside the Answer extra wins over the plain string extra; the comment button
        // is set up only when one of them is non-empty.
        Answer answer = (Answer) getIntent().getSerializableExtra("INTENT_FLAG_ANSWER");
        if (answer != null && answer.getComment() != null && answer.getComment().length() > 0) {
            teacherComment = answer.getComment();
        } else {
            teacherComment = getIntent().getStringExtra("INTENT_FLAG_TEACHER_COMMENT");
        }

        if (teacherComment != null && teacherComment.length() > 0) {

            setRightBtnBG(AppResources.DrawableRes.icon_teacher_comment);
            setRightBtnEnable(true);
            setRightBtnListener(new RepeatClickListener() {
                @Override
                public void avertRepeatOnClick(View v) {
                    DialogUtils.showTopToast((Context) DoWorkBrowerActivity.this, teacherComment);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoadData() {
        if (browseType == 1) {//预览模式
            // Preview reads the resource file under the storage root for the module entry at
            // position.
            loadResource(EpaperPathUtils.getRootPath() + File.separator + module.getResourceList().get(position).getResourceFile());
        } else {//结果模式
            showMiddleProgressBar(getTitleText());

            // Cached answers are keyed per work id.
            SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_LISTEN_SPEAK_WORK_CORRECT_ANSWER" + workId, new BaseCallBack() {
                @Override
                public void success(Object obj) {
                    String answer = String.valueOf(obj);
                    // An empty or two-character value counts as missing and goes to failed(-5,
                    // null), which asks the server.
                    if (!TextUtils.isEmpty(answer) && answer.length() != 2) {
                        correctAnswer = answer;
                        loadCatalogue();
                    } else {
                        failed(-5, null);
                    }
                }

                @Override
                public void failed(Object obj) {
                    failed(-5, null);
                }

                @Override
                public void failed(int error, Object obj) {
                    // loadCatalogue runs whether the server call succeeds or fails, because the
                    // inner failed(Object) goes through failed(int, Object); the page still opens
                    // without a correct answer.
                    MeDao.getInstance().getListenWorkCorrect(workId, new ServerErrorHandler(DoWorkBrowerActivity.this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
                        @Override
                        public void success(Object obj) {
                            String answer = String.valueOf(obj);
                            if (!TextUtils.isEmpty(answer) && answer.length() != 2) {
                                correctAnswer = answer;
                            }
                            loadCatalogue();
                        }

                        @Override
                        public void failed(Object obj) {
                            failed(-5, null);
                        }

                        @Override
                        public void failed(int error, Object obj) {
                            super.failed(error, obj);
                            loadCatalogue();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPageFinished() {

    }

    /**
     * 读取课本目录文件，再按目录查找当前模块的资源
     */
    private void loadCatalogue() {
        // The main JSON for the downloaded book and chapter names the catalogue file read next.
        String path = EpaperPathUtils.getMainJsonPath(downloadInfo.getBookId(), downloadInfo.getChapterId());
        AnswerManager.getInstance().readFileAsJson(path, Main.class, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object obj) {
                if (isFinishing()) return;
                Main data = (Main) obj;

                loadModules(data.getCatalogueFile());
            }

            @Override
            public void failed(Object obj) {
                hideMiddleProgressBar();
                showToastError((Integer) obj);
            }

            @Override
            public void failed(int error, Object obj) {
                super.failed(error, obj);
            }
        });
    }

    private void loadModules(String path) {
        String catalogPath = EpaperPathUtils.getRootPath() + File.separator + path;
        // A TypeToken keeps the generic List<Module> type so the JSON reader can build module
        // objects.
        Type moduleType = new TypeToken<List<Module>>() {
        }.getType();

        AnswerManager.getInstance().readFileAsJson(catalogPath, moduleType, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object data) {
                if (isFinishing()) return;
                List<Module> datas = (List<Module>) data;

                // With no match, only the progress bar is hidden and the page gets no data.
                ModuleContent mc = findMatchingContent(datas);
                if (mc != null) {
                    String file = mc.getResourceFile();
                    // Replaces the text between the last "/" and the last "_" with a fixed string;
                    // for "a/b/xyz_1.json" the segment "xyz" is replaced. String.replace changes
                    // every place that segment occurs in the path.
                    String replacedFile = file.replace(file.substring(file.lastIndexOf("/") + 1, file.lastIndexOf("_")), "e9430760-9f2e-4256-af76-3bd8980a9de4");
                    loadResource(EpaperPathUtils.getStoragePath(replacedFile));
                } else {
                    hideMiddleProgressBar();
                }
            }

            @Override
            public void failed(int error, Object obj) {
                super.failed(error, obj);
            }

            @Override
            public void failed(Object obj) {
                hideMiddleProgressBar();
                showToastError((Integer) obj);
            }
        });
    }

    /**
     * 比较与当前模块是一个资源文件的模块
     */
    private ModuleContent findMatchingContent(List<Module> list) {
        for (Module newModule : list) {
            // Only modules with the same module id are checked; the first content whose equals()
            // matches an entry of the current module's resource list is returned.
            if (newModule.getModuleInfo().getModuleId() == module.getModuleInfo().getModuleId()) {
                List<ModuleContent> newResourceList = newModule.getResourceList();
                List<ModuleContent> oldResourceList = module.getResourceList();
                for (ModuleContent tmp : newResourceList) {
                    if (oldResourceList.indexOf(tmp) >= 0) {
                        return tmp;
                    }
                }
            }
        }

        return null;
    }

    private void loadResource(String path) {
        AnswerManager.getInstance().readFileAsync(path, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object obj) {
                if (isFinishing()) return;
                if (getWebView() == null) return;

                String str = obj.toString();
                // Quotes are escaped because the content is pasted straight into a JavaScript URL.
                String dataStr = EpaperPathUtils.escapeQuotes(str);
                if (browseType == 1) {
                    getWebView().loadUrl("javascript:callback(" + dataStr + ")");//预览
                } else {
                    sendAnswerToPage(dataStr);//查看答案
                }

            }

            @Override
            public void failed(Object obj) {
                showToastError((Integer) obj);
            }

            @Override
            public void failed(int error, Object obj) {
                super.failed(error, obj);
            }
        });
    }

    private void sendAnswerToPage(final String dataStr) {
        String userAnswerContent = EpaperPathUtils.getUserAnswerJsonPath(uuid);
        AnswerManager.getInstance().readFileAsync(userAnswerContent, new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
            @Override
            public void success(Object obj) {
                if (isFinishing()) return;

                checkedResource = TextUtils.isEmpty(checkedResource) ? "" : checkedResource;
                // Uses the correct answer if one was found, otherwise the escaped user answer, or
                // the literal '' when the file read returned null.
                String tmp = TextUtils.isEmpty(correctAnswer) ? (obj == null ? "''" : EpaperPathUtils.escapeQuotes(obj.toString())) : correctAnswer;
                // Calls the page as callback(resource, answer, 'answerDir/', 'checkedResource');
                // the answer directory ends with a separator.
                getWebView().loadUrl("javascript:callback(" + dataStr + "," + tmp + ",'" + (EpaperPathUtils.getAnswerDirEnsured(uuid) + File.separator) + "','" + checkedResource + "')");

                // A null read still loads the page with '' and then tells the user the file is
                // missing.
                if (obj == null)
                    showToastError(AppResources.StringRes.resource_file_not_exist);
                hideMiddleProgressBar();
            }

            @Override
            public void failed(Object obj) {
                if (isFinishing()) return;
                // On failure, the resource data is sent with an empty answer before the activity
                // closes.
                getWebView().loadUrl("javascript:callback('" + dataStr + "','')");
                showToastError((Integer) obj);
                finish();
            }

            @Override
            public void failed(int error, Object obj) {
                super.failed(error, obj);
            }
        });
    }
}
