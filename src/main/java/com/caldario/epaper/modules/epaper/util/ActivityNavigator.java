/*
 * Static launch helpers that open this app's epaper, evaluation and bookstore screens. Each public
 * method takes the Intent returned by the inherited buildIntent for the target screen and fills it
 * with string-keyed extras that the target reads back. It then starts the screen either plainly or
 * for a result. The listen-speak launches first run ZipPackageUtils.checkLocalPackages and launch
 * inside its callback whatever the outcome. Word-read, sentence-repeat and new-content launches do
 * nothing when ActivityStack already holds that screen, and sentence repeat reads cached records
 * and state to choose between the repeat screen and its result screen.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.caldario.epaper.modules.bookstore.bean.BannerBean;
import com.caldario.epaper.modules.bookstore.ui.BannerAdActivity;
import com.caldario.epaper.modules.cordva.html.NewLsWorkRcordActivity;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.CatalogueInfo;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo.Server;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.epaper.ui.AddBookActivity;
import com.caldario.epaper.modules.epaper.ui.AllServiceOrBookActivity;
import com.caldario.epaper.modules.epaper.ui.CatalogNewActivity;
import com.caldario.epaper.modules.epaper.ui.DoWorkBrowerActivity;
import com.caldario.epaper.modules.epaper.ui.ListenSpeakResultActivity;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity2;
import com.caldario.epaper.modules.epaper.ui.SearchBookActivity;
import com.caldario.epaper.modules.epaper.ui.TheHearingActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.LswRedoActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.NewListenSpeakActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.longcoversation.LongConversationActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.ShortConversationActivity;
import com.caldario.epaper.modules.evaluate.bean.SentenceAnswerBean;
import com.caldario.epaper.modules.evaluate.bean.SentencesDetail;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.ui.SentenceAllActivity;
import com.caldario.epaper.modules.evaluate.ui.SentenceRepeatActivity;
import com.caldario.epaper.modules.evaluate.ui.SentenceResultActivity;
import com.caldario.epaper.modules.evaluate.ui.StressActivity;
import com.caldario.epaper.modules.evaluate.ui.WordReadActivity;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.ui.BaseFragment;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.ZipPackageUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ActivityStack;
import com.caldario.mobilelib.utils.BaseJumpManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state: each helper is static and works only on its arguments, the shared
 * preferences read in startSentenceRepeat and the ActivityStack singleton.
 */
public class ActivityNavigator extends BaseJumpManager {

    /**
     * 启动口语作业
     *
     * @param activity
     * @param module
     * @param position
     */
    public static void startListenSpeak(final BaseFragment fragment, int REQUEST_CODE_FROM, final BaseActivity activity, final String workId, final DownLoadInfo downLoadInfo, final Module module, final int position, final String classId, final String workContent, final String checkedResource, final int action, final int serviceId, final WorkContents workContents, final int redoQueIndex) {
        // Delegates with a null answers list, so the launched screen gets a null
        // INTENT_FLAG_LISTEN_SPEAK_ANSWERS extra and has no earlier answers to restore.
        startListenSpeakWithAnswers(fragment, REQUEST_CODE_FROM, activity, workId, downLoadInfo, module, position, classId, workContent, checkedResource, action, serviceId, workContents, redoQueIndex, null);
    }

    public static void startListenSpeakWithAnswers(final BaseFragment fragment, final int requestCodeFrom, final BaseActivity activity, final String workId, final DownLoadInfo downLoadInfo, final Module module, final int position, final String classId, final String workContent, final String checkedResource, final int action, final int serviceId, final WorkContents workContents, final int redoQueIndex, final ArrayList<LswAnswer> answers) {
        // The launch happens only inside this callback, and all three outcomes (success and both
        // failure forms) end in the same launch. A failed package check therefore never blocks the
        // work screen; it only decides when the screen opens.
        ZipPackageUtils.checkLocalPackages(activity, new RequestCallback() {

            @Override
            public void success(Object result) {
                // The fragment takes priority: when a fragment is given, only its circle progress
                // is dismissed and the activity's download progress is left alone. Any exception
                // while hiding progress is swallowed so the launch below still runs.
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    } else if (activity != null) {
                        activity.hideDownloadProgress();
                    }
                } catch (Exception e) {
                }

                // The activity parameter is passed on as a plain Activity; it must be non-null
                // here because the launch calls startActivity on it without a check.
                launchListenSpeakWithAnswers(requestCodeFrom, activity, workId, downLoadInfo, module, position, classId, workContent, checkedResource, action, serviceId, workContents, redoQueIndex, answers);
            }

            @Override
            public void failed(Object result) {
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    } else if (activity != null) {
                        activity.hideDownloadProgress();
                    }
                } catch (Exception e) {
                }

