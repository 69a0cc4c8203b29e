/*
 * Lazily created singleton that forwards many request calls unchanged to EpaperApi, reads answer
 * files as text, and builds and submits homework answer packages. The file reading and saving run
 * on TaskExecutor with a delay argument of 10, and their results are posted to mainHandler so
 * callers hear back on the main looper. saveWorkAnswer writes the answer's main JSON, an optional
 * reference-answer copy and the user-answer JSON under paths derived from dirName. It then either
 * zips the answer directory through zipWorkFile and hands the answer to AnswerSubmitter, or stores
 * it through StudyRecordDB. readFileText and readQrCodeUrls are synchronous helpers that swallow
 * failures rather than throw.
 */
package com.caldario.epaper.modules.epaper.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.util.EncodingDetectReader;
import com.caldario.epaper.modules.evaluate.bean.SubmitResult;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.dao.db.db.StudyRecordDB;
import com.caldario.epaper.modules.me.navigation.AnswerSubmitter;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerSubMitResultBean;
import com.caldario.epaper.modules.scan.bean.QRCodeInfo;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.bean.Main;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.caldario.mobilelib.utils.ZipHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class AnswerManager {

    /**
     * Shared instance; null until the first getInstance and again after release, so the next
     * getInstance builds a fresh one.
     */
    private static AnswerManager instance;

    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread; release clears
     * whatever is still queued on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private AnswerManager() {

    }

    /**
     * The unsynchronized null test avoids locking once the instance exists; createInstance
     * re-checks under the class lock, so two first callers racing in still end up sharing one
     * instance.
     */
    public static AnswerManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    private synchronized static void createInstance() {
        if (instance == null) {
            instance = new AnswerManager();
        }
    }

    /**
     * Pending posts are removed before the singleton is dropped, so queued callbacks from earlier
     * reads or saves never run; posts made later by background tasks that are still running are
     * not affected.
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        instance = null;
    }

    /**
     * This and the following submit/fetch methods up to submitBySevenIntsAndString are one-line
     * passthroughs: each hands its arguments, in the same order, to the EpaperApi method it calls,
     * and the callback gets whatever that call reports.
     */
    public void submitByPath(String path, RequestCallback callback) {
        EpaperApi.checkWorkIds(path, callback);
    }

    public void submitByPathAndInts(String path, int w, int work, int ww, RequestCallback callback) {
        EpaperApi.getUserProductInfo(path, w, work, ww, callback);
    }

    public void submitByTypeAndName(int type, int code, String name, RequestCallback callback) {
        EpaperApi.getPackageNames(type, code, name, callback);
    }

    public void submitWithData(String workId, String workType, Object data, RequestCallback callback) {
        EpaperApi.getCatelogs(workId, workType, data, callback);
    }

    public void fetchByCode(int code, RequestCallback callback) {
        EpaperApi.getEpaperInfoList(code, callback);
    }

    public void submitByLong(long workAnswer, int barCode, int wordsActivity, int lswUuid, RequestCallback callback) {
        EpaperApi.getEpaperInfoPage(workAnswer, barCode, wordsActivity, lswUuid, callback);
    }

    public void submitByCode(int code, RequestCallback callback) {
        EpaperApi.getUserEpagePage(code, callback);
    }

    public void submitWithDataAlt(String words, String aLongThan, Object activity, RequestCallback callback) {
        EpaperApi.getModules(words, aLongThan, activity, callback);
    }

    /**
     * Overload of submitByCode taking a text and flags; its RequestCallback parameter is named
     * pageNo but is passed on as the callback.
     */
    public void submitByCode(int id, String text, int flags, RequestCallback pageNo) {
        EpaperApi.queryProductStatus(id, text, flags, pageNo);
    }

    public void submitIndexedRecord(int index, int type, int grade, String reason, int extension, int accessory, RequestCallback callback) {
        EpaperApi.getSubjects(index, type, grade, reason, extension, accessory, callback);
    }

    public void submitByFourInts(int first, int second, int third, int fourth, RequestCallback callback) {
        EpaperApi.getMyWorkPage(first, second, third, fourth, callback);
    }

    public void submitBySevenIntsAndTwoStrings(int first, int second, int third, int fourth, int fifth, int sixth,
                                               int seventh, String text, String extra, RequestCallback callback) {
        EpaperApi.getNewBookPage(first, second, third, fourth, fifth, sixth, seventh, text, extra, callback);
    }

    public void submitBySevenIntsAndString(int first, int second, int third, int fourth, int fifth, int sixth,
                                           int seventh, String text, RequestCallback callback) {
        EpaperApi.getNewBookPageByApply(first, second, third, fourth, fifth, sixth, seventh, text, callback);
    }

    /**
     * Reads the whole file as text on a TaskExecutor thread and reports on the main thread:
     * failed(file_no_exist) when the path does not exist, failed(error_file) when the read throws
     * an IOException, and success with the text as a String once the read completes. The callback
     * may be null, in which case nothing is reported.
     */
    public void readFileAsync(final String path, final RequestCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Final so the main-thread Runnable posted at the end can read it after the worker
                // has filled it.
                final StringBuffer buffer = new StringBuffer();
                FileInputStream inputStream = null;
                File file = new File(path);
                if (!file.exists()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.failed(AppResources.StringRes.file_no_exist);
                            }
                        }
                    });
                    return;
                }
                BufferedReader reader = null;
                try {
                    inputStream = new FileInputStream(file);
                    // Bytes are decoded through EncodingDetectReader, which is given the platform
                    // default charset name, rather than through a fixed charset.
                    reader = new BufferedReader(new EncodingDetectReader(inputStream, Charset.defaultCharset().name()));
                    // The chunk size is available() clamped to 1..1024 characters: an empty file
                    // still gets a 1-char buffer, a 300-byte file reads in 300-char chunks and a
                    // 5000-byte file in 1024-char chunks. The estimate only sizes the buffer; the
                    // loop below keeps reading until read returns -1.
                    int blockSize = Math.max(1, Math.min(inputStream.available(), 1024));
                    char[] chars = new char[blockSize];
                    int len = 0;
                    while ((len = reader.read(chars, 0, blockSize)) != -1) {
                        buffer.append(new String(chars, 0, len));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.failed(AppResources.StringRes.error_file);
                            }
                        }
                    });
                    return;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception exception) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.failed(AppResources.StringRes.error_file);
                                }
                            }
                        });
                        exception.printStackTrace();
                    }
                }
                // Reached whenever the read loop itself did not throw; the collected text is
                // handed over as a single String.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CWLog.d("debug", "a1：" + buffer);
                        if (callback != null) {
                            callback.success(buffer.toString());
                        }
                    }
                });
            }
        }, 10);
    }

    /**
     * Parses the text from readFileAsync into the given type with Gson, on the main thread. If the
     * JSON is malformed, the caller gets failed(error_file).
     */
    public void readFileAsJson(String string, final Type type, final RequestCallback callback) {
        readFileAsync(string, new RequestCallback() {
            @Override
            public void success(Object t) {
                if (callback != null) {
                    try {
                        Gson gson = new Gson();
                        // String.valueOf turns the read result into the JSON input; Gson returns
                        // null for an empty string, so an empty file reaches the caller as
                        // success(null).
                        Object targetObj = gson.fromJson(String.valueOf(t), type);
                        callback.success(targetObj);
                    } catch (JsonSyntaxException jsonException) {
                        callback.failed(AppResources.StringRes.error_file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Read failures, in both the one-argument and the two-argument form, are passed
            // through unchanged.
            @Override
            public void failed(Object obj) {
                if (callback != null) {
                    callback.failed(obj);
                }
            }

            @Override
            public void failed(int statusCode, Object obj) {
                if (callback != null) {
                    callback.failed(statusCode, obj);
                }
            }
        });
    }

    /**
     * Forwards the path and callback unchanged to EpaperApi.getWorkText.
     */
    public void deleteByPath(String path, RequestCallback callback) {
        EpaperApi.getWorkText(path, callback);
    }

    /**
     * Blocking counterpart of readFileAsync's read loop. It returns "" when the file does not
     * exist or closing fails, and otherwise whatever text was read; after an IOException or any
     * other Throwable partway through, that is the partial text.
     */
    public String readFileText(String path) {
        String result = null;
        StringBuffer buffer = new StringBuffer();
        FileInputStream inputStream = null;
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new EncodingDetectReader(inputStream, Charset.defaultCharset().name()));
            // Same 1..1024 chunk clamp as in readFileAsync; the buffer size never limits how much
            // is read.
            int blockSize = Math.max(1, Math.min(inputStream.available(), 1024));
            char[] chars = new char[blockSize];
            int len = 0;
            while ((len = reader.read(chars, 0, blockSize)) != -1) {
                buffer.append(new String(chars, 0, len));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            // any other failure keeps the text read so far
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Returning from finally replaces any text already read with "" when a close
                // throws.
                return "";
            }
            // Assigned in finally so the buffer read so far is returned even after a caught read
            // failure.
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Reads the package's main JSON from EpaperPathUtils.getMainJsonPath, follows its QR-code file
     * name under the base directory, and joins the url of each QRCodeInfo whose type is 9 into one
     * comma-terminated string: two matches u1 and u2 give "u1,u2,". It returns "" when nothing
     * matches or either file is missing or unreadable; an exception keeps whatever was appended
     * before it.
     */
    public String readQrCodeUrls(String dirName, String path) {
        StringBuffer accessoryurl = new StringBuffer();
        try {
            String mainJsonPath = EpaperPathUtils.getMainJsonPath(dirName, path);
            Gson gson = new Gson();
            Main main = gson.fromJson(readFileText(mainJsonPath), Main.class);
            // A null Main, from a missing or empty main JSON, leaves the path pointing at the base
            // directory itself; readFileText then fails to open it as a file and the list below
            // comes out null instead of throwing.
            String mainPath = EpaperPathUtils.getBaseDir() + File.separator + (main == null ? "" : main.getQrCodeFile());
            Type listType = new TypeToken<List<QRCodeInfo>>() {
            }.getType();
            List<QRCodeInfo> list = gson.fromJson(readFileText(mainPath), listType);
            if (list != null) {
                for (QRCodeInfo info : list) {
                    if (info.getType() == 9) {
                        // Every match, including the last, is followed by a comma, so callers
                        // splitting on commas get a trailing empty piece.
                        accessoryurl.append(info.getUrl() + ",");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessoryurl.toString();
    }

    /**
     * Unlike the other passthroughs, this skips the call entirely when path is null, so the
     * callback is never invoked.
     */
    public void submitByPath(String path, int type, RequestCallback callback) {
        if (path != null) {
            EpaperApi.getWorkAnswers(path, type, callback);
        }
    }

    public void fetchByPath(String path, RequestCallback callback) {
        EpaperApi.getZipPackages(path, callback);
    }

    public void submitByTwoStrings(String first, String second, RequestCallback callback) {
        EpaperApi.getEpaperQRInfo(first, second, callback);
    }

    public void submitByFourStrings(String vid, String any, String radius, String value, RequestCallback length) {
        EpaperApi.getModuleQRInfo(vid, any, radius, value, length);
    }

    /**
     * Calls saveWorkAnswer with no explicit Gson type for workAnswers, with zipping enabled,
     * submit type 15 and no video version id.
     */
    public void saveWorkAnswerDefault(final long recordId, final String dirName, final Answer answer, final List workAnswers,
                                      final DownLoadInfo packageInfo, final Module module,
                                      final int resourceIndex, final RequestCallback callback) {
        saveWorkAnswer(recordId, dirName, answer, workAnswers, null, packageInfo, module, resourceIndex, true, 15, null, callback);
    }

    /**
     * Submits with SubmitResult as the target class; info is the serialized payload, which also
     * decides whether points are awarded in submitTyped.
     */
    public void submitResult(String recordId, int recordType, String info, int score, RequestCallback callback) {
        submitTyped(recordId, recordType, info, score, SubmitResult.class, callback);
    }


    /**
     * The answer's work id becomes the serialized payload and its content id the score, with
     * OnlineAnswerSubMitResultBean as the target class; answer must be non-null.
     */
    public void submitAnswer(String dirName, int accessoryurl, Answer answer, RequestCallback callback) {
        submitTyped(dirName, accessoryurl, answer.getWorkId(), answer.getContentId(), OnlineAnswerSubMitResultBean.class, callback);
    }

    /**
     * Sends through EpaperApi.submitAnswers and wraps the caller's callback. On success, unless
     * the payload is exactly "0", points are recorded through MeDao for the current user (id, real
     * name, RecordTypes.TYPE_WORK, score as text) before the result is passed on. serializeObj and
     * callback are dereferenced without checks, so both must be non-null.
     */
    public void submitTyped(String recordId, int recordType, final String serializeObj, final int score, Class targetClass, final RequestCallback callback) {

        EpaperApi.submitAnswers(recordId, recordType, serializeObj, targetClass, new RequestCallback() {
            @Override
            public void success(Object t) {
                if (!serializeObj.equals("0")) {
                    MeDao.getInstance().addPoint("" + EApplication.getInstance().getUserInfo().getUserId(), EApplication.getInstance().getUserInfo().getRealName(), RecordTypes.TYPE_WORK, "" + score);
                }
                callback.success(t);
            }

            @Override
            public void failed(int statusCode, Object exception) {
                // Status codes 5152 and 5158 get fixed replacement messages; any other code passes
                // the exception's String.valueOf text through.
                String errorMsg = String.valueOf(exception);
                if (statusCode == 5152) {//未加入班级
                    errorMsg = "未加入班级！";
                } else if (statusCode == 5158) {
                    errorMsg = "试卷编码不存在！";
                }
                // Copies this wrapper callback's getUrl() onto the caller's callback before either
                // failure form, so the caller sees the same URL.
                callback.setUrl(getUrl());
                callback.failed(statusCode, errorMsg);
            }

            @Override
            public void failed(Object exception) {
                callback.setUrl(getUrl());
                callback.failed(exception);
            }
        });
    }

    /**
     * Runs on TaskExecutor: fills in the answer's metadata, writes the answer's main JSON, an
     * optional reference answer and the user-answer JSON to the paths EpaperPathUtils derives from
     * dirName, then finishes in one of two ways. With isZip, the answer directory is zipped,
     * copied into the homework directory and unzipped there, and only after that unzip succeeds
     * does AnswerSubmitter submit it with recordId, mainHandler and submitType. Without isZip,
     * StudyRecordDB.insertWorkData stores the answer and success receives the long it returns. A
     * null answer does nothing and never calls back.
     */
    public void saveWorkAnswer(final long recordId, final String dirName, final Answer answer, final List workAnswers,
                               final Type answertype, final DownLoadInfo downLoadInfo, final Module module, final int resourceIndex,
                               final boolean isZip, final int submitType, final String videoVersionId, final RequestCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                if (answer != null) {
                    answer.setJsonVersion("1.0");
                    answer.setUserAnswer("userAnswer.json");
                    answer.setCreateTime(System.currentTimeMillis());
                    answer.setBrandId(EApplication.appId);
                    int moduleId = 0;
                    String accessoryurl = null;
                    if (module != null) {
                        // Whenever module is non-null, resourceIndex must be a valid index into
                        // its resource list, since the ModuleContent is read before any other
                        // check.
                        ModuleContent mc = module.getResourceList().get(resourceIndex);
                        moduleId = module.getModuleInfo().getModuleId();
                        // Only module ids 15, 123 and 124 get a reference answer. The source is
                        // the content's refAnswerFile under the base directory when that name is
                        // non-empty, otherwise its resource file resolved through getStoragePath;
                        // both cases set refAnswer to refAnswer.json.
                        if (moduleId == 15 || moduleId == 123 || moduleId == 124) {
                            if (mc.getRefAnswerFile() != null && mc.getRefAnswerFile().length() > 0) {
                                accessoryurl = EpaperPathUtils.getBaseDir() + File.separator + mc.getRefAnswerFile();
                                answer.setRefAnswer("refAnswer.json");
                            } else {
                                accessoryurl = EpaperPathUtils.getStoragePath(module.getResourceList().get(resourceIndex).getResourceFile());
                                answer.setRefAnswer("refAnswer.json");
                            }
                        }
                        answer.setResourceName(mc.getResourceName());
                        // A non-null videoVersionId takes precedence over the content's own
                        // version id.
                        if (videoVersionId != null) {
                            answer.setVersionId(videoVersionId);
                        } else {
                            answer.setVersionId(mc.getVersionId());
                        }
                        answer.setParentVersionId(mc.getParentVersionId());
                        answer.setModuleId(moduleId);
                        answer.setResourceType(mc.getResourceType());
                    }
                    if (downLoadInfo != null) {
                        answer.setPackageId(downLoadInfo.getBookId());
                        answer.setcId(downLoadInfo.getChapterId());
                    }
                    try {
                        // The main JSON is saved before setWorkAnswers runs below, so the file on
                        // disk does not include the workAnswers text; only the in-memory answer
                        // passed on later does.
                        FileUtils.save(gson.toJson(answer), EpaperPathUtils.getAnswerMainJsonPath(dirName));
                        if (accessoryurl != null) {//参考答案
                            // The target file is created if absent and then overwritten by copying
                            // the reference-answer source onto the same path.
                            File reg = new File(EpaperPathUtils.getRefAnswerJsonPath(dirName));
                            if (!reg.exists()) {
                                reg.createNewFile();
                            }
                            FileUtils.copyFile(accessoryurl, EpaperPathUtils.getRefAnswerJsonPath(dirName));
                        }

                        String json = null;
                        // With a null answertype, Gson serializes each list element by its runtime
                        // class; passing a Type fixes the element type used for serialization.
                        if (answertype == null) {
                            json = gson.toJson(workAnswers);
                        } else {
                            json = gson.toJson(workAnswers, answertype);
                        }
                        FileUtils.save(json, EpaperPathUtils.getUserAnswerJsonPath(dirName));

                        if (!TextUtils.isEmpty(json)) {
                            answer.setWorkAnswers(json);
                            if (isZip) {
                                // zipWorkFile returns null when zipping fails, and a zero-length
                                // archive is treated the same way, both ending in failed(null)
                                // below.
                                final String zipFile = zipWorkFile(dirName);
                                if (!TextUtils.isEmpty(zipFile) && new File(zipFile).length() > 0) {
                                    File file = new File(zipFile);
                                    final String target = EpaperPathUtils.getHomeworkDir() + File.separator + file.getName();
                                    FileUtils.copyFile(zipFile, target);
                                    // The homework-directory copy is the one unzipped, while
                                    // doWorkLocalPath is set to the original zip. The success
                                    // branch runs on whatever thread ZipHelper calls back on and
                                    // relies on AnswerSubmitter to report to the caller.
                                    ZipHelper.getInstance().unzip(target, EpaperPathUtils.getHomeworkDir(), new RequestCallback() {
                                        @Override
                                        public void success(Object t) {
                                            answer.setDoWorkLocalPath(zipFile);
                                            AnswerSubmitter.getInstance().submit(answer, recordId, callback, mainHandler, submitType);
                                        }

                                        @Override
                                        public void failed(Object obj) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.failed("压缩作业出错，请稍后重试");
                                                }
                                            });
                                        }

                                        @Override
                                        public void failed(int statusCode, Object obj) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.failed("压缩作业出错，请稍后重试");
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.failed(null);
                                        }
                                    });
                                }
                            } else {
                                // Without zipping, the answer directory itself is recorded as the
                                // local path before the answer is stored in the database.
                                answer.setDoWorkLocalPath(dirName);
                                final long insertWorkData = StudyRecordDB.insertWorkData(answer);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.success(insertWorkData);
                                    }
                                });
                            }
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.failed(AppResources.StringRes.read_answer_file_error);
                                }
                            });
                        }
                    } catch (IOException e) {
                        // An IOException from any of the saves or copies above ends in
                        // failed(error_file) on the main thread.
                        e.printStackTrace();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.failed(AppResources.StringRes.error_file);
                            }
                        });
                    }
                }
            }
        }, 10);
    }


    /**
     * Zips the single answer directory for dirName into a sibling archive named after it with
     * ".zip" appended, e.g. <answerDir> becomes <answerDir>.zip. It returns that archive path, or
     * null when ZipHelper reports failure.
     */
    public String zipWorkFile(String dirName) {
        List<String> filepaths = new ArrayList<String>();
        filepaths.add(EpaperPathUtils.getAnswerDir(dirName));
        String targetfile = filepaths.get(0) + ".zip";
        boolean zipped = ZipHelper.getInstance().zip(filepaths, targetfile);
        CWLog.d("debug", "生成zip包:" + zipped);
        if (!zipped) {
            return null;
        }
        return targetfile;
    }
}
