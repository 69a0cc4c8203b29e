/*
 * Downloads one video identified by the "uuid" and "vuid" intent extras through the download SDK's
 * DownloadCenter and shows its progress. init first searches the center's stored download list for
 * a matching record whose file still exists. If one is found, the progress layout is hidden;
 * otherwise the observer is registered and a new download is requested. The observer then updates
 * the name, size, bar and circle as the center reports start, progress, stop and failure. Tapping
 * the progress layout pauses, resumes or restarts the download according to the info's state, and
 * onDestroy unregisters the observer.
 */
package com.caldario.epaper.modules.cordva;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.download.ProgressCircle;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;
import com.lecloud.sdk.download.control.DownloadCenter;
import com.lecloud.sdk.download.info.LeDownloadInfo;
import com.lecloud.sdk.download.observer.LeDownloadObserver;

import java.io.File;
import java.util.List;

public class VideoDownloadActivity extends BaseActivity{

    private String TAG = "VideoDownload";
    public static final String DOWN_INFO_PATH = "info_path";
    /**
     * These codes are compared with getDownloadState() in the click handler; the switch has no
     * case for 3 or 5, so a tap in those states does nothing.
     */
    public static final int DOWLOAD_STATE_DOWNLOADING = 1;
    public static final int DOWLOAD_STATE_STOP = 2;
    public static final int DOWLOAD_STATE_WAITING = 0;

    public static final int DOWLOAD_STATE_URL_REQUEST_FAILED = 6;
    public static final int DOWLOAD_STATE_FAILED = 4;
    public static final int DOWLOAD_STATE_NO_PERMISSION = 7;

    private LeDownloadInfo mLeDownloadInfo;
    private String downloadUid;
    private String downloadVid;
    private Context mContext;

    /**
     * 下载页面的View
     */

    private TextView mDownNameTv;
    private TextView mDownSizeTv;
    private ProgressCircle mDownProCir;

    private LinearLayout mDownStateLayout;
    private RelativeLayout mDownProLayout;
    private ProgressBar mDownProBar;

    private DownloadCenter mDownloadCenter;
    private List<LeDownloadInfo> mDownloadInfos;
    private String mPlayUrl;