                // The one-argument failure goes the same way as success: progress is dismissed and
                // the same intent is launched.
                launchListenSpeakWithAnswers(requestCodeFrom, activity, workId, downLoadInfo, module, position, classId, workContent, checkedResource, action, serviceId, workContents, redoQueIndex, answers);
            }

            @Override
            public void failed(int errorCode, Object errorMsg) {
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    } else if (activity != null) {
                        activity.hideDownloadProgress();
                    }
                } catch (Exception e) {
                }

                // The error-code form of failure also launches, so callers never see a failed
                // check surface as a missing screen.
                launchListenSpeakWithAnswers(requestCodeFrom, activity, workId, downLoadInfo, module, position, classId, workContent, checkedResource, action, serviceId, workContents, redoQueIndex, answers);
            }
        });

    }

    /**
     * Builds the fuller listen-speak intent. Unlike launchListenSpeak it also carries the module,
     * its position, the work content string and the prior answers list, so the screen can resume
     * from those answers.
     */
    private static void launchListenSpeakWithAnswers(int requestCodeFrom, Activity activity, String workId, DownLoadInfo downLoadInfo, Module module,
                                                     int position, String classId, String workContent, String checkedResource, int action, int serviceId, WorkContents workContents, int redoQueIndex, ArrayList<LswAnswer> answers) {
        // requestCodeFrom is handed to buildIntent for the target class. This method uses
        // startActivity, so no request code comes back to the caller.
        Intent intent = buildIntent(requestCodeFrom, activity, NewListenSpeakActivity.class);
        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);//下载情况
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
        intent.putExtra("INTENT_FLAG_STR", workContent);
        intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE", checkedResource);
        intent.putExtra("INTENT_FLAG_ACTION", action);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        // The same WorkContents object goes under INTENT_FLAG_LSW_WORK_CONTENTS in every
        // listen-speak launch in this class, so the receiver reads one key whichever path opened
        // it.
        intent.putExtra("INTENT_FLAG_LSW_WORK_CONTENTS",
                workContents);

        // An ArrayList argument binds to Intent.putExtra(String, Serializable), so the receiver
        // must read this back as a Serializable. A null list is stored as a null extra.
        intent.putExtra("INTENT_FLAG_LISTEN_SPEAK_ANSWERS", answers);
        // redoQueIndex is passed through untouched; its meaning is left to NewListenSpeakActivity.
        intent.putExtra("INTENT_FLAG_REDO_QUES_INDEX", redoQueIndex);
        activity.startActivity(intent);
    }

    /**
     * 启动口语作业
     * @param downLoadInfo
     */
    public static void startListenSpeakDownload(final BaseFragment fragment, int requestCodeFrom, final BaseActivity activity, final String workId, final DownLoadInfo downLoadInfo,
                               final String classId, final String checkedResource, final int action, final int serviceId, final WorkContents workContents, final int redoQueIndex) {

        // Same check-then-launch pattern as startListenSpeakWithAnswers. Every callback outcome
        // opens the shorter intent from launchListenSpeak, which has no module, position, work
        // content or answers.
        ZipPackageUtils.checkLocalPackages(activity, new RequestCallback() {

            @Override
            public void success(Object result) {
                // Hiding progress is best effort: errors are ignored so the launch that follows is
                // never skipped.
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    } else if (activity != null) {
                        activity.hideDownloadProgress();
                    }
                } catch (Exception e) {
                }

                // Launched after a successful package check.
                launchListenSpeak(requestCodeFrom, activity, workId, downLoadInfo, classId, checkedResource, action, serviceId, workContents, redoQueIndex);
            }

            @Override
            public void failed(Object result) {
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    } else if (activity != null) {
                        activity.hideDownloadProgress();
                    }
                } catch (Exception e) {
                }

                // Launched after a failed check too, so the screen opens either way.
                launchListenSpeak(requestCodeFrom, activity, workId, downLoadInfo, classId, checkedResource, action, serviceId, workContents, redoQueIndex);
            }

            @Override
            public void failed(int errorCode, Object errorMsg) {
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    } else if (activity != null) {
                        activity.hideDownloadProgress();
                    }
                } catch (Exception e) {
                }

                // The error-code failure form also launches the screen.
                launchListenSpeak(requestCodeFrom, activity, workId, downLoadInfo, classId, checkedResource, action, serviceId, workContents, redoQueIndex);
            }
        });
    }

    /**
     * Builds the reduced listen-speak intent. Extras it leaves out, such as INTENT_FLAG_OBJ and
     * INTENT_FLAG_POSITION, are simply absent for the receiver rather than set to null.
     */
    private static void launchListenSpeak(int requestCodeFrom, Activity activity, String workId, DownLoadInfo downLoadInfo, String classId, String checkedResource, int action, int serviceId, WorkContents workContents, int redoQueIndex) {
        Intent intent = buildIntent(requestCodeFrom, activity, NewListenSpeakActivity.class);
        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);//下载情况
        intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
        intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE", checkedResource);
        intent.putExtra("INTENT_FLAG_ACTION", action);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        intent.putExtra("INTENT_FLAG_LSW_WORK_CONTENTS",
                workContents);
        intent.putExtra("INTENT_FLAG_REDO_QUES_INDEX", redoQueIndex);
        activity.startActivity(intent);
    }

    /**
     * Before leaving a NewListenSpeakActivity caller, its isContinue field is cleared. After that
     * the index check below decides whether anything is launched at all.
     */
    public static void startConversation(int requestCodeFrom, int goBackId, Activity activity, ArrayList<Boolean> isDoRecords, int listenMode, int curNo, List<ResourceDetail> mList, boolean isShowResult, String title, String uuid, boolean isPlayStart, ArrayList<LswAnswer> ansLists, int position) {
        if (activity != null && activity instanceof NewListenSpeakActivity) {
            ((NewListenSpeakActivity) activity).isContinue = false;
        }
        // Starts as null so the branch below must assign it; both branches do, so it is never null
        // past the if.
        Intent intent = null;
        // 11: 长对话
        if(requestCodeFrom == 11){
            // goBackId, not requestCodeFrom, goes to buildIntent; requestCodeFrom only picks the
            // target class, and any value other than 11 opens the short-conversation screen.
            intent = buildIntent(goBackId,activity, LongConversationActivity.class);
        }else {
            intent = buildIntent(goBackId,activity, ShortConversationActivity.class);
        }
        intent.putExtra("INTENT_FLAG_TITLE", title);
        intent.putExtra("INTENT_FLAG_DO_RECORDS", isDoRecords);
        // The screen opens only when curNo is a valid index: with 3 items, curNo 2 sends item 2
        // with INTENT_FLAG_TOTAL_NUM 3, while curNo 3 launches nothing and returns silently. The
        // size() > 0 test is already covered by size() > curNo whenever curNo is not negative.
        if (mList != null && mList.size() > 0 && mList.size() > curNo) {
            intent.putExtra("INTENT_FLAG_QUE_ITEM", mList.get(curNo));
            intent.putExtra("INTENT_FLAG_CUR_NO", curNo);
            intent.putExtra("INTENT_FLAG_TOTAL_NUM", mList.size());
            intent.putExtra("INTENT_FLAG_LISTEN_SPEAK_ANSWERS", ansLists);
            intent.putExtra("INTENT_FLAG_LISTEN_MODE", listenMode);
            intent.putExtra("INTENT_FLAG_IS_SHOW", isShowResult);
            intent.putExtra("INTENT_FLAG_IS_PLAY_STAET", isPlayStart);
            intent.putExtra("INTENT_FLAG_UUID", uuid);
            // position doubles as the request code, so the caller's onActivityResult receives the
            // question position back as requestCode.
            activity.startActivityForResult(intent, position);
        }
    }

    /**
     * Answers false for a null class; otherwise it asks the ActivityStack singleton whether an
     * instance of cls is currently tracked. The word-read, sentence-repeat and new-content
     * launchers use it to avoid opening the same screen twice.
     */
    private static boolean isActivityOpen(Class cls) {
        if (cls != null) {
            return ActivityStack.getInstance().containsActivity(cls);
        } else {
            return false;
        }
    }

    /**
     * 听说完成结果
     *
     * @param goBackId
     * @param activity
     * @param module
     * @param position
     */
    public static void startListenSpeakResult(int goBackId,
                                              Activity activity, DownLoadInfo downLoadInfo, Module module,
                                              String checkedResource, int position, String workId,
                                              String classId, int mUseTime, int serviceId,ArrayList<LswAnswer> answers,
                                              ListenspeakExam exam, int requestCode, WorkContents workContents, int action) {
        // goBackId goes to buildIntent, and requestCode is the code the result comes back with.
        Intent intent = buildIntent(goBackId, activity, ListenSpeakResultActivity.class);
        // Copies every extra from the caller's own launch intent first. The putExtra calls below
        // then overwrite any same-named key, and all other keys from the caller pass through to
        // the result screen unchanged.
        intent.putExtras(activity.getIntent());
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_LSW_EXAM", exam);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
        intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
        intent.putExtra("INTENT_FLAG_WORK_TIME", mUseTime);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE",
                checkedResource);
        // Here the answers go under INTENT_FLAG_OBJ_LIST, not INTENT_FLAG_LISTEN_SPEAK_ANSWERS as
        // in the launch methods, so the result screen must read this key.
        intent.putExtra("INTENT_FLAG_OBJ_LIST",
                answers);
        intent.putExtra("INTENT_FLAG_LSW_WORK_CONTENTS",
                workContents);
        intent.putExtra("INTENT_FLAG_ACTION",action);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 单词朗读
     *
     * @param goBackId
     * @param activity
     * @param module
     * @param position
     */
    public static void startWordRead(int goBackId, Activity activity,
                                     String workId, DownLoadInfo downLoadInfo, Module module,
                                     RequirementContent requContent, int position, int type,
                                     int requestCode, String classId, String workContent, int serviceId, boolean isId, WorkContents workContents) {
        // When WordReadActivity is already on the stack the call does nothing: no intent, no
        // result and no callback to the caller.
        if (!isActivityOpen(WordReadActivity.class)) {
            Intent intent = buildIntent(goBackId, activity, WordReadActivity.class);
            intent.putExtra("INTENT_FLAG_WORK_ID", workId);
            intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
            intent.putExtra("INTENT_FLAG_OBJ", module);
            intent.putExtra("INTENT_FLAG_REQU_CONTENT", requContent);
            intent.putExtra("INTENT_FLAG_TYPE", type);
            intent.putExtra("INTENT_FLAG_POSITION", position);
            intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
            intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
            intent.putExtra("INTENT_FLAG_ID", isId);
            // requestCode is used twice: as an extra the screen can read, and as the
            // startActivityForResult code below.
            intent.putExtra("INTENT_FLAG_REQUEST_CODE_FROM", requestCode);
            // The work content extra is added only when non-null, so the receiver sees a missing
            // key rather than a null string.
            if (workContent != null) {
                intent.putExtra("INTENT_FLAG_WORK_CONTENT", workContent);
            }

            // Both work-contents extras depend on workContents; the checked resource is read from
            // it rather than passed in, so a null workContents leaves both keys absent.
            if (workContents != null) {
                intent.putExtra("INTENT_FLAG_WORK_CONTENTS",
                        workContents);
                intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE",
                        workContents.getCheckedResource());
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Opens the same screen as startWordRead with a different payload: a WordDetail under
     * INTENT_FLAG_OBJ and the download info under INTENT_FLAG_DOWNLOAD_INFO. It skips the
     * already-open check.
     */
    public static void startWordDetail(int goBackId, Activity activity, WordDetail wordDetail, DownLoadInfo downLoadInfo, boolean isId, int type, String uuid, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, WordReadActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", wordDetail);
        intent.putExtra("INTENT_FLAG_ID", isId);
        intent.putExtra("INTENT_FLAG_TYPE", type);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_UUID", uuid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 句子复读
     *
     * @param goBackId
     * @param activity
     * @param module
     * @param position
     */
    public static void startSentenceRepeat(int goBackId, Activity activity,
                                           final String workId, DownLoadInfo downLoadInfo, final Module module,
                                           final RequirementContent rqContent, final int position,
                                           final int type, final int requestCode, int serviceId, String classId, int contentId, WorkContents workContents) {
        // Nothing happens when SentenceRepeatActivity is already open. Otherwise the repeat intent
        // is built up front and made final so the asynchronous callbacks below can start it later.
        if (!isActivityOpen(SentenceRepeatActivity.class)) {
            final Intent intent = buildIntent(goBackId, activity, SentenceRepeatActivity.class);
            intent.putExtra("INTENT_FLAG_WORK_ID", workId);
            intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
            intent.putExtra("INTENT_FLAG_OBJ", module);
            intent.putExtra("INTENT_FLAG_REQU_CONTENT", rqContent);
            intent.putExtra("INTENT_FLAG_POSITION", position);
            intent.putExtra("INTENT_FLAG_TYPE", type);
            intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
            intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
            intent.putExtra("INTENT_FLAG_CONTENTID", contentId);
            if (workContents != null) {
                intent.putExtra("INTENT_FLAG_WORK_CONTENTS", workContents);
                intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE", workContents.getCheckedResource());
            }
            // The uuid key is built from the download info, module, position, work id and type. A
            // missing stored value gives a null uuid, which is then used to build the record and
            // state keys.
            String uuidKey = ShareKeys.getWorkUuidKey(downLoadInfo, module, position, workId, type);
            final String uuidValue = CWSys.getSharedString(uuidKey, null);

            String recordsKey = ShareKeys.getSentenceRecordKey(downLoadInfo, module, position, workId, uuidValue);
            // Loads the cached sentence answers for this work. Every path through the nested
            // callbacks ends in exactly one launch: either the repeat intent built above or the
            // result screen.
            SharedPrefCache.getInstance().loadSerializable(recordsKey, new RequestCallback() {
                @Override
                public void success(Object result) {
                    final ArrayList<SentenceAnswerBean> records = (ArrayList<SentenceAnswerBean>) result;
                    // A null or empty record list means there is nothing to show, so the repeat
                    // screen opens directly without reading the state.
                    if (records != null && records.size() > 0) {
                        String stateKey = ShareKeys.getSentenceStateKey(downLoadInfo, module, position, workId, uuidValue);
                        // Records exist, so the saved state now decides the target. The state key
                        // uses the same inputs and uuid as the records key.
                        SharedPrefCache.getInstance().loadSerializable(stateKey, new RequestCallback() {
                            @Override
                            public void success(Object result) {
                                // The cast and the equals call below expect the cached state to be
                                // a non-null Integer.
                                Integer state = (Integer) result;
                                // STATE_RETRY or STATE_DEFAULT opens the result screen with the
                                // cached records; any other state value falls through to the
                                // repeat screen.
                                if (state.equals(SentenceResultActivity.STATE_RETRY) || state.equals(SentenceResultActivity.STATE_DEFAULT)) {
                                    // startSentenceResult ignores this method's requestCode and
                                    // always uses 23, so the result for this path arrives under
                                    // 23.
                                    startSentenceResult(goBackId, activity, workId, downLoadInfo, module, rqContent, position, type, serviceId, classId, contentId, records, state.intValue(),workContents);
                                } else {
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            }

                            @Override
                            public void failed(int err, Object result) {
                                // A state that fails to load is treated like having no saved
                                // state: the repeat screen opens.
                                activity.startActivityForResult(intent, requestCode);
                            }

                            @Override
                            public void failed(Object result) {
                                // The one-argument failure form also opens the repeat screen.
                                activity.startActivityForResult(intent, requestCode);
                            }
                        });
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                }

                @Override
                public void failed(int err, Object result) {
                    // Routes the error-code failure to the one-argument failed below, so both
                    // failure forms of the records load open the repeat screen.
                    failed(null);
                }

                @Override
                public void failed(Object result) {
                    // With no cached records available, the normal repeat screen is the fallback.
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
    }


    /**
     * 句子复读结果
     *
     * @param goBackId
     * @param activity
     */
    public static void startSentenceResult(int goBackId, Activity activity,
                                           String workId, DownLoadInfo downLoadInfo, Module module,
                                           RequirementContent rqContent, int position, int type,
                                           int serviceId, String classId, int contentId,
                                           ArrayList<SentenceAnswerBean> answerList, int state, WorkContents workContents) {
        // Carries the same identifying extras as the repeat intent plus the answer list and a
        // state value, so the result screen can show earlier answers without a new load.
        Intent intent = buildIntent(goBackId, activity, SentenceResultActivity.class);
        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_REQU_CONTENT", rqContent);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_TYPE", type);
        intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        intent.putExtra("INTENT_FLAG_CONTENTID", contentId);
        intent.putExtra("INTENT_FLAG_SENTENCE_REUSLT", answerList);
        // The state value goes under the INTENT_FLAG_UPLOAD_FAIL key; the receiver reads it from
        // there, not from a key named for state.
        intent.putExtra("INTENT_FLAG_UPLOAD_FAIL", state);
        if (workContents != null) {
            intent.putExtra("INTENT_FLAG_WORK_CONTENTS",
                    workContents);
            intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE",
                    workContents.getCheckedResource());
        }
        // The request code is fixed at 23 whatever the caller passes, so onActivityResult handlers
        // must match 23 for this screen.
        activity.startActivityForResult(intent, 23);
    }

    /**
     * 显示句子复读整段朗读
     *
     * @param result
     * @param activity
     */
    public static void startSentenceAll(int requestCode, Activity activity,
                                        ArrayList<SentencesDetail> result, Module module, int position,
                                        DownLoadInfo downLoadInfo) {
        // requestCode is only handed to buildIntent; the screen is started with startActivity, so
        // nothing comes back as a result.
        Intent intent = buildIntent(requestCode, activity, SentenceAllActivity.class);
        intent.putExtra("INTENT_FLAG_SENTENCES_LIST", result);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        activity.startActivity(intent);
    }

    /**
     * 重音
     *
     * @param requestCode
     * @param activity
     */
    public static void startStress(int requestCode, Activity activity,
                                   ArrayList<SentencesDetail> result,
                                   ArrayList<SentenceAnswerBean> sentenceAnswerList, int sentIndex, int requestCodeFrom,
                                   Module module, int position, int type,
                                   DownLoadInfo downLoadInfo) {
        // The parameters swap roles compared with most methods here: requestCode goes to
        // buildIntent, and requestCodeFrom is the code passed to startActivityForResult.
        Intent intent = buildIntent(requestCode, activity, StressActivity.class);
        intent.putExtra("INTENT_FLAG_SENTENCES_LIST", result);
        // sentIndex tells the screen which entry of the sentence list and the answer list to open.
        intent.putExtra("INTENT_FLAG_SENT_AN", sentenceAnswerList);
        intent.putExtra("INTENT_FLAG_SENT_INDEX", sentIndex);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_TYPE", type);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        activity.startActivityForResult(intent, requestCodeFrom);
    }

    public static void startTheHearing(int goBackId, Activity activity,
                                       DownLoadInfo downLoadInfo, Module module, int position) {
        // Unlike startTheHearingWithAnswer, this path carries download info and position and uses
        // single-top.
        Intent intent = buildIntent(goBackId, activity, TheHearingActivity.class);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        // setFlags replaces, rather than adds to, any flags already on the intent. With
        // FLAG_ACTIVITY_SINGLE_TOP, a TheHearingActivity already at the top of the task gets this
        // intent through onNewIntent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void startTheHearingWithAnswer(Answer answer, int requestCode, Activity activity, Module module, ArrayList<String> list) {
        // Opens the hearing screen with a saved answer and a string list. It sets no download
        // info, no position and no single-top flag, so repeated calls stack new instances.
        Intent intent = buildIntent(requestCode, activity, TheHearingActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_OBJ_LIST", list);
        intent.putExtra("INTENT_FLAG_ANSWER", answer);
        activity.startActivity(intent);
    }

    public static void startCatalog(int requestCodeFrom, Activity activity,
                                    EpaperInfo epaperInfo, int action, int requestCode, int serviceId) {
        // action and serviceId travel as extras, while requestCode is the result code the caller
        // receives.
        Intent intent = buildIntent(requestCodeFrom, activity, CatalogNewActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", epaperInfo);
        intent.putExtra("INTENT_FLAG_ACTION", action);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCatalogWithService(int requestCodeFrom,
                                               Activity activity, EpaperInfo epaperInfo, int action, int requestCode, int serviceId) {
        // Builds exactly the same intent as startCatalog, with the same keys and values, and
        // starts it the same way.
        Intent intent = buildIntent(requestCodeFrom, activity, CatalogNewActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", epaperInfo);
        intent.putExtra("INTENT_FLAG_ACTION", action);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCatalogWithServers(int requestCodeFrom,
                                               Activity activity, EpaperInfo epaperInfo, int action, int requestCode, List<Server> services) {
        // Instead of a single service id, this variant sends the whole server list under
        // INTENT_FLAG_OBJ_LIST and no INTENT_FLAG_SERVICE_ID.
        Intent intent = buildIntent(requestCodeFrom, activity, CatalogNewActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", epaperInfo);
        intent.putExtra("INTENT_FLAG_ACTION", action);
        // The cast to Serializable is checked at run time, so the list passed in must be of a
        // Serializable type such as ArrayList, or the call throws ClassCastException.
        intent.putExtra("INTENT_FLAG_OBJ_LIST",
                (Serializable) services);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startNewContent(int requestCodeFrom, Activity activity,
                                       DownLoadInfo downLoadInfo, int serviceId, EpaperInfo epaperInfo, List<Server> servers) {
        // Uses both guards: nothing happens when NewContentActivity is already tracked on the
        // stack, and the single-top flag covers the case where it sits at the top.
        if (!isActivityOpen(NewContentActivity.class)) {
            Intent intent = buildIntent(requestCodeFrom, activity, NewContentActivity.class);
            intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
            intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
            intent.putExtra("INTENT_FLAG_OBJ", epaperInfo);
            // The servers list must be of a Serializable type for this cast to succeed.
            intent.putExtra("INTENT_FLAG_OBJ_LIST",
                    (Serializable) servers);
            // setFlags overwrites any flags that buildIntent may have set on this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    public static void startNewContent2(int requestCodeFrom, Activity activity,
                                        CatalogueInfo catalogueInfo, int action, EpaperInfo epaperInfo, List<Server> servers) {
        // The action argument is stored under INTENT_FLAG_SERVICE_ID, and the catalogue info under
        // its own key.
        Intent intent = buildIntent(requestCodeFrom, activity, NewContentActivity2.class);
        intent.putExtra("INTENT_FLAG_CATALOGUE_INFO", catalogueInfo);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", action);
        intent.putExtra("INTENT_FLAG_OBJ", epaperInfo);
        // The list must be of a Serializable type for this cast to succeed.
        intent.putExtra("INTENT_FLAG_OBJ_LIST",
                (Serializable) servers);
        activity.startActivity(intent);
    }

    public static void startWorkRecord(String teacherSay, int requestCodeFrom,
                                       Activity activity, DownLoadInfo downLoadInfo, Module module,
                                       String checkedResource, String workId, String workName, int workStatus, int position) {
        // The work id goes under INTENT_FLAG_ID and the work name under INTENT_STRING_TITLE, not
        // the INTENT_FLAG_WORK_ID key used by the listen-speak screens.
        Intent intent = buildIntent(requestCodeFrom, activity, NewLsWorkRcordActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_TEACHER_COMMENT", teacherSay);
        intent.putExtra("INTENT_FLAG_ID", workId);
        intent.putExtra("INTENT_STRING_TITLE", workName);
        intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE", checkedResource);
        intent.putExtra("INTENT_FLAG_WORK_STATUS", workStatus);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        activity.startActivity(intent);
    }

    public static void startDoWorkBrowser(Answer answer, int requestCodeFrom,
                                          Activity activity, int type, DownLoadInfo downLoadInfo,
                                          Module module, int position, String uuid, String workid,
                                          String bookId, String workName) {
        // The int type is stored under INTENT_STRING_TYPE, and bookId goes under
        // INTENT_FLAG_CHECKED_RESOURCE, the key other screens use for the checked resource.
        Intent intent = buildIntent(requestCodeFrom, activity, DoWorkBrowerActivity.class);
        intent.putExtra("INTENT_STRING_TYPE", type);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_UUID", uuid);
        intent.putExtra("INTENT_FLAG_ID", workid);
        intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE", bookId);

        // The answer can be null; putExtra then stores a null extra under INTENT_FLAG_ANSWER.
        intent.putExtra("INTENT_FLAG_ANSWER", answer);
        intent.putExtra("INTENT_STRING_TITLE", workName);
        activity.startActivity(intent);
    }

    public static void startAddBookFromFragment(int goBackId, Activity activity, Fragment fragment, int requestCode) {
        // The request is made through the activity, not the fragment, so the result arrives at the
        // activity's onActivityResult under requestCode.
        Intent intent = buildIntent(goBackId, activity, AddBookActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAddBookForResult(int goBackId, Activity activity, int requestCode) {
        // Same intent as startAddBookFromFragment; the result also returns to the activity under
        // requestCode.
        Intent intent = buildIntent(goBackId, activity, AddBookActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAddBookFromShop(int requestCode, Activity activity, Service service) {
        Intent intent = buildIntent(requestCode, activity, AddBookActivity.class);
        // These two keys are lower-case literals outside the INTENT_FLAG_ pattern, so
        // AddBookActivity must read exactly "service" and "fromBookShop".
        intent.putExtra("service", service);
        intent.putExtra("fromBookShop", true);
        activity.startActivity(intent);
    }

    public static void openSettings(int goBackId, Activity activity) {
        // Implicit intent for the system settings action. buildIntent is not used here, so
        // INTENT_FLAG_SOURCE and GO_BACK_ID are added by hand.
        Intent intent = new Intent("android.settings.SETTINGS");
        intent.putExtra("INTENT_FLAG_SOURCE", true);
        intent.putExtra("GO_BACK_ID", goBackId);
        activity.startActivity(intent);
    }

    public static void startSearchBook(int goBackId, Activity activity, int requestCode) {
        // goBackId goes to buildIntent and requestCode is the result code.
        Intent intent = buildIntent(goBackId, activity, SearchBookActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAllServiceOrBook(int requestCodeFrom, Activity activity, int type, int position, Subject subject) {
        // type selects what the list screen shows, and position becomes the request code of the
        // result.
        Intent intent = buildIntent(requestCodeFrom, activity, AllServiceOrBookActivity.class);
        intent.putExtra("INTENT_FLAG_TYPE", type);
        // With a null subject the INTENT_FLAG_OBJ key is left out entirely rather than set to
        // null.
        if (subject != null)
            intent.putExtra("INTENT_FLAG_OBJ", subject);
        activity.startActivityForResult(intent, position);
    }

    public static void startBannerAd(int requestCodeFrom, Activity activity, BannerBean bannerBean, int position) {
        // As with the list screen, position is used as the request code.
        Intent intent = buildIntent(requestCodeFrom, activity, BannerAdActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", bannerBean);
        activity.startActivityForResult(intent, position);
    }


    /**
     * Carries the same extras as startListenSpeakResult plus the per-question done flags. It does
     * not copy the caller's intent extras.
     */
    public static void startLswRedo(int goBackId, BaseActivity activity, DownLoadInfo downLoadInfo, Module module, String checkedResource, int position, String workId, String classId, int mUseTime, int serviceId, ArrayList<LswAnswer> answers, ListenspeakExam exam, int requestCode, WorkContents workContents, int action, ArrayList<Boolean> isDoRecords) {
        Intent intent = buildIntent(goBackId, activity, LswRedoActivity.class);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", downLoadInfo);
        intent.putExtra("INTENT_FLAG_LSW_EXAM", exam);
        intent.putExtra("INTENT_FLAG_OBJ", module);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
        intent.putExtra("INTENT_FLAG_CLASS_ID", classId);
        intent.putExtra("INTENT_FLAG_WORK_TIME", mUseTime);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        intent.putExtra("INTENT_FLAG_CHECKED_RESOURCE",
                checkedResource);
        intent.putExtra("INTENT_FLAG_OBJ_LIST",
                answers);
        intent.putExtra("INTENT_FLAG_LSW_WORK_CONTENTS",
                workContents);
        intent.putExtra("INTENT_FLAG_ACTION", action);
        // The Boolean list binds to the Serializable putExtra overload, like the answers list
        // above.
        intent.putExtra("INTENT_FLAG_LSW_IS_DO_REDORD", isDoRecords);
        // Started with startActivity, so the requestCode argument never reaches the system and no
        // result comes back to the caller.
        activity.startActivity(intent);
    }
}
