/*
 * Submits one Answer and records the outcome. submitAnswer stamps the user and status 100, posts
 * the Answer on the EventBus, then sends answer.toString() through EpaperApi.submitAnswers. Each
 * of the three callback paths sets a final status, appends the Answer to StudyRecordDB, posts the
 * same object again and hands the caller's callback to deliver. The status is set before the
 * insert, so the stored record carries the outcome.
 */
package com.caldario.epaper.modules.me.navigation;

import android.os.Handler;

import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.evaluate.bean.SubmitResult;
import com.caldario.epaper.modules.me.dao.db.db.StudyRecordDB;
import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.callback.RequestCallback;

/**
 * 提交作业答案：把 Answer 的 JSON（含用户答案）交给提交作业接口，并把结果记入学习记录
 * （StudyRecordDB）。提交过程中在 EventBus 上发出这个 Answer：submitStatus 100 表示正在提交
 * （或未提交成功），101 表示已提交，1 网络失败，2 服务器拒绝，17 登录失效。
 * 回调通过 handler（为 null 时直接）在其线程上执行：成功 success(学习记录 id)，失败 failed。
 */
public class AnswerSubmitter {

    /**
     * Created lazily by getInstance and cleared by release.
     */
    private static AnswerSubmitter instance;

    private AnswerSubmitter() {
    }

    public static synchronized AnswerSubmitter getInstance() {
        if (instance == null) {
            instance = new AnswerSubmitter();
        }
        return instance;
    }

    /**
     * 同 submitAnswer（AnswerManager 打包后调用）。
     */
    public void submit(Answer answer, long userId, RequestCallback callback, Handler handler, int workType) {
        submitAnswer(answer, userId, callback, handler, workType);
    }

    /**
     * @param userId   作答的用户
     * @param workType 作业类型（模块 id），123、124 走另一个提交地址
     */
    public void submitAnswer(final Answer answer, long userId, final RequestCallback callback, final Handler handler,
                             int workType) {
        answer.setUserId(userId);
        answer.setSubmitStatus(100);
        // Subscribers get the same mutable object each time, so a listener that keeps it later
        // sees whatever status was set last.
        EventBusManager.getDefault().post(answer);
        EpaperApi.submitAnswers(answer.toString(), workType, "submit_" + userId, SubmitResult.class,
                new RequestCallback() {
                    @Override
                    public void success(Object result) {
                        answer.setSubmitStatus(101);
                        // recordId is -1 when StudyRecordDB could not save, and that value still
                        // reaches callback.success.
                        final long recordId = StudyRecordDB.insertWorkData(answer);
                        EventBusManager.getDefault().post(answer);
                        deliver(handler, new Runnable() {
                            @Override
                            public void run() {
                                callback.success(recordId);
                            }
                        });
                    }

                    @Override
                    public void failed(final int errorCode, final Object error) {
                        // 17、27、10004 为登录失效（同 ServerErrorHandler）
                        boolean loginInvalid = errorCode == 17 || errorCode == 27 || errorCode == 10004;
                        // For example, errorCode 27 stores status 17, while 500 stores 2.
                        answer.setSubmitStatus(loginInvalid ? 17 : 2);
                        StudyRecordDB.insertWorkData(answer);
                        EventBusManager.getDefault().post(answer);
                        deliver(handler, new Runnable() {
                            @Override
                            public void run() {
                                callback.failed(errorCode, error);
                            }
                        });
                    }

                    @Override
                    public void failed(final Object error) {
                        // This overload carries no error code and is recorded as a network
                        // failure.
                        answer.setSubmitStatus(1);
                        StudyRecordDB.insertWorkData(answer);
                        EventBusManager.getDefault().post(answer);
                        deliver(handler, new Runnable() {
                            @Override
                            public void run() {
                                callback.failed(error);
                            }
                        });
                    }
                });
    }

    /**
     * With a handler, the runnable runs later on that handler's thread. Without one, it runs at
     * once on the thread of the API callback.
     */
    private static void deliver(Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 退出登录时丢掉实例，下次 getInstance() 重新创建。
     */
    public void release() {
        // Only drops the static reference, so an object already held elsewhere keeps working.
        instance = null;
    }
}