    private boolean isDownloadStart = false;
    private boolean isDonnloadSuccess = false;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_video_download;
    }

    @Override
    protected void findViews() {
        mDownProLayout = (RelativeLayout) findViewById(AppResources.IdRes.down_vod_layout);
        mDownNameTv = (TextView) findViewById(AppResources.IdRes.directory_item_title_tv);
        mDownProBar = (ProgressBar) findViewById(AppResources.IdRes.directory_item_hor_pb);
        mDownSizeTv = (TextView) findViewById(AppResources.IdRes.size_tv);
        mDownProCir = (ProgressCircle) findViewById(AppResources.IdRes.directory_item_min_pb);
    }

    @Override
    protected void initEvent() {
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                finish();
            }
        });
    }

    /**
     * The button added as positive, labelled cancel, only dismisses. The one labelled OK
     * dismisses, sets RESULT_CANCELED and finishes the activity.
     */
    public void showConfirmDownloadDialog(Activity context, String msg) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setMessage(msg);
        dialog.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }).show();
    }

    @Override
    protected void init() {
        mContext = this;
        Intent intent = getIntent();
        mDownloadCenter = DownloadCenter.getInstances(getApplicationContext());
        setTitleText("视频下载");
        // If an extra is missing or the layout was not found, no download starts and
        // mLeDownloadInfo stays null, so taps on the layout are ignored.
        if (intent != null) {
            downloadUid = intent.getStringExtra("uuid");
            downloadVid = intent.getStringExtra("vuid");
            if (downloadUid != null && downloadVid != null && mDownProLayout != null) {
                if (isDownloaded(downloadUid, downloadVid)) {
                    isDonnloadSuccess = true;
                    mDownProLayout.setVisibility(View.GONE);
                } else {
                    isDonnloadSuccess = false;
                    mDownProLayout.setVisibility(View.VISIBLE);
                    // Registering before downloadVideo lets the first callbacks for this download
                    // reach the observer.
                    mDownloadCenter.registerDownloadObserver(observer);
                    mLeDownloadInfo = new LeDownloadInfo();
                    mLeDownloadInfo.setVu(downloadVid);
                    mLeDownloadInfo.setUu(downloadUid);
                    Log.i("VideoDownload","-----------------downloadVideo------------------uid:  " + downloadUid + "vid: " + downloadVid);
                    mDownloadCenter.downloadVideo(mLeDownloadInfo);
                }
            }
        }
        initClickEvent();
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering unconditionally also covers the branch where the file already existed and
        // the observer was never registered.
        if (mDownloadCenter != null) {
            mDownloadCenter.unregisterDownloadObserver(observer);
        }
    }

    private void initClickEvent(){
        mDownProLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLeDownloadInfo != null) {
                    // The state is read from the info object built in init. Pause and resume ask
                    // the download center to stop or resume, then update the views. Failed
                    // states cancel and then request the video again by uid and vid.
                    switch (mLeDownloadInfo.getDownloadState()) {
                        case VideoDownloadActivity.DOWLOAD_STATE_DOWNLOADING:
                        case VideoDownloadActivity.DOWLOAD_STATE_WAITING:// 暂停
                            mDownloadCenter.stopDownload(mLeDownloadInfo);
                            // The observer's methods are called directly so the bar and circle
                            // change on the tap itself.
                            observer.onDownloadStop(mLeDownloadInfo);
                            break;
                        case VideoDownloadActivity.DOWLOAD_STATE_STOP:// 开始
                            mDownloadCenter.resumeDownload(mLeDownloadInfo);
                            observer.onDownloadStart(mLeDownloadInfo);
                            break;
                        case VideoDownloadActivity.DOWLOAD_STATE_FAILED:
                        case VideoDownloadActivity.DOWLOAD_STATE_URL_REQUEST_FAILED:
                        case VideoDownloadActivity.DOWLOAD_STATE_NO_PERMISSION:
                            // onDownloadCancel is empty here, so only the new downloadVideo
                            // request has an effect; it passes an empty first argument along with
                            // the uid and vid.
                            observer.onDownloadCancel(mLeDownloadInfo);
                            mDownloadCenter.downloadVideo("",downloadUid, downloadVid);
                            break;
                    }
                }
            }
        });
    }


    /**
     * Field initializers run before init, so observer is already set when init registers it.
     */
    private LeDownloadObserver observer = new LeDownloadObserver() {

        @Override
        public void onDownloadWait(LeDownloadInfo info) {

        }

        @Override
        public void onDownloadSuccess(LeDownloadInfo info) {
            mDownProLayout.setVisibility(View.GONE);
            Log.i(TAG,"-----onDownloadSuccess----path" + info.getFileSavePath());
        }

        @Override
        public void onDownloadStop(LeDownloadInfo info) {
            Log.i(TAG, "onDownloadStop" + info.getFileName());
            mDownProBar.setProgress((int) info.getProgress());
            mDownProCir.stop();
        }

        @Override
        public void onDownloadStart(LeDownloadInfo info) {
            Log.i(TAG, "onDownloadStart" + info.getFileName());
            mDownProLayout.setVisibility(View.VISIBLE);
            mDownNameTv.setText(info.getFileName());
            // The file length in bytes is converted to megabytes and shown with " MB" appended.
            mDownSizeTv.setText(String.format("%.2f MB", info.getFileLength() / 1024f / 1024f));
            isDownloadStart = true;
            mDownProBar.setProgress(0);
            mDownProCir.setProgress(0);
            // The circle's progress is zeroed and its animation reset before restarting, so a
            // resumed download starts the circle from empty.
            mDownProCir.reset();
            mDownProCir.start();
        }

        @Override
        public void onDownloadProgress(LeDownloadInfo info) {
            Log.i(TAG, "onDownloadProgress" + info.getFileName() + ",progress:" + info.getProgress());
            mDownProBar.setProgress((int) info.getProgress());
            mDownProBar.setProgress((int) info.getProgress());
            // The bar takes the progress as an int while the circle takes it divided by 100, so a
            // progress of 37 gives bar 37 and circle 0.37.
            mDownProCir.setProgress(info.getProgress() / 100f);
        }

        @Override
        public void onDownloadInit(LeDownloadInfo info, String msg) {
            Log.i(TAG, "onDownloadInit" + info.getFileName() + ",length:" + info.getFileLength());
        }

        @Override
        public void onDownloadFailed(LeDownloadInfo info, String msg) {
            // Concatenating with "" turns a null message into the text "null" rather than
            // throwing.
            Toast.makeText(VideoDownloadActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
            mDownProBar.setProgress(0);
            mDownProCir.showFailed();
        }

        @Override
        public void onGetVideoInfoRate(LeDownloadInfo info, List<String> capList) {

        }

        @Override
        public void onDownloadCancel(LeDownloadInfo info) {

        }
    };

    /**
     * Matches with endsWith, so a stored id that only ends with the requested one also counts; for
     * example, a stored vu "x12345" matches the vid "2345". A match counts only if its saved file
     * still exists, and its path goes into mPlayUrl. A SQLiteException from the list or a
     * NullPointerException in the loop gives false.
     */
    private boolean isDownloaded(String uid, String vid) {
        try {
            mDownloadInfos = mDownloadCenter.getDownloadInfoList();
            if (mDownloadInfos != null && mDownloadInfos.size() > 0) {
                try {
                    for (int i = 0; i < mDownloadInfos.size(); i++) {
                        // This local shadows the field of the same name, so searching never
                        // changes the info that the click handler reads.
                        LeDownloadInfo mLeDownloadInfo = mDownloadInfos.get(i);
                        if (mLeDownloadInfo != null && mLeDownloadInfo.getUu() != null && mLeDownloadInfo.getVu() != null && mLeDownloadInfo.getUu().endsWith(uid) && mLeDownloadInfo.getVu().endsWith(vid)) {
                            if (mLeDownloadInfo.getFileSavePath() != null && new File(mLeDownloadInfo.getFileSavePath()).exists()) {
                                mPlayUrl = mLeDownloadInfo.getFileSavePath();
                                return true;
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            return false;
        }
        return false;
    }
}
