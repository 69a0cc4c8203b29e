/*
 * Renders one long-conversation listening question and tracks the option chosen in each of its
 * small questions. It shows a numbered title, a big stem, a small stem, optional images and one
 * ChildQuestionLayout per small question. Each addChildQuestion call stores a new LswAnswer in the
 * shared answers map, keyed by question version id. It also wires a listener so that checking an
 * option in that child writes the option id into the stored record. getLswAnswersOfSamllQuestions
 * hands the map's records back to the caller, and clear() empties only the image and child
 * containers, never the map.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.longcoversation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.Attachments;
import com.caldario.epaper.modules.epaper.bean.OptionDetail;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.QuestionScore;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.widget.ScaleScreenImageView;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.mobilelib.utils.NumberUtils;
import com.caldario.mobilelib.utils.JumpManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LongCoversataionQuestionLayout extends LinearLayout {

    /**
     * Tag for the log line written when adding a separator under a child question fails.
     */
    private final String logTag = "QuestionLayout";
    protected TextView questionTitle;
    private TextView bigQuestionStem;
    protected TextView smallQuestionStemTv;
    protected WebView smallQuestionStem;
    public LinearLayout imgContainer;
    public LinearLayout stemLayout;
    public LinearLayout childQuestionContainer;
    protected View placeholderView = null;
    protected String[] optionLabels = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};

    protected int currentIndex = -1;

    protected OptionInfo selectedOption = null;

    private boolean highlighted = false;

    /**
     * Keyed by question version id. Entries are written by createAnswer and by the child check
     * listener, and read by getLswAnswersOfSamllQuestions. Entries for the same version id
     * overwrite each other, and clear() does not empty the map.
     */
    private HashMap<String, LswAnswer> answers;
    private View bgBigStem;
    private View bgQuestionContent;
    /**
     * Holds the latest values passed to addChildQuestion, so the check listener can still build a
     * record later when the map has no entry for a version id.
     */
    private ResourceDetail resourceDetail;
    private String workSaveUuid;
    private View rootQuestionLayout;

    public LongCoversataionQuestionLayout(Context context) {
        this(context, null);
    }

    public LongCoversataionQuestionLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongCoversataionQuestionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The map is created before the views are inflated and initialised, so it exists before
        // any child question can be added.
        answers=new HashMap<>();
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.listen_speak_long_conversation_question_layout, this);
        initViews();
    }

    private void initViews() {
        questionTitle = (TextView) findViewById(AppResources.IdRes.question_title);
        bigQuestionStem = (TextView) findViewById(AppResources.IdRes.big_question_stem);
        smallQuestionStemTv = (TextView) findViewById(AppResources.IdRes.small_question_stem_tv);
        smallQuestionStem = (WebView) findViewById(AppResources.IdRes.small_question_stem);
        // UTF-8 encoding, a single-column layout, no scrollbars and a fully transparent background
        // (colour 0) let the HTML stem look like the TextView stem around it.
        smallQuestionStem.getSettings().setDefaultTextEncodingName("utf-8");
        smallQuestionStem.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        smallQuestionStem.setVerticalScrollBarEnabled(false);
        smallQuestionStem.setVerticalScrollbarOverlay(false);
        smallQuestionStem.setHorizontalScrollBarEnabled(false);
        smallQuestionStem.setHorizontalScrollbarOverlay(false);
        smallQuestionStem.setBackgroundColor(0);
        imgContainer= (LinearLayout) findViewById(AppResources.IdRes.img_container);
        stemLayout = (LinearLayout) findViewById(AppResources.IdRes.ll_stem);
        childQuestionContainer= (LinearLayout) findViewById(AppResources.IdRes.child_question_layout_container);
        bgBigStem = findViewById(AppResources.IdRes.bg_big_stem);//大题题干的背景
        bgQuestionContent = findViewById(AppResources.IdRes.bg_question_content);//包含题干和题目的布局的背景。
        rootQuestionLayout = findViewById(AppResources.IdRes.root_question_layout);//根布局的本身

    }

    /**
     * 设置大题的题干内容
     * @param resourceDetail
     * @param currentIndex
     */
    public void setBigStemFromDetail(ResourceDetail resourceDetail, int currentIndex, int totleQueStemIndex) {
        // getTemplateSettings() is dereferenced directly, so the detail must carry template
        // settings.
        setBigStem(resourceDetail.getTemplateSettings().getContent(), currentIndex, totleQueStemIndex);
    }

    public void setBigStem(String content, int currentIndex, int totleQueStemIndex) {
        // The title is refreshed even when the content is empty; empty or null content only hides
        // the big stem.
        setTitle(currentIndex, totleQueStemIndex);
        if (TextUtils.isEmpty(content)) {
            bigQuestionStem.setVisibility(View.GONE);
        } else {
            bigQuestionStem.setText(content);
            bigQuestionStem.setVisibility(View.VISIBLE);
        }
    }

    public void setSmallQuestionStem(String smallQueStem) {
        if (TextUtils.isEmpty(smallQueStem)) {
            smallQuestionStem.setVisibility(View.GONE);
            smallQuestionStemTv.setVisibility(GONE);
        } else {
            // A stem that contains a table, an image tag or the blank marker is wrapped as HTML
            // and loaded into the WebView. Other stems go into the plain TextView. Exactly one of
            // the two views is visible afterwards, and both are hidden when the stem is empty.
            if (smallQueStem.contains("<table") || smallQueStem.contains("<img") || smallQueStem.contains("{#blank#}")) {
                String html = ListenSpeakUtil.wrapInHtml(smallQueStem);
                // A null base URL and an explicit UTF-8 MIME type make the WebView render the
                // wrapped HTML string from memory.
                smallQuestionStem.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                smallQuestionStem.setVisibility(View.VISIBLE);
                smallQuestionStemTv.setVisibility(GONE);
            } else {
                smallQuestionStemTv.setText(smallQueStem);
                smallQuestionStemTv.setVisibility(VISIBLE);
                smallQuestionStem.setVisibility(GONE);
            }
        }
    }

    /**
     * Both numbers are shifted to 1-based. The first goes through NumberUtils.toDisplayNumber and
     * the second is a plain digit, so currentIdx 0 and currentQueNum 2 fill the format with
     * toDisplayNumber(1) and "3".
     */
    public void setTitle(int currentIdx, int currentQueNum) {
        questionTitle.setText(getContext().getString(AppResources.StringRes
                .question_title, NumberUtils.toDisplayNumber(currentIdx + 1), String.valueOf(currentQueNum + 1)));
    }

    public void setTitleVisibility(int visibility) {
        questionTitle.setVisibility(visibility);
    }

    /**
     * Inflates one image item and loads its bitmap synchronously on the calling thread, sized to
     * screen width by the word_pic_height dimension. Clicking the item opens the image browser at
     * the given position, and the click handler casts the context to Activity.
     */
    public void addImage(String path , final int position, final List<String> list) {
        View itemView = (ScaleScreenImageView) View.inflate(getContext(), AppResources.LayoutRes
                .item_listen_speak_img, null);
        ((ScaleScreenImageView) itemView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is copied at click time, not when the image is added, so URLs appended
                // to it after this call still appear in the browser.
                JumpManager.openImageBrowser((Activity) getContext(),  AppResources.StringRes.listen_speak, new ArrayList<>(list),position);
            }
        });
        ImageSize imageSize = new ImageSize(DeviceUtils.
                getScreenWdith(), getResources().getDimensionPixelSize(AppResources.DimenIds.word_pic_height));
        if (itemView != null) {
            ((ScaleScreenImageView) itemView).setImageBitmap(ImageLoader.getInstance().loadImageSync(path,imageSize));
        }
        imgContainer.setVisibility(View.VISIBLE);
        imgContainer.addView(itemView);
    }

    public void clearImages() {
        imgContainer.removeAllViews();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }


    /**
     * Replaces the image area with the first image attachment (file type 1) that has a non-empty
     * URL. Later image URLs are only collected into the path list so the browser can page through
     * them. For attachments [image a, non-image, image b], a is displayed and a click opens the
     * browser at 0 over [a, b].
     */
    public void addAttachments(OptionDetail content, View v) {
        List<Attachments> attachmentsList = content.getAttachments();
        List<String> path = new ArrayList<>();
        clearImages();
        if (attachmentsList != null && !attachmentsList.isEmpty()) {
            for (int i = 0; i < attachmentsList.size(); i++) {
                Attachments attachments = attachmentsList.get(i);
                if (attachments != null) {
                    String s = attachments.getUrl();
                    if (!TextUtils.isEmpty(s)) {
                        if (attachments.getFileType() == 1) {
                            s = EpaperPathUtils.getFileUrl(s);
                            path.add(s);
                            // The size check lets only the first collected image create a view; it
                            // is added at position 0 with the same list that later URLs are
                            // appended to.
                            if (path != null && path.size() == 1) {
                                addImage(s, 0,path);
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * Only ChildQuestionLayout children are toggled; the separator lines mixed in between them are
     * skipped by the instanceof check.
     */
    public void setChildrenEnabled(boolean enabled){
        int childCount = childQuestionContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = childQuestionContainer.getChildAt(i);
            if (childView instanceof ChildQuestionLayout){
                ((ChildQuestionLayout)childView).setChildEnabled(enabled);
            }
        }
    }

    /**
     * The two branches are mirror images, swapping colours between the big stem and the
     * small-question area, so a change to one branch usually needs the matching change in the
     * other.
     */
    public void setBigStemHighLight( boolean isHighLight){
        if(isHighLight){
            bigQuestionStem.setTextColor(getResources().getColor(AppResources.ColorRes.black));//高亮显示题干，置灰题目
            bgBigStem.setBackgroundColor(getResources().getColor(AppResources.ColorRes.white));
            bgQuestionContent.setBackgroundColor(getResources().getColor(AppResources.ColorRes.layer_bg_));
            smallQuestionStemTv.setTextColor(getResources().getColor(AppResources.ColorRes.light_gray8));
        }else{
            bigQuestionStem.setTextColor(getResources().getColor(AppResources.ColorRes.light_gray8));//取消高亮显示题干，置亮题目
            bgBigStem.setBackgroundColor(getResources().getColor(AppResources.ColorRes.layer_bg_));
            bgQuestionContent.setBackgroundColor(getResources().getColor(AppResources.ColorRes.white));
            smallQuestionStemTv.setTextColor(getResources().getColor(AppResources.ColorRes.black));
        }

    }

    /**
     * 根据小题的版本id或去对应的小题，根据小题是否选中，确定选项的显示。实现渲染详情中选项的信息。
     * @param resourceDetail
     * @param currentQuestion
     * @param smallQueInfo
     * @param titleIndex
     * @param savedUUID
     * @param answerDatas
     * @param childCount
     */

    public void addChildQuestion(ResourceDetail resourceDetail, Questions currentQuestion, Questions smallQueInfo, int titleIndex, String savedUUID, List<LswAnswer> answerDatas,int childCount) {
        // Remembered for the check listener's fallback, which runs later and may need to build a
        // missing record.
        this.resourceDetail=resourceDetail;
        workSaveUuid=savedUUID;
        LswAnswer answer = null;
        //判断是否选择,如果有返回，这个小题对应的答案是什么，如果没有就是空。
        if (answerDatas != null) {
            // Takes the first saved answer whose version id matches this small question. The
            // candidate's version id must be non-null, and a missing match leaves answer null,
            // which is then passed to bindQuestion.
            for (int index = 0; index < answerDatas.size(); index++) {
                LswAnswer candidate = answerDatas.get(index);
                if (candidate.getVersionId().equals(smallQueInfo.getVersionId())) {
                    answer = candidate;
                    break;
                }
            }
        }
            //answers存储小题id和对应的答案
            createAnswer(resourceDetail,smallQueInfo,savedUUID);
             // The record created just above starts unanswered with empty content and replaces any
             // earlier map entry for this version id. The saved answer found in the loop is only
             // passed to the child for display.
             ChildQuestionLayout childQuestionLayout;
             childQuestionContainer.setVisibility(View.VISIBLE);
             childQuestionLayout = new ChildQuestionLayout(getContext());
             // On a check, the listener marks the mapped record as answered and writes the option
             // id into its first AnswerContent. If the version id is missing, it logs the map size
             // and builds a record from the remembered detail and UUID. That record is stored
             // under the question's version id and again under the reported questionVersionId.
             childQuestionLayout.setOnChildCheckListener(new ChildQuestionLayout.OnChildCheckListener() {
                 /**
                  *
                  * @param questionVersionId 这个是小题的对应的版本id
                  * @param optionId 该小题选中的选项id
                  * @param childQuestionCount 小题的数量
                  * @param childIndex 该小题的序号
                  */
                 @Override
                 public void onChildCheck(Questions currentQuestion,
                                  String questionVersionId,String optionId, int childQuestionCount, int childIndex) {
                     LswAnswer lswAnswer = answers.get(questionVersionId);
                     if(lswAnswer!=null){

                         lswAnswer.setAnswer(true);
                         List<AnswerContent> answerContents = lswAnswer.getAnswerContents();
                         if(answerContents!=null&&answerContents.size()>0){
                             answerContents.get(0).setContent(optionId);

                         }
                     }else{
                         ErrorLogReporter.getInstance().logError(0,"questionVersionId不在mAnswerLinkedHashMap中=="+answers.size(),"长对话页面");
                         LswAnswer answer = createAnswer(LongCoversataionQuestionLayout.this.resourceDetail,currentQuestion,workSaveUuid);
                         answer.setAnswer(true);
                         List<AnswerContent> answerContents = answer.getAnswerContents();
                         if(answerContents!=null&&answerContents.size()>0){
                             answerContents.get(0).setContent(optionId);

                         }
                         answers.put(questionVersionId,answer);
                     }
                 }
             });
//在该函数中会确定参数answer属于那个选项。
             childQuestionLayout.bindQuestion(smallQueInfo,titleIndex,answer);
             // Each call appends one child, so children appear in call order, and separators are
             // interleaved after them.
             childQuestionContainer.addView(childQuestionLayout);
            // The loop reduces to adding one separator after this child when titleIndex is not the
            // last index. With childCount 3, titleIndex 0 and 1 each get a line and 2 gets none;
            // with a single child no line is added.
            if (childCount > 1) {
                for (int index = 0; index < childCount; index++) {
                    if (index != childCount - 1) {
                        if (index == titleIndex) {
                            try {
                                 // Inflating against the container without attaching gives
                                 // LinearLayout.LayoutParams, which the next line's cast needs in
                                 // order to set the bottom margin.
                                 View tv = LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.def_line, childQuestionContainer, false);
                                ((LinearLayout.LayoutParams) tv.getLayoutParams()).bottomMargin = (int) getResources()
                                        .getDimension(AppResources.DimenIds.dp_10);
                                 childQuestionContainer.addView(tv);
                            } catch (Exception e) {
                                Log.e(logTag, "setChildContent:Exception ");
                                // A failure only skips the separator; the child question itself
                                // has already been added.
                                return;
                            }
                        }
                    }
                }
            }
        }


    /**
     * Builds a blank answer record for one small question and stores it in the map, overwriting
     * any entry with the same version id. It carries the UUID, answer type 2 for type-1 questions
     * only, upload state 1, and one AnswerContent with sid 0. The reference answer, reference
     * score and empty content are set below.
     */
    private LswAnswer createAnswer(ResourceDetail resourceDetail,Questions currentQuestion, String savedUuid) {
        LswAnswer answer = new LswAnswer();
        answer.setWorkSaveUUid(savedUuid);
        if (currentQuestion.getType() == 1) {
            answer.setAnswerType(2);
        }
        answer.setVersionId(currentQuestion.getVersionId());
        answer.setUploadState(1);
        List<AnswerContent> contents = new ArrayList<>();
        AnswerContent content = new AnswerContent();
        content.setSid(0);
        List<OptionInfo> options = currentQuestion.getOptions();
        if(options!=null && options.size()>0){
            for (int i = 0; i < options.size(); i++) {
                OptionInfo info = options.get(i);
                // If several options are marked as the answer, the loop keeps the id of the last
                // one.
                if(info.getIsAnswer() == 1){
                    //设置refAnswer的时候，应该设置为选项的id。
                    content.setRefAnswer(info.getId());
                }
            }
        }
        if(resourceDetail!=null){
            List<QuestionScore> scores = resourceDetail.getScores();
            if(scores!=null){
                for (int i = 0; i < scores.size(); i++) {
                    QuestionScore score = scores.get(i);
                    // When several score entries match the version id, the last one sets the
                    // reference score; with no match or a null resourceDetail, no score is set.
                    if(score.getQuestionVersionId().equals(currentQuestion.getVersionId())){
                        answer.setRefScore(score.getScore());
                    }
                }
            }
        }

        content.setContent("");
        contents.add(content);
        answer.setAnswerContents(contents);
        answer.setAnswer(false);
        answers.put(currentQuestion.getVersionId(),answer);
        return answer;
    }

    public void clear() {
        //清除所有图片
        imgContainer.removeAllViews();
        imgContainer.setVisibility(View.GONE);
        //清除所有的子问题
        childQuestionContainer.removeAllViews();
        childQuestionContainer.setVisibility(View.GONE);
    }

    public ArrayList<LswAnswer> getLswAnswersOfSamllQuestions() {
        // Records come back in HashMap iteration order, which need not match the order the
        // children were added. An empty map is logged but still returns an empty list.
        ArrayList<LswAnswer> lswAnswersOfSamllQuestions = new ArrayList<>();
        if(answers.size()<=0){
            ErrorLogReporter.getInstance().logError(0,"mAnswerLinkedHashMap的size为0","长对话页面");
        }
        for (Map.Entry<String, LswAnswer> entry : answers.entrySet()) {
            LswAnswer value = entry.getValue();
            lswAnswersOfSamllQuestions.add(value);
        }
        if(lswAnswersOfSamllQuestions.size()<=0){
            ErrorLogReporter.getInstance().logError(0,"getLswAnswersOfSamllQuestions lswAnswers的size为0","长对话页面");
        }
        return lswAnswersOfSamllQuestions;
    }

}
