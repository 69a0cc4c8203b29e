/*
 * Runs the camera scan screen, which decodes QR codes live and photographs paper answer cards,
 * with the current mode (1, 2 or 3) held in the shared CameraManager. init reads the launch mode
 * and any answer passed in. onResume opens the camera, either at once or from surfaceCreated once
 * the surface exists. openCamera then creates the CaptureActivityHandler, which reports results
 * back through handleDecode. Decoded QR text goes to handleScanResult, which routes it and closes
 * the screen; answer-card photos are added to AnswerCardManager, and a SubmitEvent from the event
 * bus later commits them with the session's code and class.
 */
package com.caldario.epaper.modules.scan.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ModuleInfo;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.scan.adapter.BaseListAdapter;
import com.caldario.epaper.modules.scan.answercard.AnswerCardManager;
import com.caldario.epaper.modules.scan.answercard.AnswerCardManager.ScanSession;
import com.caldario.epaper.modules.scan.answercard.Navigator;
import com.caldario.epaper.modules.scan.answercard.PaperCodeWatcher;
import com.caldario.epaper.modules.scan.answercard.PaperCodeWatcher.CodeCallback;
import com.caldario.epaper.modules.scan.answercard.PaperCodeWatcher.CodeType;
import com.caldario.epaper.modules.scan.bean.HomeWorkCommitInfo;
import com.caldario.epaper.modules.scan.event.FinishEvent;
import com.caldario.epaper.modules.scan.event.SubmitEvent;
import com.caldario.epaper.modules.scan.request.ScanManager;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.application.BaseApplication;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.UrlUtils;
import com.caldario.mobilelib.utils.JumpManager;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zxing.callback.CaptureCallback;
import com.zxing.camera.BitmapUtils;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureActivityHandler;
import com.zxing.decoding.InactivityTimer;
import com.zxing.view.ViewfinderView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own surface callback, dialog-dismiss listener and decode callback, so the camera
 * lifecycle, the dialogs and the decoder all report back to this one object.
 */
public class CaptureActivity extends BaseActivity implements DialogInterface.OnDismissListener,
        SurfaceHolder.Callback,
        CaptureCallback

