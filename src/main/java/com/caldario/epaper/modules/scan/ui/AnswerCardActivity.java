/*
 * Shows the two answer-card images of one scan and checks, off the UI thread, that both decode as
 * codes; only then are the two submit buttons enabled. Both buttons build an Answer from the
 * manager's ScanSession and hand it to AnswerCardManager.commit. The status button submits quietly
 * and closes at once with false, while the commit button waits for the reply and shows a success
 * dialog. Without a default class, the commit button first opens the join-class screen, and a
 * RESULT_OK return for request 1 submits again and closes on success. A failed decode offers only
 * a rescan, which deletes the scan folder.
 */
package com.caldario.epaper.modules.scan.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.bean.ModuleInfo;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.scan.answercard.AnswerCardManager;
import com.caldario.epaper.modules.scan.bean.AnswerCard;
import com.caldario.epaper.modules.scan.bean.HomeWorkCommitInfo;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.application.BaseApplication;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.JumpManager;
import com.caldario.mobilelib.widget.CustomDialog;
import com.google.zxing.Result;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zxing.decoding.ImageFileDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnswerCardActivity extends BaseActivity {
    private String logTag = "AnswerCardActivity";


    private ImageView ingImage, leftImage, rightImage;

    // 准备上传及上传失败扫描对象个数
    private TextView countText;
    private Button statusButton;
    private Button commitButton;
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Skips the memory cache and uses RGB_565, which stores two bytes per pixel instead of four,
     * to keep the two card images light in memory.
     */
    private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565).build();
    private View rightContainer;
    private List<AnswerCard> answerCards;
    private AnswerCardManager manager;
    /**
     * Image folder from the intent with a separator appended, so a card's file name can be
     * concatenated directly onto it.
     */
    private String rootPath;

    /**
     * It also hides the status button and stops the success dialog from opening the study record.
     */
    private boolean actionFlag = false;  //为true时只能提交作业

    @Override
    protected void preCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_answer_card;
    }

    @Override
    protected void findViews() {
        leftImage = (ImageView) findViewById(AppResources.IdRes.iv_left);
        rightImage = (ImageView) findViewById(AppResources.IdRes.iv_right);
        ingImage = (ImageView) findViewById(AppResources.IdRes.answer_card_ing);
        countText = (TextView) findViewById(AppResources.IdRes.tv_work_count_num);
        statusButton = (Button) findViewById(AppResources.IdRes.answer_card_status);
        commitButton = (Button) findViewById(AppResources.IdRes.answer_card_commit_work);

    }

    @Override
    protected void initEvent() {
        leftImage.setOnClickListener(clickListener);
        rightImage.setOnClickListener(clickListener);
        statusButton.setOnClickListener(clickListener);
        commitButton.setOnClickListener(clickListener);
    }

    /**
     * Reads the launch extras here, while the download info, module and position are read later in
     * submitAnswer.
     */
    @Override
    protected void init() {
        hideTitleBar();
        manager = AnswerCardManager.getInstance();
        Intent intent = getIntent();
        actionFlag = intent.getBooleanExtra("INTENT_FLAG_ACTION", false);
        rootPath = intent.getStringExtra("INTENT_FLAG_PATH")+ File.separator;
        CWLog.e(logTag, "root path = " + rootPath);
        // The card list arrives serialized in the intent, and loadData reads its first two
        // entries.
        answerCards = (List<AnswerCard>) intent.getSerializableExtra("INTENT_FLAG_OBJ_LIST");

    }

    @Override
    protected void loadData() {
        // The buttons stay disabled until decodeCards confirms that both images decode.
        statusButton.setEnabled(false);
        commitButton.setEnabled(false);
        if(actionFlag){
            // 只能够提交
            statusButton.setVisibility(View.GONE);
        }
        // Only indexes 0 and 1 are used, so the list must hold at least two cards: the left and
        // the right image.
        if(answerCards != null && answerCards.size() > 0){
            AnswerCard card0 = answerCards.get(0);
            AnswerCard card1 = answerCards.get(1);
            String path0 = "file://" + rootPath + card0.getAnswerCardName();
            String path1 = "file://" + rootPath + card1.getAnswerCardName();
            imagePaths.add(path0);
            imagePaths.add(path1);
            loadImage(leftImage, path0);
            loadImage(rightImage, path1);
            decodeCards(path0, path1);

        }
    }



    private void loadImage(final ImageView imageView, String path) {
        // Loads asynchronously, scaled toward 800x800, and sets the bitmap only on completion. On
        // failure or cancel the view keeps whatever it showed before.
        ImageLoader.getInstance().loadImage(path, new ImageSize(800, 800), imageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    public void decodeCards(final String path0, final String path1) {
        // 尝试识别答题卡
        executeOtherThread(new Runnable() {
            @Override
            public void run() {
                // Both files are always decoded, even when the first one fails, and both results
                // must be non-null before submission is allowed.
                Result scanResult1 = ImageFileDecoder.decode(path0);
                Result scanResult2 = ImageFileDecoder.decode(path1);
                CWLog.e(logTag, scanResult1 + " " + scanResult2);
                if (scanResult1 != null && scanResult2 != null) {
                    // 识别全部答题卡
                   enableButtons();
                } else {
                    showRecognizeFailure();
                }
            }
        }, 10);
    }

    /**
     * Posted to the UI thread because decodeCards calls it from the worker thread.
     */
    private void enableButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusButton.setEnabled(true);
                commitButton.setEnabled(true);
            }
        });
    }

    /**
     * Also posted to the UI thread. The dialog cannot be cancelled, so its rescan button, which
     * deletes the scan folder through goBack, is the only way out.
     */
    private void showRecognizeFailure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final CustomDialog dialog = new CustomDialog(AnswerCardActivity.this);
                dialog.setMessage("未能成功识别答题卡");
                dialog.setCancelable(false);
                dialog.setPositiveButton("重新扫描", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        goBack(null);
                        dialog.dismiss();
                    }
                }, true, getResources().getDrawable(AppResources.DrawableRes.dialog_floor_selector));
                dialog.show();
            }
        });
    }


    /**
     * Dispatches by view id: each image opens the browser at its index in imagePaths, and each
     * button starts one of the two submit paths.
     */
    private RepeatClickListener clickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View v) {
            int viewId = v.getId();
            if (viewId == AppResources.IdRes.iv_left) {
                JumpManager.openImageBrowser(AnswerCardActivity.this, AppResources.StringRes.go_back, imagePaths, 0);
            } else if (viewId == AppResources.IdRes.iv_right) {
                JumpManager.openImageBrowser(AnswerCardActivity.this, AppResources.StringRes.go_back, imagePaths, 1);
            }else if(viewId == AppResources.IdRes.answer_card_status){
                onStatusClick();
            }else if(viewId == AppResources.IdRes.answer_card_commit_work){
                onCommitClick();
            }
        }
    };

    /**
     * Submits without a dialog and without finishing on success, then closes at once with commited
     * set to false. The commit carries on in the manager, and its success callback does nothing
     * here. The pending counter is raised before any reply arrives.
     */
    public void onStatusClick() {
        // Checks the application's default class, not the ScanSession class; without one, only a
        // toast is shown.
        if (((EApplication) getBaseApplication()).getDefaultClazz() == null) {
            CWToast.makeText(this, "提交作业失败，未加入班级", Toast.LENGTH_LONG, true).setToastType(0).show();

        } else {
            submitAnswer(false, false);
            manager.increment();
            finishWithResult(false);
        }
    }

    /**
     * Unlike the status path, the screen stays open and the success dialog decides when to finish.
     * The counter is raised as soon as the request is sent, whatever its outcome.
     */
    public void onCommitClick() {
        if (((EApplication) getBaseApplication()).getDefaultClazz() == null) {
            showAddClassDialog();
        } else {
            submitAnswer(true, true);
            manager.increment();
        }
    }

    /**
     * onActivityResult answers a RESULT_OK for request 1 from the join-class screen by submitting
     * again.
     */
    private void showAddClassDialog() {
        // 还没有加入班级
        final CustomDialog dialog = new CustomDialog(this, false, false);
        dialog.setMessage(AppResources.StringRes.no_add_class_tip);
        dialog.setCancelable(true);
        dialog.setPositiveButton(getString(AppResources.StringRes.add_class), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityLauncher.startChangeClass(AppResources.StringRes.go_back, AnswerCardActivity.this, 1, 1);
            }
        }, true, getResources().getDrawable(AppResources.DrawableRes.dialog_floor_selector)).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as backing out of the join-class screen, submits nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // With the flags false and true, a success closes the screen with true and opens
                // the study record at once, without the dialog.
                case 1:
                    // 成功加入班级返回
                    submitAnswer(false, true);
                    break;
            }
        }
    }

    /**
     * The caller reads INTENT_FLAG_ACTION to learn whether the work was committed; false comes
     * from the status path.
     */
    public void finishWithResult(boolean commited) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_FLAG_ACTION", commited);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Called with null from the rescan dialog. It deletes the scan images before returning
     * RESULT_OK with no extras.
     */
    public void goBack(View v) {
        deleteTempFiles();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * File drops the trailing separator, so for a rootPath of /x/answer/media/ the parent is
     * /x/answer. That whole folder is deleted, not only the images folder.
     */
    private void deleteTempFiles() {
       File temp = new File(rootPath);
        String parent = temp.getParent();
        FileUtils.delete(parent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (rightContainer == null) {
            rightContainer = findViewById(AppResources.IdRes.contain_right);
        }
        // The counter lives in the singleton, so it outlives this activity and shows, in brackets,
        // the submissions started earlier, for example (3). A count of 0 hides both views, and the
        // check runs again each time the screen becomes visible.
        int count = manager.getCount();

        if (count == 0) {
            rightContainer.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        } else if (count > 0) {
            rightContainer.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countText.setText("(" + count + ")");
        }
    }

    /**
     * 提交作业或扫描
     *
     * @param showDialogSuccess true 提交结果弹出框
     * @param finishSuccess     true 提交成功后直接返回
     */
    private void submitAnswer(final boolean showDialogSuccess, final boolean finishSuccess) {
        // session.getClazz() must not be null. Any exception on the way, including that one, is
        // caught here, nothing is submitted and a failure toast is shown.
        try {

            // With no recorded cards, only a toast is shown and nothing is sent.
            if (!manager.hasCards()) {
                CWToast.makeText(this, "还没有扫码", Toast.LENGTH_LONG, true).setToastType(1).show();
            } else {
                long userId = ((BaseApplication) getApplication()).getUserInfo().getUserId();
                Intent intent = getIntent();
                Answer answer = new Answer();
                AnswerCardManager.ScanSession session = manager.getSession();
                answer.setCodeId(session.getCodeId());
                answer.setClassId("" + session.getClazz().getClassId());
                answer.setOldDoWorkId(session.getDoWorkId());

                // Missing extras give null download info, a null module and position 0.
                DownLoadInfo downLoadInfo = (DownLoadInfo) intent
                        .getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
                Module module = (Module) intent.getSerializableExtra("INTENT_FLAG_OBJ");
                int position = intent.getIntExtra("INTENT_FLAG_POSITION", 0);

                // The module built here carries one content entry. Its name is the session's
                // resource name, or the unit_test_txt string when that name is empty.
                if (module == null) {    // 新建练习没有
                    module = new Module();
                    ModuleInfo moduleInfo = new ModuleInfo();
                    moduleInfo.setModuleId(5);
                    List<ModuleContent> moduleContents = new ArrayList<ModuleContent>();
                    ModuleContent moduleContent = new ModuleContent();
                    //练习
                    moduleContent
                            .setResourceType("1f693f76-02f5-4a40-861d-a8503df5183f");

                    String resourceName = session.getResourceName();
                    resourceName = TextUtils.isEmpty(resourceName) ? getString(AppResources.StringRes.unit_test_txt) : resourceName;
                    moduleContent.setResourceName(resourceName);
                    moduleContents.add(moduleContent);
                    module.setModuleInfo(moduleInfo);
                    module.setResourceList(moduleContents);
                }

                HomeWorkCommitInfo commitInfo = new HomeWorkCommitInfo();
                commitInfo.setAnswer(answer);
                commitInfo.setmDownLoadInfo(downLoadInfo);
                commitInfo.setmModule(module);
                commitInfo.setPosition(position);
                commitInfo.setUserId(userId);
                // ServerErrorHandler receives the user id as text. Each failed override calls
                // super first, so the handler's own reaction runs before the toast added here.
                manager.commit(commitInfo, new ServerErrorHandler(this, ""+EApplication.getInstance().
                        getUserInfo().getUserId()) {

                    @Override
                    public void success() {
                        // showDialogSuccess takes priority: when both flags are true, as from the
                        // commit button, only the dialog is shown, and the dialog finishes the
                        // screen itself.
                        if (showDialogSuccess) {
                            showSubmitSuccess();
                        } else if (finishSuccess) {
                            finishWithResult(true);
                            ActivityLauncher.startStudyRecord(0, AnswerCardActivity.this,
                                    AppResources.StringRes.go_back, 0);
                        }
                    }

                    @Override
                    public void failed(int error, Object obj) {
                        super.failed(error, obj);
                        // For error codes 10004, 27 and 17 no further toast is shown, and only the
                        // super handler's reaction applies.
                        if (error != 10004 && error != 27 && error != 17) {
                            showToastError(error, obj);
                        }
                    }

                    @Override
                    public void failed(Object obj) {
                        super.failed(obj);
                        CWToast.makeText(AnswerCardActivity.this, AppResources.StringRes.submit_work_fail,
                                Toast.LENGTH_LONG, true).setToastType(0).show();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
            CWToast.makeText(this, AppResources.StringRes.submit_work_fail,
                    Toast.LENGTH_LONG, true).setToastType(0).show();
        }
    }

    /**
     * Every way out of the dialog, including cancel, finishes with commited set to true. Only
     * look_detail also opens the study record, and only when actionFlag is false.
     */
    private void showSubmitSuccess() {
        // 显示提交作业成功
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(AppResources.StringRes.submit_work_success);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithResult(true);
            }
        });
        dialog.setPositiveButton(AppResources.StringRes.look_detail, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult(true);
                if (!actionFlag) {
                    ActivityLauncher.startStudyRecord(0, AnswerCardActivity.this,
                            AppResources.StringRes.go_back, 1);
                    dialog.dismiss();
                }
            }
        }).setNegativeButton(AppResources.StringRes.i_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithResult(true);
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        // clear drops the cards and the folder and session id, so the next scan starts a new
        // folder, while pendingCount and the ScanSession stay as they are.
        super.onDestroy();
        // 清除试卷，但保留统计信息
        manager.clear();
    }
}
