/*
 * Measures network speed with three probes that startTest launches together, all timed from the
 * shared startTime. An UploadManager upload of a local test.mp3 gives the read speed. An answer
 * submission through LswAnswerManager carrying the same path gives the speak speed. A
 * FileDownloader download saved as test.zip gives the download speed. Each probe's callback fills
 * its TextView and sets its done flag, and whichever callback finds all three flags set shows the
 * retest button and stops the timer, while a Handler ticking once per second marks any unfinished
 * probe as timed out after 30 ticks.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.api.LswAnswerManager;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.UploadManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ApiConfig;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NetTestActivity extends BaseActivity implements View.OnClickListener {

    private TextView readSpeedText;//阅读速度
    private TextView speakSpeedText;//朗读速度
    private TextView downSpeedText;//下载速度
    private TextView netNameText;//网络类型
    private TextView phoneTypeText;//手机类型
    private TextView osText;//手机系统版本
    private TextView versionText;//应用版本
    private Button netButton;//再次网络检测
    /**
     * Never changed in this class, so loadData and onClick always go on to run startTest.
     */
    private boolean testEnabled = true;
    /**
     * The three done flags are reset together in startTest; the retest button reappears only once
     * all three are true, whether by result, failure or timeout.
     */
    private boolean readDone = false;//阅读上报完成
    private boolean speakDone = false;//朗读上报完成
    private boolean downDone = false;//下载上报完成
    /**
     * Set once per run just before the probes start, so all three speeds measure elapsed time from
     * the same moment.
     */
    private long startTime;//开始时间
    private String mp3Path;//mp3的路径
    /**
     * Built as mp3Path + "#" + startTime, so each run has its own tag and upload callbacks from an
     * earlier run fail the tag check.
     */
    private String uploadTag;//本次上传的标记
    private BaseDownloadTask downloadTask;//下载任务
    /**
     * Used as the Message what code for the timer, not as a delay; the tick interval is the 1000
     * ms passed to sendEmptyMessageDelayed.
     */
    private final int timeoutMs = 10000;//定时器消息
    /**
     * Reset to 0 by startTest, so it counts only the ticks of the current run.
     */
    private int waitCount = 0;//已等待的秒数
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case timeoutMs://定时器
                    // startTest sends the first tick with no delay, so waitCount reaches 1 at once
                    // and 30 about 29 seconds after the start.
                    waitCount++;
                    // 每秒计数一次，满 30 次仍未完成的项目判定为超时
                    if (waitCount < 30) {
                        // The tick re-posts itself instead of using a repeating timer, so removing
                        // the one pending message is enough to stop the count.
                        timeoutHandler.sendEmptyMessageDelayed(timeoutMs, 1000);
                    } else {
                        // Only probes still pending get the timeout text; probes that already
                        // reported keep their result.
                        if (!readDone) {
                            readDone = true;
                            readSpeedText.setText("请求超时");
                        }
                        if (!speakDone) {
                            speakDone = true;
                            speakSpeedText.setText("请求超时");
                        }
                        if (!downDone) {
                            downDone = true;
                            downSpeedText.setText("请求超时");
                        }
                        // After the three branches above all flags are true, so this check passes
                        // here and the button is shown.
                        if (readDone && speakDone && downDone) {
                            netButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Registered with the shared UploadManager in init and removed in onDestroy, so it may also
     * see events for uploads started elsewhere; the tag check filters those out.
     */
    private UploadManager.UploadListener speedListener = new UploadManager.UploadListener() {

        @Override
        public void onProgress(final Object tag, long size, long current) {
        }

        @Override
        public void onSuccess(final Object tag, final String path) {
            // The listener is registered with the shared UploadManager, so only events tagged with
            // the current run's tag count. startTest passes mp3Path as path and a per-run tag.
            if (tag.toString().equals(uploadTag)) {
                readDone = true;
                // Integer division of 288000 by the elapsed milliseconds; for example 1440 ms
                // elapsed gives 200, shown as "200kb/s".
                long speed = 288000 / (System.currentTimeMillis() - startTime);
                readSpeedText.setText(speed + "kb/s");
                if (readDone && speakDone && downDone) {
                    netButton.setVisibility(View.VISIBLE);
                    // Stopping the timer once every probe has finished keeps it from later
                    // overwriting results with the timeout text.
                    if (timeoutHandler.hasMessages(timeoutMs)) {
                        timeoutHandler.removeMessages(timeoutMs);
                    }
                }
            }
        }

        @Override
        public void onFailure(final Object tag, final int code) {
            if (tag.toString().equals(uploadTag)) {
                readSpeedText.setText("上传失败");
                readDone = true;
                if (readDone && speakDone && downDone) {
                    netButton.setVisibility(View.VISIBLE);
                    if (timeoutHandler.hasMessages(timeoutMs)) {
                        timeoutHandler.removeMessages(timeoutMs);
                    }
                }
            }
        }
    };
    /**
     * Attached to each task built in startDownload; only completed and error set downDone, while
     * the other callbacks just log.
     */
    FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void completed(BaseDownloadTask task) {
            try {
                downDone = true;
                if (readDone && speakDone && downDone) {
                    netButton.setVisibility(View.VISIBLE);
                    if (timeoutHandler.hasMessages(timeoutMs)) {
                        timeoutHandler.removeMessages(timeoutMs);
                    }
                }
                // 1024000 over the elapsed milliseconds; values above 1000 are divided by 1000
                // again and shown as Mb/s. For example, 500 ms gives 2048, shown as "2Mb/s", and
                // 2000 ms gives 512, shown as "512kb/s".
                long speed = 1024000 / (System.currentTimeMillis() - startTime);
                if (speed > 1000) {
                    long speedMB = speed / 1000;
                    downSpeedText.setText(speedMB + "Mb/s");
                } else {
                    downSpeedText.setText(speed + "kb/s");
                }
                // The downloaded file is only used for timing, so it is deleted once the speed is
                // shown.
                String path = EpaperPathUtils.getDownloadDir() + File.separator + "test.zip";
                File file = new File(path);
                if (file.exists()) {
                    ShareImageUtil.deleteFile(file);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            downSpeedText.setText("下载失败");
            downDone = true;
            // Pauses the failed task; downDone is already set, so the timer will not mark this
            // probe again.
            task.pause();
            if (readDone && speakDone && downDone) {
                netButton.setVisibility(View.VISIBLE);
                if (timeoutHandler.hasMessages(timeoutMs)) {
                    timeoutHandler.removeMessages(timeoutMs);
                }
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            CWLog.d("down", "down_warn");
        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            CWLog.d("down", "down_penging");
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            CWLog.d("down", "down_connected");
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            CWLog.d("down", "down_connected");
        }
    };

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_net_test;
    }

    @Override
    protected void findViews() {
        readSpeedText = (TextView) findViewById(AppResources.IdRes.read_tv);
        speakSpeedText = (TextView) findViewById(AppResources.IdRes.speak_tv);
        downSpeedText = (TextView) findViewById(AppResources.IdRes.down_tv);
        netNameText = (TextView) findViewById(AppResources.IdRes.net_name_tv);
        phoneTypeText = (TextView) findViewById(AppResources.IdRes.phone_type_tv);
        osText = (TextView) findViewById(AppResources.IdRes.os_tv);
        versionText = (TextView) findViewById(AppResources.IdRes.ver_tv);
        netButton = (Button) findViewById(AppResources.IdRes.net_btn);
    }

    @Override
    protected void initEvent() {
        netButton.setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Registered here and removed in onDestroy; the upload started by startTest reports its
        // result only through this listener.
        UploadManager.getInstance().addListener(speedListener);
        setTitleText("网络测速");
    }

    @Override
    protected void loadData() {
        if (testEnabled) {
            startTest();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == AppResources.IdRes.net_btn) {
            if (testEnabled) {
                startTest();
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        UploadManager.getInstance().removeListener(speedListener);
        // Passing null clears every pending message and callback, ending the tick chain so it
        // cannot touch views after destruction.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (downloadTask != null) {
            // Pauses a download still in flight so its listener stops firing for this activity.
            downloadTask.pause();
        }
    }

    /**
     * 开始测试
     */
    public void startTest() {
        try {
            // Restarts the timer by removing any pending tick before sending a new one at once, so
            // a retest never runs two tick chains.
            waitCount = 0;
            timeoutHandler.removeMessages(timeoutMs);
            timeoutHandler.sendEmptyMessage(timeoutMs);
            netButton.setVisibility(View.GONE);
            readDone = false;
            speakDone = false;
            downDone = false;
            // With no connection, the else branch marks all probes finished with failure texts and
            // shows the button directly.
            if (NetworkUtils.isOnline()) {
                mp3Path = EpaperPathUtils.getDownloadDir() + File.separator + "test.mp3";
                startTime = System.currentTimeMillis();//获取当前时间
                readSpeedText.setText("检测中...");
                speakSpeedText.setText("检测中...");
                downSpeedText.setText("检测中...");
                netNameText.setText("检测中...");
                phoneTypeText.setText("检测中...");
                osText.setText("检测中...");
                versionText.setText("检测中...");
                // The probes need the mp3 on disk. If it is missing, the else branch copies it
                // from the bundled asset and calls startTest again, which then takes this branch.
                if (new File(mp3Path).exists()) {
                    uploadTag = mp3Path + "#" + startTime;
                    UploadManager.getInstance().upload(mp3Path, uploadTag);
                    uploadFile(mp3Path);
                    startDownload();
                    String version = getVersionName(this);
                    String netName = ErrorLogReporter.getInstance().getNetworkType(this);
                    netNameText.setText(netName);
                    osText.setText("Android" + android.os.Build.VERSION.RELEASE);
                    phoneTypeText.setText(android.os.Build.MODEL);
                    versionText.setText(version);
                } else {
                    String path = EpaperPathUtils.getDownloadDir() + File.separator + "test.mp3";
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    // If the asset copy fails, no probe is started, and the running timer later
                    // marks all three as timed out.
                    if (ShareImageUtil.fetchAsset(this, "test.mp3", file)) {
                        startTest();
                    }
                }
            } else {
                readDone = true;
                speakDone = true;
                downDone = true;
                String version = getVersionName(this);
                readSpeedText.setText("上传失败");
                speakSpeedText.setText("上传失败");
                downSpeedText.setText("下载失败");
                netNameText.setText("网络未连接");
                osText.setText("Android" + android.os.Build.VERSION.RELEASE);
                phoneTypeText.setText(android.os.Build.MODEL);
                versionText.setText(version);
                netButton.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取版本信息
     */
    private String getVersionName(Context context) {
        String name = "未知版本";
        try {
            // Formats versionName into the version string resource; any exception, such as a
            // missing package, leaves the default text.
            name = context.getString(AppResources.StringRes.version, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 上传文件
     */
    public void uploadFile(String mp3path) {
        // Builds an answer with a single content entry holding the mp3 path and submits it; the
        // time from startTime until success gives the speak speed.
        LswAnswer lswAnswer = new LswAnswer();
        // A random UUID per call gives each submission its own save id.
        String uuid = UUID.randomUUID().toString();
        lswAnswer.setWorkSaveUUid(uuid);
        lswAnswer.setRefScore(100);
        lswAnswer.setVersionId("925645624554");
        List<AnswerContent> list = new ArrayList<>();
        AnswerContent answerContent = new AnswerContent();
        answerContent.setContent(mp3path);
        list.add(answerContent);
        lswAnswer.setAnswerContents(list);
        lswAnswer.setAnswerType(5);

        // The handler is built with the current user's id as a string; results arrive in success
        // or in one of the two failed overloads.
        LswAnswerManager.getInstance().submitLswAnswer(lswAnswer, new ServerErrorHandler(this,getUserInfoBase().getUserId()+"") {
            @Override
            public void success(Object result) {
                // Same formula as the read speed: 288000 over the elapsed milliseconds since the
                // shared startTime.
                long speed = 288000 / (System.currentTimeMillis() - startTime);
                speakSpeedText.setText(speed + "kb/s");
                speakDone = true;
                if (readDone && speakDone && downDone) {
                    netButton.setVisibility(View.VISIBLE);
                    if (timeoutHandler.hasMessages(timeoutMs)) {
                        timeoutHandler.removeMessages(timeoutMs);
                    }
                }
            }

            @Override
            public void failed(int type, Object object) {
                // Runs the base handling first, then routes to failed(Object), so both failure
                // paths update the speak text and flags the same way.
                super.failed(type, object);
                failed(object);
            }

            @Override
            public void failed(Object result) {
                speakSpeedText.setText("上传失败");
                speakDone = true;
                if (readDone && speakDone && downDone) {
                    netButton.setVisibility(View.VISIBLE);
                    if (timeoutHandler.hasMessages(timeoutMs)) {
                        timeoutHandler.removeMessages(timeoutMs);
                    }
                }
            }
        });
    }

    /**
     * 开始下载
     */
    public void startDownload() {
        try {
            FileDownloader downloader = FileDownloader.getImpl();
            // Sets the network thread limit on the shared FileDownloader instance to 2.
            downloader.setMaxNetworkThreadCount(2);
            // A task still running from an earlier run is paused before a new one replaces it, so
            // two downloads do not share the bandwidth being measured.
            if (downloadTask != null && downloadTask.isRunning()) {
                downloadTask.pause();
            }
            // Force re-download keeps an existing test.zip from being reused, which would skip the
            // transfer being timed; the tag carries the creation time in milliseconds.
            downloadTask = downloader.create(ApiConfig.HOST + "/epaper/20171004165822/catalogue_6803_1081604_v1507107502.res")
                    .setPath(EpaperPathUtils.getDownloadDir() + File.separator + "test.zip")
                    .setCallbackProgressTimes(1).setTag((Object) ("test" + System.currentTimeMillis()))
                    .setForceReDownload(true).setListener(downloadListener);
            downloadTask.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
