/*
 * Sends exercise answers to the server through three independent static calls. They are a
 * multipart upload of one recorded audio file, a POST that uses a prepared answer string as its
 * body, and a score query by work id. Each call reports through the given RequestCallback and
 * records the request URL on it with setUrl. A response counts as success only when total and
 * technicalRank are both 0, and any other pair is reported as a failure with technicalRank and the
 * server message. The upload uses HttpHelper with loopj RequestParams, and the other two queue
 * Volley requests through ContextInitializer.
 */
package com.caldario.epaper.modules.epaper.api;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.LswScoreResult;
import com.caldario.epaper.modules.epaper.bean.LswUploadResult;
import com.caldario.epaper.modules.epaper.bean.RecordSubmitPart;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.caldario.mobilelib.utils.http.HttpHelper;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class AnswerUploader {

    /**
     * Only the first AnswerContent is used, and only for answer types other than 2 and 3. If there
     * are no contents, or the type is 2 or 3, the method returns without calling the callback at
     * all.
     */
    public static void uploadVoiceAnswer(LswAnswer lswAnswer, final RequestCallback callback) {
        final HttpHelper httpRequest = new HttpHelper();
        RequestParams params = new RequestParams();
        if (lswAnswer.getAnswerContents() != null && lswAnswer.getAnswerContents().size() > 0) {
            int ansType = lswAnswer.getAnswerType();
            AnswerContent answerContent = lswAnswer.getAnswerContents().get(0);
            //录音文件
            if (ansType != 2 && ansType != 3) {
                // Most form fields come from the answer itself, but the reference answer comes
                // from the first content entry.
                params.put("qtype", ansType);
                params.put("sessionId", lswAnswer.getWorkSaveUUid());
                params.put("versionId", lswAnswer.getVersionId());
                params.put("parentVersionId", lswAnswer.getParentVersionId());
                params.put("refAnswer", answerContent.getRefAnswer());
                params.put("refScore", lswAnswer.getRefScore());
                params.put("is_objective", lswAnswer.getIs_objective());
                // The content holds the local path of the recording. A null path, a missing or
                // empty file, or a FileNotFoundException each end in failure code -1001 with the
                // same message, and no request is sent.
                String filePath = answerContent.getContent();
                if (filePath == null) {
                    callback.failed(-1001, "录音文件不存在！");
                    return;
                }
                final File file = new File(filePath);

                if (file.exists() && file.length() > 0) {
                    Log.d("uploadmp3", "file.length() ##########" + file.length());
                    try {
                        // The file's length and name go along with the audio part, and both
                        // failure paths below log these same two values.
                        params.put("fileLength", file.length());
                        //fileName为文件名称
                        params.put("fileName", file.getName());
                        params.put("voice", file, "audio/mp3");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        callback.failed(-1001, "录音文件不存在！");
                        return;
                    }
                } else {
                    callback.failed(-1001, "录音文件不存在！");
                    return;
                }

                // The URL is recorded on the callback before the upload starts, so the callback
                // has it whichever way the request ends.
                callback.setUrl(ServiceUrls.LISTEN_FILE_CORRECT);

                httpRequest.upload(1, ServiceUrls.LISTEN_FILE_CORRECT, params,
                        new HttpHelper.Callback() {
                            @Override
                            public void success(final Object item, final int total,
                                                final int technicalRank, final String msg) {
                                // When total or technicalRank is nonzero, the local file name and
                                // length are sent to ErrorLogReporter, and technicalRank becomes
                                // the error code passed to the callback.
                                if (total == 0 && technicalRank == 0) {
                                    if (callback != null) {
                                        callback.success(item);
                                    }
                                    Log.d("uploadmp3", "##########" + "success##########" + item.toString());
                                } else {
                                    Log.d("uploadmp3", "##########" + "success failed msg##########" + msg);
                                    Log.d("uploadmp3", "##########" + "success 本地文件名：#########" + file.getName());
                                    ErrorLogReporter.getInstance().logError(0, "本地文件名：" + file.getName() + "本地文件长度：" + file.length(), "发送与接收字节对不上");
                                    if (callback != null) {
                                        callback.failed(technicalRank, msg);
                                    }
                                }
                            }

                            @Override
                            public void failed(int errorNo, String errorMsg) {
                                // Transport failures pass the helper's error number and message
                                // straight through, then log the file name and length just as a
                                // rejected reply does.
                                callback.failed(errorNo, errorMsg);
                                Log.d("uploadmp3", "########## 本地文件名：#########" + file.getName());
                                ErrorLogReporter.getInstance().logError(0, "本地文件名：" + file.getName() + "本地文件长度：" + file.length(), "发送与接收字节对不上");
                                Log.d("uploadmp3", "##########" + "failed msg##########" + errorMsg);
                            }
                        }, RecordSubmitPart.class, null);
            }
        }
    }

    /**
     * 提交对话练习，口语训练的结果
     */
    public static void submitWork(String answer, final RequestCallback callback) {
        // Routing is given by these two entries, the ServiceUrls class name and the submit action
        // constant, rather than by a URL string.
        HashMap<String, Object> urlParams = new HashMap<String, Object>();
        urlParams.put("REQUEST_MODULES", ServiceUrls.class.getName());

        Log.d("caldario", "#########submitWork json#############" + answer);
        urlParams.put("REQUEST_ACTION", ServiceUrls.LISTEN_SPEAK_SUBMIT);

        // Volley transport errors go to failed(VolleyError), and errors reported through the
        // response callback go to failed(int, String).
        AuthRequest request = new AuthRequest(Request.Method.POST, urlParams, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void error(int technicalRank, String errorDesc) {
                callback.failed(technicalRank, errorDesc);
            }

            @Override
            public void success(Object item, int total, int technicalRank,
                                String desc) {
                if (total == 0 && technicalRank == 0) {
                    if (callback != null) {
                        callback.success(item);
                    }
                } else {
                    if (callback != null) {
                        callback.failed(technicalRank, desc);
                    }
                }
            }

        }) {
            // The caller's answer string is sent as the raw POST body instead of form parameters.
            @Override
            public byte[] getBody() {
                return answer.getBytes();
            }
        };

        // The parse settings are applied before addRequest queues the request, and the reply is
        // parsed into LswUploadResult.
        request.setResponseDataType(2);
        request.setResponseClazz(LswUploadResult.class);
        ContextInitializer.getInstance().addRequest(request);
        // setUrl runs after queuing and reads the URL from the request object.
        callback.setUrl(request.getUrl());
    }

    /**
     * 查分数
     */
    public static void fetchScore(String workId, final RequestCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("REQUEST_MODULES", ServiceUrls.class.getName());
        params.put("REQUEST_ACTION", ServiceUrls.LISTEN_SPEAK_SCORE);
        // The work id is sent as text, so a null id becomes the string "null".
        params.put("doWorkId", "" + workId);

        // Unlike submitWork's AuthRequest, this HttpRequest is built without an explicit HTTP
        // method.
        HttpRequest request = new HttpRequest(params, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void error(int technicalRank, String errorDesc) {
                callback.failed(technicalRank, errorDesc);
            }

            @Override
            public void success(Object item, int total, int technicalRank,
                                String desc) {
                // This uses the same success rule as the other calls, but the callback is used
                // without a null check, so callers must pass one.
                if (total == 0 && technicalRank == 0) {
                    callback.success(item);
                } else {
                    callback.failed(technicalRank, desc);
                }
            }
        });

        // The reply is parsed into LswScoreResult before success or failure is reported.
        request.setResponseDataType(2);
        request.setResponseClazz(LswScoreResult.class);
        ContextInitializer.getInstance().addRequest(request);
        callback.setUrl(request.getUrl());
    }

}
