/*
 * Shows the wrong questions of one submitted piece of work, given as an Answer in the intent.
 * preCreate reads the Answer, init sets the title and an optional teacher-comment button, and
 * loadData fetches the questions by its doWork id. On success setupPager builds a ViewPager and a
 * row of indicator dots, and showQuestion(0) fills the detail area. In the shown code, page
 * changes only move the dots. Choice-type questions (qtype up to 3) show a green reference answer
 * and a red user answer, which is an image for type 3. Types 6 and 7 show an example work, a score
 * and a merged answer image cached on disk. The analysis and example text appear only when the
 * application's current service detail has surplus above zero; otherwise an open-service prompt is
 * shown.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.me.adapter.WrongQuestionPagerAdapter;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.bean.WrongQuestion;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.BitmapUtils;
import com.caldario.mobilelib.utils.ImageLoaderManager;
import com.caldario.mobilelib.utils.ResourceOpener;
import com.caldario.mobilelib.utils.TaskExecutor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyWrongQuesActivity extends BaseActivity {
    /**
     * Never replaced: it is cleared and refilled on each successful load, and setupPager hands
     * this same list to the pager adapter.
     */
    private List<WrongQuestion> questions = new ArrayList<WrongQuestion>();
    /**
     * Index of the selected dot. It starts at 0 to match setCurrentItem(0).
     */
    private int                 currentPage;
    private ViewPager           questionPager;
    private LinearLayout        pointContainer;
    private ImageView           userAnswerImage;
    private TextView            refAnswerView, userAnswerView, analyzeView, exampleWorkView,
        openTipView, scoreView;
    /**
     * Set by the user-answer image load callbacks. A tap on the image opens a preview when true
     * and retries the load when false.
     */
    private boolean             imageLoaded;
    /**
     * Built once by buildImageOptions and then reused.
     */
    private DisplayImageOptions imageOptions;
    private View                progressBar, choiceQuesView, shortQuesView, myWorkLayout,
        noOpenView;
    private Answer              answer;
    private Button              toOpenButton;

    /**
     * Serves two views. The open-service button opens the services screen and closes this one. The
     * work layout opens the file whose path showQuestion stored in its tag.
     */
    View.OnClickListener        clickListener = new View.OnClickListener() {

                                                  @Override
                                                  public void onClick(View v) {
                                                      int vId = v.getId();
                                                      if (vId == AppResources.ViewIds.to_open_service) {
                                                          ActivityLauncher.startServices(
                                                              AppResources.StringRes.go_back,
                                                              MyWrongQuesActivity.this,
                                                              0);
                                                          finish();
                                                      } else if (v.getId() == AppResources.ViewIds.my_work_layout) {
                                                          Object obj = myWorkLayout.getTag();
                                                          if (obj != null
                                                              && !obj.toString().isEmpty()) {
                                                              ResourceOpener.openFile(
                                                                  MyWrongQuesActivity.this,
                                                                  AppResources.StringRes.go_back,
                                                                  obj.toString());
                                                          } else {
                                                              showToastAlert("资源不存在");
                                                          }
                                                      }
                                                  }
                                              };

    @Override
    protected void preCreate() {
        super.preCreate();
        // Expects the Answer under the INTENT_FLAG_OBJ extra; init and loadData read its fields.
        answer = (Answer) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_wrong_question;
    }

    @Override
    protected void findViews() {
        questionPager = (ViewPager) findViewById(AppResources.ViewIds.ques_view_pager);
        choiceQuesView = findViewById(AppResources.ViewIds.wrong_choice_ques_view);
        refAnswerView = (TextView) findViewById(AppResources.ViewIds.wrong_ques_ref_answer_tv);
        userAnswerView = (TextView) findViewById(AppResources.ViewIds.wrong_ques_user_answer_tv);
        progressBar = findViewById(AppResources.ViewIds.pro_bar_wrong_ques_img);
        userAnswerImage = (ImageView) findViewById(AppResources.ViewIds.wrong_ques_user_answer_iv);
        analyzeView = (TextView) findViewById(AppResources.ViewIds.wrong_ques_analyze_tv);
        noOpenView = findViewById(AppResources.ViewIds.no_open_view);
        openTipView = (TextView) findViewById(AppResources.ViewIds.open_tip_tv);
        toOpenButton = (Button) findViewById(AppResources.ViewIds.to_open_service);

        shortQuesView = findViewById(AppResources.ViewIds.wrong_short_ques_view);
        myWorkLayout = findViewById(AppResources.ViewIds.my_work_layout);
        scoreView = (TextView) findViewById(AppResources.ViewIds.my_composition_score);
        exampleWorkView = (TextView) findViewById(AppResources.ViewIds.wrong_example_work_tv);

        pointContainer = (LinearLayout) findViewById(AppResources.ViewIds.wrong_ques_bottom_point_view);
    }

    @Override
    protected void initEvent() {
        toOpenButton.setOnClickListener(clickListener);
        myWorkLayout.setOnClickListener(clickListener);
        questionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Moves the selection from dot currentPage to dot position. For example, paging
                // from 0 to 2 deselects child 0, selects child 2 and sets currentPage to 2.
                // currentPage changes only if the new dot exists.
                if (pointContainer.getChildCount() > 0) {
                    View pointView = pointContainer.getChildAt(currentPage);
                    if (pointView != null) {
                        pointView.setSelected(false);
                    }
                    pointView = pointContainer.getChildAt(position);
                    if (pointView != null) {
                        pointView.setSelected(true);
                        currentPage = position;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With an OK result for request 0, re-reads the application's service detail and updates
        // the analysis views.
        if (resultCode == RESULT_OK && requestCode == 0) {
            updateAnalyzeVisibility();
        }
    }

    @Override
    protected void init() {
        setTitleText(answer.getResourceName());
        // The teacher-comment button is enabled only for a non-empty comment, and it shows the
        // comment as a top toast.
        if (answer != null && answer.getComment() != null && answer.getComment().length() > 0) {
            setRightBtnBG(AppResources.ImageRes.icon_teacher_comment);
            setRightBtnEnable(true);
            setRightBtnListener(new RepeatClickListener() {

                @Override
                public void avertRepeatOnClick(View v) {
                    DialogUtils.showTopToast((Context) MyWrongQuesActivity.this, answer.getComment());
                }
            });
        }
    }

    @Override
    protected void loadData() {
        showMiddleProgressBar(getTitleText());
        MeDao.getInstance().getMyWrongQuestion(answer.getDoWorkId(),
            new ServerErrorHandler(this, EApplication.getInstance().getUserInfo()
                .getUserId() + "") {

                @SuppressWarnings("unchecked")
                @Override
                public void success(Object bean) {
                    List<WrongQuestion> questionList = (List<WrongQuestion>) bean;
                    // Cleared even when the result is null. setupPager then sees an empty list and
                    // leaves the pager as it is.
                    questions.clear();
                    if (questionList != null) {
                        questions.addAll(questionList);
                    }
                    setupPager();
                    hideMiddleProgressBar();
                }

                @Override
                public void failed(int code, Object msg) {
                    super.failed(code, msg);
                    showToastError(code, msg);
                    hideMiddleProgressBar();
                }

                @Override
                public void failed(Object msg) {
                    // Routes the one-argument failure to the coded form with -1, so both paths
                    // show the error toast and hide the progress bar.
                    failed(-1, msg);
                }
            });
    }

    /**
     * 初始化试题翻页控件
     */
    private void setupPager() {
        // An empty list leaves the pager and dots untouched.
        if (!questions.isEmpty()) {
            showQuestion(0);

            WrongQuestionPagerAdapter adapter = new WrongQuestionPagerAdapter(this, questions);
            questionPager.setAdapter(adapter);
            questionPager.setCurrentItem(0);
            int count = adapter.getPageCount();
            // A limit of count - 1 keeps every page alive. For example, 5 pages give a limit of 4,
            // so all pages stay built while paging.
            questionPager.setOffscreenPageLimit(count - 1);
            buildPageIndicator(count);
        }
    }

    /**
     * Fills the detail area for one question. An index outside the list does nothing, not even the
     * analysis check.
     */
    public void showQuestion(int index) {
        if (index >= 0 && index < questions.size()) {
            final WrongQuestion question = questions.get(index);
            int qType = question.getQtype();
            // Only types up to 3, 6 and 7 fill a section. Any other type only re-checks the
            // analysis visibility.
            if (qType <= 3) {
                choiceQuesView.setVisibility(View.VISIBLE);
                shortQuesView.setVisibility(View.GONE);
                // setText resets the label, and append then adds the coloured answer after it, so
                // the label reads "label + answer".
                refAnswerView.setText(AppResources.StringRes.ref_answer);

                // 显示参考答案
                final String refAnswer = question.getRefAnswer();
                if (!TextUtils.isEmpty(refAnswer)) {
                    SpannableString refSpan = new SpannableString(refAnswer);
                    refSpan.setSpan(
                        new ForegroundColorSpan(getResources().getColor(
                            AppResources.ColorRes.color_light_green)),
                        0,
                        refSpan.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    refAnswerView.append(refSpan);
                }

                // 显示用户作答
                userAnswerView.setText(AppResources.StringRes.user_answer);
                final String userAnswer = question.getUserAnswer();
                if (!TextUtils.isEmpty(userAnswer)) {
                    // For type 3, the user answer is an image URL, not text.
                    if (qType == 3) { // 显示作答图片
                        loadUserAnswerImage(userAnswer);
                        userAnswerImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A failed or unfinished load makes a tap retry the load instead
                                // of opening the preview.
                                if (imageLoaded) {
                                    ActivityLauncher.startImagePreview(
                                        MyWrongQuesActivity.this,
                                        AppResources.StringRes.go_back,
                                        userAnswer);
                                } else {
                                    loadUserAnswerImage(userAnswer);
                                }
                            }
                        });
                        userAnswerImage.setVisibility(View.VISIBLE);
                    } else {
                        SpannableString refSpan = new SpannableString(userAnswer);
                        refSpan.setSpan(
                            new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.score_red)),
                            0,
                            refSpan.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        userAnswerView.append(refSpan);

                        userAnswerImage.setVisibility(View.GONE);
                    }
                } else {
                    userAnswerImage.setVisibility(View.GONE);
                }

                final String solvingIdea = question.getSolvingIdea();
                if (!TextUtils.isEmpty(solvingIdea)) {
                    // The solving idea is parsed as HTML and inserted into a formatted string. An
                    // empty one clears the view instead.
                    analyzeView.setText(getString(AppResources.StringRes.question_analyze,
                        Html.fromHtml(solvingIdea)));
                } else {
                    analyzeView.setText("");
                }
            } else if (qType == 6
                || qType == 7) {
                shortQuesView.setVisibility(View.VISIBLE);
                choiceQuesView.setVisibility(View.GONE);
                exampleWorkView.setText(question.getRefAnswer());

                // The cache path is keyed on the user-answer URL joined with the doodle URL, so
                // each pair of layers gets its own merged file.
                final String userImgPath = ImageLoaderManager.getInstance().getCachePath(question.getUserAnswer() + question.getDoodleUrl());
                myWorkLayout.setTag("file://" + userImgPath);
                File imgFile = new File(userImgPath);
                // When no merged file exists yet, posts a task, delayed 10 ms, that loads both
                // images synchronously and saves their merge to that path. The tap target already
                // points at the path.
                if (!imgFile.exists()) {
                    TaskExecutor.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // ImageScaleType.NONE loads both images without scaling before they
                            // are merged.
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.NONE)
                                .build();
                            Bitmap userBmp = ImageLoader.getInstance().loadImageSync(question.getUserAnswer(), options);
                            Bitmap doodleBmp =
                                ImageLoader.getInstance().loadImageSync(question.getDoodleUrl(), options);
                            BitmapUtils.saveMerged(userBmp, doodleBmp, userImgPath);
                        }
                    }, 10);
                }

                // The score is shown followed by the 分 suffix.
                scoreView.setText(question.getScore() + "分");
            }

            // Runs for every shown question, so its visibility matches the current service detail.
            updateAnalyzeVisibility();
        }
    }

    /**
     * Decodes to the screen width by word_pic_height. The old bitmap is cleared first so a retry
     * does not show a stale image, and the progress bar is visible while loading.
     */
    private void loadUserAnswerImage(final String imageUrl) {
        ImageSize size = new ImageSize(
            DeviceUtils.getScreenWdith(),
            getResources().getDimensionPixelSize(AppResources.DimenIds.word_pic_height));
        userAnswerImage.setImageBitmap(null);
        ImageLoader.getInstance().loadImage(imageUrl, size, buildImageOptions(),
            new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failure resets imageLoaded, so the next tap retries instead of previewing.
                    imageLoaded = false;
                    progressBar.setVisibility(View.GONE);
                    showToastError(AppResources.StringRes.load_img_fail);
                    if (userAnswerImage != null) {
                        userAnswerImage.setImageResource(AppResources.ImageRes.lib_default_rect_failed);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoaded = true;
                    progressBar.setVisibility(View.GONE);
                    if (userAnswerImage != null) {
                        userAnswerImage.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        );
    }

    private DisplayImageOptions buildImageOptions() {
        if (imageOptions == null) {
            imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .showImageForEmptyUri(AppResources.ImageRes.lib_default_rect)
                .showImageOnFail(AppResources.ImageRes.lib_default_rect_failed)
                .build();
        }
        return imageOptions;
    }


    /**
     * Gates the analysis on the application's current service detail. A null detail or surplus of
     * 0 or less hides the analysis and example work and shows a prompt naming the service type,
     * which is empty when there is no detail.
     */
    private void updateAnalyzeVisibility() {
        EApplication app = (EApplication) getApplication();
        ServiceDetail detail = app.getServiceDetail();
        if (detail == null || detail.getSurplusData() <= 0) {
            noOpenView.setVisibility(View.VISIBLE);
            analyzeView.setVisibility(View.GONE);
            exampleWorkView.setVisibility(View.GONE);
            openTipView.setText(getString(AppResources.StringRes.no_open_to_look_analyze,
                detail == null ? "" : detail.getServiceTypeName()));
        } else {
            analyzeView.setVisibility(View.VISIBLE);
            exampleWorkView.setVisibility(View.VISIBLE);
            noOpenView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one 8dp dot per page with 5dp side margins, and selects the dot of the pager's
     * current item. Removing all views first keeps a reload from duplicating the dots.
     */
    private void buildPageIndicator(int count) {
        pointContainer.removeAllViews();
        for (int pos = 0; pos < count; pos++) {
            View pointView = View.inflate(this, AppResources.LayoutRes.item_wrong_ques_point, null);
            pointView.setSelected(pos == questionPager.getCurrentItem());
            int dp8 = DeviceUtils.dip2px(8.0F);
            int dp5 = DeviceUtils.dip2px(5.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp8, dp8);
            params.setMargins(dp5, 0, dp5, 0);
            pointView.setLayoutParams(params);
            pointContainer.addView(pointView, pos);
        }
    }
}
