/*
 * Singleton helper for LswAnswer work. Two of its methods forward directly to AnswerUploader, and
 * commitLswAnswer assembles an LswCommitAnswer on TaskExecutor from the package info, the module
 * or the package itself, and the per-answer list. It serializes that object with Gson, turns the
 * textWorkAnswers field from a JSON string into an embedded JSON array, and hands the result to
 * AnswerUploader.submitWork. Only a failure while building or submitting inside the try is posted
 * to mainHandler; other outcomes reach the callback through AnswerUploader.
 */
package com.caldario.epaper.modules.epaper.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.LswCommitAnswer;
import com.caldario.epaper.modules.epaper.bean.LswSubCommitAnswer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LswAnswerManager {

    /**
     * Shared instance, created on first use; unlike AnswerManager there is no release method to
     * reset it.
     */
    private static LswAnswerManager instance;

    /**
     * Main-looper handler used only to report a failed commit back on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Same double-checked pattern as AnswerManager: the null test skips locking once built, and
     * createInstance re-checks under the class lock.
     */
    public static LswAnswerManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private synchronized static void createInstance() {
        if (instance == null) {
            instance = new LswAnswerManager();
        }
    }

    /**
     * Forwards the answer and callback unchanged to AnswerUploader.uploadVoiceAnswer.
     */
    public void submitLswAnswer(LswAnswer answer, RequestCallback callback) {
        AnswerUploader.uploadVoiceAnswer(answer, callback);
    }

    /**
     * Forwards the path and callback unchanged to AnswerUploader.fetchScore.
     */
    public void fetchLswAnswer(String path, RequestCallback requestCallback) {
        AnswerUploader.fetchScore(path, requestCallback);
    }

    /**
     * Parameter names do not match the fields they fill: uuidStr sets workId, judge classId,
     * chapter workLong, cid workType (only when above 0), lengthSecond contentId and accessoryurl
     * audioAnswerSize. packageInfo must be non-null, and judge, when given, must parse as an
     * integer.
     */
    public void commitLswAnswer(final String sessionId, final String uuidStr, final String judge, final int chapter, final int cid, final List<LswAnswer> lswAnswers, final DownLoadInfo packageInfo, final Module module, final int resourceIndex, final int lengthSecond, final float score, final int accessoryurl, final RequestCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                LswCommitAnswer commitAnswer = new LswCommitAnswer();
                commitAnswer.setSessionId(sessionId);
                commitAnswer.setWorkId(uuidStr);
                commitAnswer.setAudioAnswerSize(accessoryurl);
                if (judge != null) {
                    commitAnswer.setClassId(Integer.valueOf(judge));
                }
                commitAnswer.setPackageId(packageInfo.getBookId());
                commitAnswer.setcId(packageInfo.getChapterId());
                commitAnswer.setWorkLong(chapter);
                if (cid > 0) {
                    commitAnswer.setWorkType(cid);
                }
                commitAnswer.setBrandId(EApplication.appId);
                if (EApplication.getInstance().getUserInfo() != null) {
                    commitAnswer.setUserName(EApplication.getInstance().getUserInfo().getRealName());
                }

                commitAnswer.setContentId(lengthSecond);
                commitAnswer.setWorkScore(score);
                // For package type 1 every module field comes from packageInfo: moduleId is parsed
                // from its string, parentVersionId is fixed at "0", and an empty name or type
                // becomes two spaces. In the module branch below, empty values become "" instead.
                if (packageInfo.getType() == 1) {
                    commitAnswer.setModuleId(Integer.valueOf(packageInfo.getModuleId()));
                    commitAnswer.setVersionId(packageInfo.getVersionId());
                    commitAnswer.setParentVersionId("0");
                    if (TextUtils.isEmpty(packageInfo.getResourceName())) {
                        commitAnswer.setResourceName("  ");
                    } else {
                        commitAnswer.setResourceName(packageInfo.getResourceName());
                    }

                    if (TextUtils.isEmpty(packageInfo.getResourceType())) {
                        commitAnswer.setResourceType("  ");
                    } else {
                        commitAnswer.setResourceType(packageInfo.getResourceType());
                    }

                } else if (module != null) {
                    ModuleContent mc = module.getResourceList().get(resourceIndex);
                    commitAnswer.setModuleId(module.getModuleInfo().getModuleId());
                    commitAnswer.setVersionId(mc.getVersionId());
                    commitAnswer.setParentVersionId(mc.getParentVersionId());
                    if (TextUtils.isEmpty(mc.getResourceName())) {
                        commitAnswer.setResourceName("");
                    } else {
                        commitAnswer.setResourceName(mc.getResourceName());
                    }

                    if (TextUtils.isEmpty(mc.getResourceType())) {
                        commitAnswer.setResourceType("");
                    } else {
                        commitAnswer.setResourceType(mc.getResourceType());
                    }
                }

                List<LswSubCommitAnswer> subCommitAnswers = new ArrayList<>();
                // A null or empty list is sent as the literal "[]", so textWorkAnswers is always
                // set. Otherwise each LswAnswer becomes one element carrying its versionId,
                // refScore and answerType, plus answer when present.
                if (lswAnswers != null && lswAnswers.size() > 0) {
                    for (LswAnswer lswAnswer : lswAnswers) {
                        LswSubCommitAnswer surAnswer = new LswSubCommitAnswer();
                        surAnswer.setVersionId(lswAnswer.getVersionId());
                        surAnswer.setRefScore(lswAnswer.getRefScore());
                        surAnswer.setAnswerType(lswAnswer.getAnswerType());
                        if (lswAnswer.getAnswerContents() != null) {
                            surAnswer.setAnswer(lswAnswer.getAnswerContents());
                        }
                        subCommitAnswers.add(surAnswer);
                    }
                    Type type = new TypeToken<List<LswSubCommitAnswer>>() {
                    }.getType();
                    String textAnswersStr = gson.toJson(subCommitAnswers, type);
                    if (!TextUtils.isEmpty(textAnswersStr)) {
                        commitAnswer.setTextWorkAnswers(textAnswersStr);
                    } else {
                        commitAnswer.setTextWorkAnswers("[]");
                    }
                } else {
                    commitAnswer.setTextWorkAnswers("[]");
                }

                String json = new Gson().toJson(commitAnswer, LswCommitAnswer.class);

                try {
                    // Gson has written textWorkAnswers as a quoted string, e.g.
                    // "textWorkAnswers":"[{...}]"; after the swap below the payload carries
                    // "textWorkAnswers":[{...}] instead.
                    JSONObject jo = new JSONObject(json);
                    if (jo.has("textWorkAnswers")) {
                        JSONArray array = new JSONArray(commitAnswer.getTextWorkAnswers());
                        /**
                         * 删除掉textWorkAnswers字符串，再添加一个key为textWorkAnswers，value为拼好的jsonarray字符串
                         */
                        jo.remove("textWorkAnswers");
                        jo.put("textWorkAnswers", array);
                        json = jo.toString();
                    }
                    // Called on the worker thread inside the try, so an exception thrown
                    // synchronously by submitWork is reported the same way as a JSON failure.
                    AnswerUploader.submitWork(json, callback);
                } catch (Exception e) {
                    if (e != null) {
                        Log.d("retryscore", "############e#############" + e.getMessage());
                    }
                    // Any caught exception reaches the caller as failed(read_answer_file_error) on
                    // the main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failed(AppResources.StringRes.read_answer_file_error);
                        }
                    });
                }
            }
        }, 10);
    }

}