{

    private ViewGroup topLayout;
    private ViewGroup bottomLayout;
    private ViewfinderView viewfinderView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume reads it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in openCamera only while null and set back to null in onPause, so it is null
     * whenever the camera is closed; every message sent through it is guarded for that reason.
     */
    private CaptureActivityHandler handler;
    /**
     * Reset to null in onResume together with decodeFormats before openCamera builds the handler
     * from both.
     */
    private String characterSet;
    private Vector<BarcodeFormat> decodeFormats;
    private boolean playBeep;
    private boolean resumed;
    private TextView titleView;
    private Gallery tabGallery;
    /**
     * Shared AnswerCardManager singleton that holds the photographed cards; it is cleared in init
     * and again in onDestroy.
     */
    private AnswerCardManager scanManager;
    private CameraManager cameraMgr;
    private final String TAG = tag;
    private List<Clazz> classList;
    /**
     * Session for the current answer-card scan (code id, class, paper name), taken from
     * scanManager in init. The dialogs, submitHomework and onActivityResult all read or change it.
     */
    private ScanSession answerState;
    private TextView classNameView;
    private String answerCardTip = "";
    private String qrCardTip = "";
    /**
     * Base tab icon size in pixels, set to 35dp in init; the selected tab is drawn at twice this
     * in both directions.
     */
    private int itemHeight = 0;
    private int itemWidth = 0;
    /**
     * Gallery position of the selected tab, written by updateTab and read by the adapter to decide
     * which icon is drawn enlarged.
     */
    private int selectedIndex = 0;
    /**
     * One tab ImageView is built per entry, in order, and the entry's index is stored as the
     * view's tag.
     */
    private int[] tabImageResIds = {
            AppResources.DrawableRes.btn_scan_qrcode_selector,

    };
    private List<ImageView> tabImages = new ArrayList<ImageView>();

    private ProgressDialog progressDialog;
    /**
     * Becomes true once the cached class-list read finishes, whether or not it succeeded.
     * checkClassSelection uses it to tell "still loading" apart from "no classes".
     */
    private boolean classListLoaded = false;
    /**
     * True when the launch intent carried an answer. It skips the class and code dialog and lets a
     * photo be taken while offline.
     */
    private boolean hasAnswerExtra = false;
    /**
     * Last known connectivity; set in init and refreshed by networkReceiver on each connectivity
     * broadcast.
     */
    private boolean online;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_capture;
    }

    @Override
    protected void findViews() {
        topLayout = (ViewGroup) findViewById(AppResources.IdRes.top_layout);
        bottomLayout = (ViewGroup) findViewById(AppResources.IdRes.bottom_layout);
        viewfinderView = (ViewfinderView) findViewById(AppResources.IdRes.viewfinder_view);
        tabGallery = (Gallery) findViewById(AppResources.IdRes.bottom_vp);
        titleView = (TextView) findViewById(AppResources.IdRes.tv_title);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        // Keeps the screen bright while scanning. It is acquired in onResume and released in
        // onPause, so those two calls must stay paired.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        getPackageName());
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(AppResources.StringRes.sao_loading));
        progressDialog.setCanceledOnTouchOutside(false);

        viewfinderView.setTopText("将纸质报纸上的二维码放入扫描框内,即可自动识别电子报品牌");
    }

    @Override
    protected void initEvent() {
        EventBusManager.getDefault().register(this);
        findViewById(AppResources.IdRes.btn_close).setOnClickListener(closeClickListener);
        TabSelectListener tabSelectListener = new TabSelectListener();
        tabGallery.setOnItemClickListener(tabSelectListener);
        tabGallery.setOnItemSelectedListener(tabSelectListener);

    }

    @Override
    protected void init() {
        hideTitleBar();
        cameraMgr = CameraManager.getInstance(getApplication());
        Intent intent = getIntent();
        // Launch mode from the intent, defaulting to 1 when the extra is absent.
        int type = intent.getIntExtra("INTENT_FLAG_TYPE", 1);
        // mode 1: QR code, 2: answer card, 3: brand selection
        if (type == 2)
            viewfinderView.stopScanAnim();
        cameraMgr.setMode(type);
        scanManager = AnswerCardManager.getInstance();
        answerState = scanManager.getSession();
        // Emptied here, as onDestroy also does, so that cards left from an earlier screen don't
        // count toward the two-card step in handleDecode.
        scanManager.clear();
        answerCardTip = getString(AppResources.StringRes.answer_card_tip);
        qrCardTip = getString(AppResources.StringRes.qr_card_tip);
        itemWidth = itemHeight = DeviceUtils.dip2px(35.0F);
        try {
            // A cast failure or an error inside fillFrom is caught and logged, so the screen still
            // opens with whatever the session already held.
            Answer answer = (Answer) intent
                    .getSerializableExtra("INTENT_FLAG_ANSWER");
            if (answer != null) {
                hasAnswerExtra = true;
            }
            // Runs even when no answer extra was given; only hasAnswerExtra depends on the null
            // check.
            answerState.fillFrom(answer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Has to come after itemWidth and itemHeight are set, because each tab image takes its
        // initial layout size from them.
        initTabImages();
        tabGallery.setSpacing(20);
        tabGallery.setAnimation(AnimationUtils.loadAnimation(this, AppResources.AnimRes.scan_tab_in));
        // Hands back the prebuilt ImageView for each position instead of reusing convertView. It
        // resizes each call: with the 35dp base, the selected tab is 70dp square and the others
        // 35dp.
        tabGallery.setAdapter(new BaseListAdapter<ImageView>(tabImages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ImageView image = tabImages.get(position);
                Gallery.LayoutParams gl = (Gallery.LayoutParams) image.getLayoutParams();
                if (position != selectedIndex) {
                    gl.width = itemWidth;
                    gl.height = itemHeight;
                    image.setLayoutParams(gl);
                } else {
                    gl.width = itemWidth * 2;
                    gl.height = itemHeight * 2;
                    image.setLayoutParams(gl);
                }

                return image;
            }
        });

        // Applies the title, tip text and brand-tip visibility for the launch mode; for mode 2 it
        // also moves the tab gallery to the answer-card tab.
        updateModeViews();
        online = NetworkUtils.isOnline();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity broadcasts drive networkReceiver; the registration is undone in onDestroy.
        registerReceiver(networkReceiver, filter);
    }


    @Override
    protected void loadData() {
        loadClassList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(AppResources.IdRes.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // Surface survived the pause, so surfaceCreated won't fire again; the camera is opened
            // directly.
            openCamera(surfaceHolder, 0, 0);
        } else {
            surfaceHolder.addCallback(this);
            // Push buffers is the surface type the camera preview needs on older platform
            // versions; newer ones set it automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal (silent or vibrate) turns the beep flag off.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        resumed = true;
        wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Stops the decode loop before the camera driver closes so no decode is running
            // against a released camera; the handler is rebuilt by the next openCamera.
            handler.quitSynchronously();
            handler = null;
        }
        cameraMgr.closeDriver();
        wakeLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inactivityTimer.shutdown();
        EventBusManager.getDefault().unregister(this);
        scanManager.clear();
        AudioPlayer.getInstance().release();
        // Pairs with the registerReceiver call in init.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);

    }

    /**
     * Reads the class list cached under SHARE_KEY_CLASS_LIST. Both failure callbacks still set
     * classListLoaded and leave classList null, which checkClassSelection then treats as zero
     * classes.
     */
    private void loadClassList() {
        SharedPrefCache.getInstance().loadSerializable(
                "SHARE_KEY_CLASS_LIST", new RequestCallback() {
                    @Override
                    public void success(Object obj) {
                        classListLoaded = true;
                        classList = (List<Clazz>) obj;
                    }

                    @Override
                    public void failed(Object obj) {
                        classListLoaded = true;
                    }

                    @Override
                    public void failed(int type, Object obj) {
                        classListLoaded = true;
                    }
                });
    }

    /**
     * Runs when the answer-card tab is picked without an answer extra. Offline, it only shows the
     * no-connection text and stops the scan line. Online with a default class and a loaded list,
     * it stores that class in the session, then picks a dialog by list size. With 3 classes the
     * code dialog shows the class picker; with 1 it hides it; with 0 or a null list it asks the
     * user to add a class. A list still loading only shows a toast, and no default class leads
     * straight to the add-class dialog.
     */
    private void checkClassSelection() {
        if (online) {
            Clazz clazz = ((EApplication) getApplication()).getDefaultClazz();
            if (clazz != null) {
                if (classListLoaded) {
                    scanManager.getSession().setClazz(clazz);
                    int classListSize = classList != null ? classList.size()
                            : 0;
                    if (classListSize > 1)
                        showExamCodeDialog(true, clazz.getClassName());
                    else if (classListSize == 1) {
                        showExamCodeDialog(false, clazz.getClassName());
                    } else {
                        showAddClassDialog();
                    }
                } else {
                    Toast.makeText(this, "班级列表正在加载中,请稍后进入", Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                showAddClassDialog();
            }
        } else {
            viewfinderView.setText(getString(AppResources.StringRes.connect_disable));
            viewfinderView.stopScanAnim();
        }
    }

    private void showAddClassDialog() {
        // Both buttons move the gallery back to the QR tab and its title. Only the positive one
        // opens the class-change screen and closes this one.
        CustomDialog dialog = new CustomDialog(this, false, false);
        dialog.setMessage(AppResources.StringRes.no_add_class_tip);
        dialog.setCancelable(true);
        dialog.setPositiveButton(
                getString(AppResources.StringRes.add_class),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tabGallery.setSelection(0);
                        titleView.setText(AppResources.StringRes.sao_qrcode);
                        ActivityLauncher.startChangeClass(AppResources.StringRes.go_back, CaptureActivity.this, 1,
                                0);
                        dialog.dismiss();
                        CaptureActivity.this.finish();
                    }
                }, false).setNegativeButton(getString(AppResources.StringRes.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tabGallery.setSelection(0);
                        titleView.setText(AppResources.StringRes.sao_qrcode);
                    }
                }).show();
    }

    /**
     * RepeatClickListener invokes avertRepeatOnClick for the close button, and the id check makes
     * only that view finish the screen.
     */
    private RepeatClickListener closeClickListener = new RepeatClickListener() {

        @Override
        public void avertRepeatOnClick(View v) {
            if (v.getId() == AppResources.IdRes.btn_close) {
                finish();
            }
        }
    };

    /**
     * Handles taps on a tab image; the tag set in initTabImages gives its index. A tap on the
     * answer-card tab while that tab is already selected acts as the shutter and photographs the
     * card, before the switch animation and reselection run.
     */
    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index = (Integer) v.getTag();
            if (index == 1 && tabGallery.getSelectedItemPosition() == 1)
                captureAndDecodePhoto();
            animateTabSwitch(index);
            tabGallery.setSelection(index);
        }

    }

    /**
     * Reacts to gallery selection and clicks. Only selection changes decoding and may open the
     * class dialog; both paths go through updateTab.
     */
    private class TabSelectListener implements
            AdapterView.OnItemClickListener,
            AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            updateTab(adapterView, view, position, id);
            // The answer-card tab takes photos instead of live decoding. Decoding is disabled and
            // a decode_failed message is queued 20 ms later through the handler, then the class
            // and code check runs unless an answer was supplied.
            if (position == 1) {
                cameraMgr.setDecodeEnabled(false);
                if (handler != null)
                    handler.sendEmptyMessageDelayed(AppResources.IdRes.decode_failed, 20L);
                if (!hasAnswerExtra)
                    checkClassSelection();
            } else {
                // The QR tab decodes live only while online; offline it stays paused and shows the
                // no-connection text.
                if (online) {
                    viewfinderView.startScanAnim();
                    cameraMgr.setDecodeEnabled(true);
                } else {
                    viewfinderView.stopScanAnim();
                    cameraMgr.setDecodeEnabled(false);
                    viewfinderView.setText(getString(AppResources.StringRes.connect_disable));
                }
            }

            // Selects the same position once more 200 ms later, after the current selection
            // handling has finished.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabGallery.setSelection(position);
                }
            }, 200L);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            updateTab(parent, view, position, id);
        }

        /**
         * Records the selected position and redraws the adapter so the size swap in getView takes
         * effect. Position 0 switches to mode 1. Any other position switches to mode 2, and when
         * leaving mode 1 it first queues decode_failed and resets the answer session, so a new
         * card scan starts empty.
         */
        private void updateTab(AdapterView<?> parent, View view, int position,
                               long id) {
            selectedIndex = position;
            ((BaseListAdapter<ImageView>) tabGallery.getAdapter())
                    .notifyDataSetChanged();
            if (position == 0) {
                titleView.setText(AppResources.StringRes.sao_qrcode);
                switchMode(1);
                updateModeViews();
            } else {
                if (cameraMgr.getMode() == 1) {
                    if (handler != null)
                        handler.sendEmptyMessage(AppResources.IdRes.decode_failed);
                    answerState.reset();
                }
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(AppResources.StringRes.sao_answer_card);
                switchMode(2);
                updateModeViews();
            }
        }

    }

    private void initTabImages() {
        View.OnClickListener tabClickListener = new TabClickListener();
        tabGallery
                .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int i = 0;
        for (int id : tabImageResIds) {
            ImageView image = new ImageView(getApplicationContext());
            Gallery.LayoutParams gl = new Gallery.LayoutParams(itemWidth,
                    itemHeight);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(id);
            image.setLayoutParams(gl);
            image.setFocusable(true);
            image.setFocusableInTouchMode(true);
            image.setEnabled(true);
            image.setClickable(true);
            image.setTag(i);
            image.setOnClickListener(tabClickListener);
            tabImages.add(image);
            i++;
        }

    }

    /**
     * Builds an answer-card photo from the latest preview frame and hands it to handleDecode. It
     * returns early when offline without an answer extra, and when no preview data exists while
     * fewer than two cards are held.
     */
    private void captureAndDecodePhoto() {
        if (!hasAnswerExtra && !online) {
            return;
        }
        byte[] data = cameraMgr.getPreviewData();
        int scannedCount = scanManager.size();
        if (data == null && scannedCount < 2) {
            return;
        }
        CWLog.d(TAG, "开始拍照");
        Camera camera = cameraMgr.getCamera();
        ByteArrayOutputStream output = null;
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size preview = parameters.getPreviewSize();
            // The raw preview buffer is wrapped with the camera's preview format and size, then
            // compressed to JPEG at quality 70 over the whole frame, e.g. a 1280x720 preview gives
            // a 1280x720 JPEG.
            YuvImage yuv = new YuvImage(data, parameters.getPreviewFormat(),
                    preview.width, preview.height, null);
            output = new ByteArrayOutputStream(1024);
            yuv.compressToJpeg(new Rect(0, 0, yuv.getWidth(), yuv.getHeight()),
                    70, output);
            byte[] rawBmp = output.toByteArray();
            // Decoded with a 90-degree rotation so the bitmap is upright on the portrait screen
            // instead of sideways as the sensor delivers it.
            Bitmap bmp = BitmapUtils.decodeRotated(rawBmp, 90);
            // AZTEC marks a photo taken from the answer card preview
            Result temp = new Result(null, null, null, BarcodeFormat.AZTEC);
            // Runs the photo through the same callback as live decodes; the AZTEC marker plus mode
            // 2 sends it down the card branch of handleDecode.
            handleDecode(temp, bmp);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when conversion or decoding throws; close errors are only
            // logged.
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when the tapped index is already selected. Otherwise it plays out/in animations
     * on the first two visible gallery children, reversed between index 0 and index 1.
     */
    public void animateTabSwitch(int current) {
        if (current == tabGallery.getSelectedItemPosition()) {
            return;
        }
        Animation in = AnimationUtils.loadAnimation(this, AppResources.AnimRes.scan_tab_in);
        Animation out = AnimationUtils.loadAnimation(this, AppResources.AnimRes.scan_tab_out);
        ImageView curr = (ImageView) tabGallery.getChildAt(0);
        ImageView next = (ImageView) tabGallery.getChildAt(1);
        if (current == 0) {
            curr.startAnimation(out);
            next.startAnimation(in);
        } else if (current == 1) {
            curr.startAnimation(in);
            next.startAnimation(out);
        }
    }

    /**
     * Sets title, viewfinder tip and brand-tip visibility from the camera mode. Mode 3 hides the
     * bottom tab bar and leaves the viewfinder text untouched. Any mode other than 2 or 3 gets the
     * QR layout.
     */
    private void updateModeViews() {
        int mode = cameraMgr.getMode();
        if (mode == 2) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(AppResources.StringRes.sao_answer_card);
            viewfinderView.setText(answerCardTip);
            findViewById(AppResources.IdRes.tv_slect_brand_tip).setVisibility(View.INVISIBLE);
            findViewById(AppResources.IdRes.tv_select_brand).setVisibility(View.INVISIBLE);
            // Keeps the gallery in step when the screen was launched straight into answer-card
            // mode.
            tabGallery.setSelection(1);
        } else if (3 == mode) {
            bottomLayout.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(AppResources.StringRes.select_ele_brand);
            findViewById(AppResources.IdRes.tv_slect_brand_tip).setVisibility(View.VISIBLE);
            findViewById(AppResources.IdRes.tv_select_brand).setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(AppResources.StringRes.sao_qrcode);
            viewfinderView.setText(qrCardTip);
            findViewById(AppResources.IdRes.tv_slect_brand_tip).setVisibility(View.INVISIBLE);
            findViewById(AppResources.IdRes.tv_select_brand).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Event bus delivery of SubmitEvent, available because initEvent registered this object; it
     * starts the commit of the scanned cards.
     */
    public void onEventMainThread(SubmitEvent e) {
        submitHomework(e);
    }

    /**
     * Closes the screen when another part of the app posts FinishEvent.
     */
    public void onEventMainThread(FinishEvent e) {
        finish();
    }

    /**
     * Commits the scanned cards with the session's code id and class. It stops with a toast when
     * the manager holds no cards. Any exception while building the request, such as a session with
     * no class, is caught and logged, so nothing is submitted.
     */
    private void submitHomework(SubmitEvent event) {
        try {
            if (!scanManager.hasCards()) {
                CWToast.makeText(CaptureActivity.this, "还没有扫码", Toast.LENGTH_LONG, true).setToastType(1)
                        .show();
                return;
            }
            long userId = ((BaseApplication) getApplication()).getUserInfo()
                    .getUserId();
            Intent data = getIntent();
            Answer commitAnswer = new Answer();
            commitAnswer.setCodeId(answerState.getCodeId());
            commitAnswer.setClassId(String.valueOf(
                    answerState.getClazz().getClassId()));

            DownLoadInfo info = (DownLoadInfo) data
                    .getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
            Module module = (Module) data
                    .getSerializableExtra("INTENT_FLAG_OBJ");
            int pos = data.getIntExtra("INTENT_FLAG_POSITION", 0);
            // Without a module extra, a default module is built with one content item so the
            // commit info is never missing a module.
            if (module == null) {
                module = new Module();
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleId(5);
                List<ModuleContent> moduleContentList = new ArrayList<ModuleContent>();
                ModuleContent moduleContent = new ModuleContent();
                moduleContent.setResourceType("1f693f76-02f5-4a40-861d-a8503df5183f");
                moduleContent.setResourceName("单元测试");
                moduleContentList.add(moduleContent);
                module.setModuleInfo(moduleInfo);
                module.setResourceList(moduleContentList);
            }
            HomeWorkCommitInfo homeWorkCommitInfo = new HomeWorkCommitInfo();
            homeWorkCommitInfo.setAnswer(commitAnswer);
            homeWorkCommitInfo.setmDownLoadInfo(info);
            homeWorkCommitInfo.setmModule(module);
            homeWorkCommitInfo.setPosition(pos);
            homeWorkCommitInfo.setUserId(userId);
            scanManager.commit(homeWorkCommitInfo,
                    new ServerErrorHandler(CaptureActivity.this,
                            "" + EApplication.getInstance().getUserInfo().getUserId()) {
                        @Override
                        public void success() {
                            // The success dialog appears only when the event asks for it;
                            // otherwise the commit ends silently.
                            if (event.isShowResult())
                                showSubmitSuccessDialog();
                        }

                        @Override
                        public void failed(int type, Object obj) {
                            // Lets ServerErrorHandler do its handling first, then shows this
                            // screen's error toast for the same type and payload.
                            super.failed(type, obj);
                            CaptureActivity.this.showToastError(type, obj);
                        }

                        @Override
                        public void failed(Object obj) {
                            CWToast.makeText(CaptureActivity.this,
                                    AppResources.StringRes.submit_work_fail, Toast.LENGTH_LONG, true).setToastType(0)
                                    .show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSubmitSuccessDialog() {
        // Pauses preview and scan animation before showing the result. Cancel and both buttons
        // close the screen, so scanning is never resumed from here.
        CustomDialog dialog = new CustomDialog(this);
        pauseScanning();
        dialog.setMessage(AppResources.StringRes.submit_work_success);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CaptureActivity.this.finish();
            }
        });
        dialog.setPositiveButton(AppResources.StringRes.look_detail,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes first and then starts the study-record screen from this
                        // activity.
                        CaptureActivity.this.finish();
                        ActivityLauncher.startStudyRecord(0, CaptureActivity.this, AppResources.StringRes.go_back, 0);
                    }
                }).setNegativeButton(AppResources.StringRes.i_know,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CaptureActivity.this.finish();
                    }
                }).show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Stores the top and bottom bar heights in CameraManager's static fields once the
            // layout has real sizes, which it doesn't have yet in findViews.
            CameraManager.topLayoutHeight = topLayout.getHeight();
            CameraManager.bottomLayoutHeight = bottomLayout.getHeight();
            int[] location = new int[2];
            titleView.getLocationInWindow(location);
            TextView view = (TextView) findViewById(AppResources.IdRes.tv_slect_brand_tip);
            int padding = DeviceUtils.dip2px(18.0F);
            Rect r = cameraMgr.getFramingRect();
            // Places the brand tip between the bottom of the title and the top of the framing
            // rect. E.g. a title at y 50 with height 48 and a frame top of 400 gives a top margin
            // of 98 and a height of 302. A null framing rect uses 0 as the bottom.
            Rect newRc = new Rect(padding, titleView.getHeight()
                    + location[1], DeviceUtils.getScreenWdith() - padding,
                    r == null ? 0 : r.top);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view
                    .getLayoutParams();
            lp.height = newRc.height();
            lp.topMargin = newRc.top;
            view.setText(AppResources.StringRes.select_ele_brand_tip);
            view.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showCameraError() {
        CWToast.makeText(this, AppResources.StringRes.no_camera_permission, Toast.LENGTH_LONG, true).setToastType(0)
                .show();

    }

    /**
     * Opens the camera driver on the given surface, passing 0 for both sizes from each caller. An
     * IO or runtime failure (for example, camera permission denied) shows a toast and returns,
     * leaving the handler null so no decoding starts.
     */
    private void openCamera(SurfaceHolder surfaceHolder, int sw, int sh) {
        try {
            cameraMgr.openDriver(surfaceHolder, sw, sh);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            showCameraError();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            showCameraError();
            return;
        }
        // Creates the decode handler once per open; it starts the preview-and-decode loop and
        // reports back through handleDecode.
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet, this);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second open when the flag is already set for this surface.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder, 0, 0);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume register the surface callback again instead of
        // opening the camera on a surface that is gone.
        hasSurface = false;

    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        // Null while paused or when the camera failed to open.
        return handler;
    }

    @Override
    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Receives both live decodes and photos from captureAndDecodePhoto, and recycles the bitmap on
     * every path it takes.
     */
    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        int mode = cameraMgr.getMode();
        if (rawResult.getBarcodeFormat() == BarcodeFormat.AZTEC && mode == 2) {
            if (mode == 1) {
                recycleBitmap(barcode);
                if (handler != null) {
                    handler.sendEmptyMessage(AppResources.IdRes.restart_preview);
                }
                return;
            }
            // Adds the photo to the manager and beeps. The result screen opens once the add
            // succeeded and the manager holds exactly two cards. Otherwise the user is prompted to
            // scan the next card and the preview restarts 3 s later.
            boolean isOk = scanManager.addCard(barcode, rawResult);
            AudioPlayer.getInstance().play(AppResources.RawRes.answer_card_beep, this,
                    null);
            if (isOk && scanManager.size() == 2) {
                Navigator.startAnswerCardResult(this, scanManager.getFolderPath(),
                        scanManager.getCards(), hasAnswerExtra);
            } else {
                CWToast.makeText(this, AppResources.StringRes.scan_next_tip,
                        Toast.LENGTH_LONG, true).setToastType(2).show();
                onReservedEvent(13000);
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(
                            AppResources.IdRes.restart_preview, 3000L);
                }
            }
        } else {
            // Live decodes that happen in answer-card mode are dropped; only AZTEC-marked photos
            // count there.
            if (mode == 2) {
                recycleBitmap(barcode);
                return;
            }
            handleScanResult(rawResult.getText());
        }
        recycleBitmap(barcode);
    }

    /**
     * Beeps and routes decoded QR text by mode and content, and the finally block closes the
     * screen on every path. That includes the empty-text return, whose 800 ms preview restart is
     * queued just before the screen finishes.
     */
    private void handleScanResult(String resultStr) {
        String host = null;
        Log.i("qrCode content is : ", resultStr);
        AudioPlayer.getInstance().play(AppResources.RawRes.beep, this, null);
        try {

            if (TextUtils.isEmpty(resultStr)) {
                CWToast.makeText(this, AppResources.StringRes.scan_not_support,
                        Toast.LENGTH_LONG, true).setToastType(0).show();
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(
                            AppResources.IdRes.restart_preview, 800L);

                }
                return;
            }

            URL url = null;
            // Text that isn't a valid URL leaves url and host null; routing then falls back to
            // substring and URL checks.
            try {
                url = new URL(resultStr);
                host = url.getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int mode = cameraMgr.getMode();
            switch (mode) {
                // Brand-selection mode does nothing with the text beyond closing the screen.
                case 3:
                    break;
                default:
                    CWLog.d("Scan", resultStr);
                    // The book and preview prefixes sit under the broader qr prefix, so they are
                    // tested inside this branch and anything else under the prefix opens as an
                    // e-paper.
                    if (resultStr.startsWith("http://ew.scanhost.example/qr")) {
                        Log.i("qrCode content is : ", resultStr);
                        if (resultStr.startsWith("http://ew.scanhost.example/qr/book")) {
                            // Takes the text after the last slash as a book id; a trailing segment
                            // of 123 gives id 123 and loads that book's info.
                            String bookId = resultStr.substring(resultStr
                                    .lastIndexOf("/") + 1);
                            int id = 0;
                            try {
                                id = Integer.valueOf(bookId);
                            } catch (Exception e) {
                                // not a numeric book id, id stays 0
                            }
                            // A non-numeric or zero id opens the scanned text as an in-app page
                            // instead of loading a book.
                            if (id == 0) {
                                Navigator.navigateTo(AppResources.StringRes.go_back, this, null,
                                        resultStr, true, null);
                            } else {
                                ScanManager
                                        .getInstance()
                                        .loadBookInfo(this, "" + id);
                            }
                        } else if (resultStr
                                .startsWith("http://ew.scanhost.example/qr/preview")) {
                            ScanManager.getInstance().downloadFromScan(this,
                                    resultStr);
                        } else {
                            Log.i(" resultStr else:", resultStr);
                            ScanManager.getInstance().openEpaperFromScan(this, resultStr);
                        }
                        Log.i(" resultStr.startsWith:", resultStr);
                    } else {
                        Log.i("resultStr.startsWithre:", resultStr);
                        // Other scanned links are tried in order: a host containing the qr
                        // subdomain, any text containing the scan domain, then any URL. All three
                        // open in the web view. Plain text is shown in a centred toast.
                        if (url != null && host != null
                                && !TextUtils.isEmpty(host)
                                && host.contains("qr.scanhost.example")) {
                            Log.i("host.contains:", resultStr);

                            url.getPath();
                            openUrl(resultStr);
                        } else if (resultStr.contains("scanhost.example")) {
                            Log.i("ScanAcACTION_JUMP_URL:", resultStr);
                            openUrl(resultStr);
                        } else if (UrlUtils.isUrl(resultStr)) {
                            Log.i("BaseUtils.isNetUrl:", resultStr);
                            openUrl(resultStr);
                        } else {
                            Log.i("dbg else:", resultStr);
                            ToastUtil.INSTANCE.toastInCenter(getApplicationContext(), resultStr, Toast.LENGTH_LONG);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Log.i("dbg Exception:", String.valueOf(e.getMessage()));
            e.printStackTrace();
        } finally {
            finish();
        }

    }

    /**
     * Skips null bitmaps and ones already recycled, since several handleDecode paths reach here.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void onReservedEvent(int event) {
    }

    /**
     * Opens the scanned address in the app's web page through JumpManager.
     */
    private void openUrl(String resultStr) {
        JumpManager.jumpToWeb(this, AppResources.StringRes.go_back, resultStr, null);
    }

    /**
     * Stores the mode, refreshes the viewfinder frame for it, sets the matching tip, and restarts
     * the preview so the decode loop runs under the new mode.
     */
    private void switchMode(int mode) {
        cameraMgr.setMode(mode);
        viewfinderView.refreshFrame();
        if (mode == 2)
            viewfinderView.setText(answerCardTip);
        else
            viewfinderView.setText(qrCardTip);

        if (handler != null)
            handler.sendEmptyMessage(AppResources.IdRes.restart_preview);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // A result carrying INTENT_FLAG_ACTION closes this screen; the class extra is still
            // read afterwards.
            if (data.getBooleanExtra("INTENT_FLAG_ACTION", false))
                finish();

            try {
                // Result from the class picker: the chosen class updates the dialog's class label
                // and the session. Errors while reading or applying it are logged and ignored.
                Clazz ca = (Clazz) data
                        .getSerializableExtra("INTENT_FLAG_OBJ");
                if (classNameView != null)
                    classNameView.setText(ca.getClassName());
                answerState.setClazz(ca);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for the paper code and shows the class and paper name. Scanning pauses while it is
     * open; because this activity is the dismiss listener, onDismiss resumes it. Canceling or the
     * negative button moves the gallery back to the QR tab.
     */
    private void showExamCodeDialog(boolean hasAddClass, String className) {
        final CustomDialog dialog = new CustomDialog(this, false, false);
        dialog.setOnDismissListener(this);
        pauseScanning();

        View view = LayoutInflater.from(this).inflate(
                AppResources.LayoutRes.dialog_exam_code, null);
        final EditText codeEdit = (EditText) view
                .findViewById(AppResources.IdRes.dialog_exam_code_et);
        classNameView = (TextView) view.findViewById(AppResources.IdRes.tv_select_class);
        final TextView testPaperNameView = (TextView) view
                .findViewById(AppResources.IdRes.tv_test_paper_name);

        PaperCodeWatcher watcher = new PaperCodeWatcher();
        watcher.setListener(new CodeCallback() {
            @Override
            public void onResult(int type, String msg) {
                // TYPE_INPUT locks the field while the watcher checks the code. Every other result
                // unlocks it, and a success or incomplete result stores the message as the paper
                // name in both the view and the session.
                if (type == CodeType.TYPE_INPUT) {
                    codeEdit.setEnabled(false);
                    codeEdit.clearFocus();
                } else {
                    codeEdit.setEnabled(true);
                    if (type == CodeType.TYPE_SUCCESS
                            || type == CodeType.TYPE_INCOMPLETE) {
                        testPaperNameView.setText(msg);
                        answerState.setResourceName(msg);
                    } else if (type == CodeType.TYPE_ERROR) {
                        CWToast.makeText(CaptureActivity.this, msg, Toast.LENGTH_LONG, true).setToastType(0)
                                .show();
                    }
                }

            }
        });
        codeEdit.addTextChangedListener(watcher);
        ScanSession curState = answerState;
        // Prefills a code already held by the session; 0 means none.
        if (curState.getCodeId() != 0L)
            codeEdit.setText("" + curState.getCodeId());
        // A class name already in the session takes precedence over the one passed in. This needs
        // the session's class to be non-null, which checkClassSelection sets just before calling.
        String parsedClassName = curState.getClazz().getClassName();
        if (!TextUtils.isEmpty(parsedClassName)) {
            className = parsedClassName;
        }
        classNameView.setText(className);
        // With only one class there is nothing to choose, so the picker row is hidden.
        if (!hasAddClass) {
            view.findViewById(AppResources.IdRes.ll_select_class).setVisibility(
                    View.GONE);
        }
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                tabGallery.setSelection(0);
            }
        });
        dialog.setContentView(view);
        dialog.setPositiveButton(getString(AppResources.StringRes.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Validation failures only show a toast, and the dialog is dismissed only
                        // when every check passes. The code must be at least 9 characters after
                        // trimming, so 12345678 is rejected, and the class and paper name must
                        // both be non-empty.
                        String code = codeEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(code) || code.length() < 9) {
                            CWToast.makeText(CaptureActivity.this,
                                    AppResources.StringRes.ansercard_code_must_not_empty,
                                    Toast.LENGTH_LONG, true).setToastType(1).show();

                        } else if (TextUtils.isEmpty(classNameView
                                .getText())) {
                            CWToast.makeText(CaptureActivity.this,
                                    AppResources.StringRes.class_is_not_select,
                                    Toast.LENGTH_LONG, true).setToastType(1).show();
                        } else if (TextUtils.isEmpty(testPaperNameView
                                .getText())) {
                            CWToast.makeText(CaptureActivity.this,
                                    AppResources.StringRes.test_paper_name_must_not_empty,
                                    Toast.LENGTH_LONG, true).setToastType(1).show();
                        } else {
                            dialog.dismiss();
                            // Stored only after dismiss, which has already triggered onDismiss and
                            // resumed scanning.
                            answerState.setCodeId(Long.valueOf(code));
                            onReservedEvent(10000);
                            return;
                        }
                    }
                }, false);
        dialog.setNegativeButton(AppResources.StringRes.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tabGallery.setSelection(0);
                        titleView.setText(AppResources.StringRes.sao_qrcode);

                    }
                });
        dialog.show();
        classNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard, then rereads the cached class list and opens the class
                // picker with the session's class as the current choice. The picked class comes
                // back through onActivityResult.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(classNameView.getWindowToken(), 0);
                SharedPrefCache.getInstance().loadSerializable(
                        "SHARE_KEY_CLASS_LIST",
                        new RequestCallback() {

                            @Override
                            public void success(Object obj) {
                                List<Clazz> classes = (List<Clazz>) obj;
                                Navigator.startSelectClass(0,
                                        CaptureActivity.this, 0, classes,
                                        answerState.getClazz());

                            }

                            @Override
                            public void failed(Object obj) {

                            }

                            @Override
                            public void failed(int type, Object obj) {

                            }
                        });

            }
        });
    }

    /**
     * Stops the scan line and the camera preview; exceptions, such as a camera that isn't open,
     * are logged and ignored.
     */
    public void pauseScanning() {
        try {
            viewfinderView.stopScanAnim();
            cameraMgr.getCamera().stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the preview, asks the handler for an auto-focus, and restarts the scan line except
     * in answer-card mode, which has no scan line.
     */
    public void resumeScanning() {
        try {
            Camera c = cameraMgr.getCamera();
            c.startPreview();
            if (handler != null) {
                handler.sendEmptyMessage(AppResources.IdRes.auto_focus);
            }
            if (cameraMgr.getMode() != 2)
                viewfinderView.startScanAnim();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        resumeScanning();
        // Reasserts the answer-card tab after a dialog closes while that tab is selected.
        if (tabGallery.getSelectedItemPosition() == 1)
            tabGallery.setSelection(1);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Updates online. When the connection returns, live decoding resumes outside
            // answer-card mode; in answer-card mode only the card tip comes back and the decode
            // flag is left as it is. When the connection drops, decoding and the scan line stop in
            // every mode.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                online = NetworkUtils.isOnline();
                if (online) {
                    if (cameraMgr.getMode() != 2) {
                        viewfinderView.startScanAnim();
                        cameraMgr.setDecodeEnabled(true);
                        viewfinderView.setText(getString(AppResources.StringRes.qr_card_tip));
                    } else {
                        viewfinderView.setText(answerCardTip);
                    }
                } else {
                    viewfinderView.stopScanAnim();
                    cameraMgr.setDecodeEnabled(false);
                    viewfinderView.setText(getString(AppResources.StringRes.connect_disable));
                }

            }
        }
    };
}
