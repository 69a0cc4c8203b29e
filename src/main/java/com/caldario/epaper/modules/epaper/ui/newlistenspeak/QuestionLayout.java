package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.epaper.bean.Attachments;
import com.caldario.epaper.modules.epaper.bean.OptionDetail;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.mobilelib.utils.NumberUtils;
import com.caldario.mobilelib.utils.JumpManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The question area of the listen-speak exam: total time, the part title, the big stem, the small
 * and child stems, the pictures of the trunk, and the options of choice (type 1) and blank
 * (type 3) questions. Other question types are answered by recording and show no options.
 */
public class QuestionLayout extends LinearLayout {

    /**
     * Labels A to Z.
     */
    protected String[] optionLabels = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};

    private TextView totalTime;
    private TextView questionTitle;
    private TextView bigQuestionStem;
    private TextView smallQuestionStemTv;
    private WebView smallQuestionStem;
    private TextView childQuestionStem;
    private LinearLayout imgContainer;
    private LinearLayout optionsLayout;
    private View contentLayout;
    private View bgBigStem;
    private View bgQuestionContent;
    private TextView examEnd;

    private List<OptionInfo> options;
    private int optionType;
    private final List<View> optionViews = new ArrayList<View>();
    private OptionInfo selectedOption;
    private OptionInfo savedOption;

    public QuestionLayout(Context context) {
        this(context, null);
    }

    public QuestionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.listen_speak_question_layout, this);
        totalTime = (TextView) findViewById(AppResources.IdRes.tv_total_time);
        questionTitle = (TextView) findViewById(AppResources.IdRes.question_title);
        bigQuestionStem = (TextView) findViewById(AppResources.IdRes.big_question_stem);
        smallQuestionStemTv = (TextView) findViewById(AppResources.IdRes.small_question_stem_tv);
        smallQuestionStem = (WebView) findViewById(AppResources.IdRes.small_question_stem);
        smallQuestionStem.getSettings().setDefaultTextEncodingName("utf-8");
        smallQuestionStem.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        smallQuestionStem.setVerticalScrollBarEnabled(false);
        smallQuestionStem.setHorizontalScrollBarEnabled(false);
        smallQuestionStem.setBackgroundColor(0);
        childQuestionStem = (TextView) findViewById(AppResources.IdRes.child_question_stem);
        imgContainer = (LinearLayout) findViewById(AppResources.IdRes.img_container);
        optionsLayout = (LinearLayout) findViewById(AppResources.IdRes.options_layout);
        contentLayout = findViewById(AppResources.IdRes.ll_question_content);
        bgBigStem = findViewById(AppResources.IdRes.bg_big_stem);
        bgQuestionContent = findViewById(AppResources.IdRes.bg_question_content);
        examEnd = (TextView) findViewById(AppResources.IdRes.tv_exam_end);
    }

    public void setTitleVisibility(int visibility) {
        questionTitle.setVisibility(visibility);
    }

    public void setShowTotalTime(String time) {
        totalTime.setText(time);
    }

    /**
     * Both values are zero-based and shown one-based, e.g. part 0 and question 2 read as part one,
     * question 3.
     */
    public void setQuestionIndex(int partIndex, int questionIndex) {
        questionTitle.setText(getContext().getString(AppResources.StringRes.question_title,
                NumberUtils.toDisplayNumber(partIndex + 1), String.valueOf(questionIndex + 1)));
    }

    /**
     * Shows part partIndex from its start: the big stem and the title, with the small question
     * area emptied. Returns the type of question questionIndex of the part, or 0 when the part has
     * no such question.
     */
    public int loadPart(List<ResourceDetail> resourceList, int partIndex, int questionIndex, View seekBar) {
        if (resourceList == null || partIndex < 0 || partIndex >= resourceList.size()) {
            return 0;
        }
        ResourceDetail detail = resourceList.get(partIndex);
        examEnd.setVisibility(View.GONE);
        setContentVisibility(View.VISIBLE);
        resetQuestion();
        setQuestionIndex(partIndex, questionIndex);
        String content = detail.getTemplateSettings() == null ? null : detail.getTemplateSettings().getContent();
        if (TextUtils.isEmpty(content)) {
            bigQuestionStem.setVisibility(View.GONE);
        } else {
            bigQuestionStem.setText(content);
            bigQuestionStem.setVisibility(View.VISIBLE);
        }
        List<Questions> questions = detail.getQuestions();
        if (questions == null || questionIndex < 0 || questionIndex >= questions.size()) {
            return 0;
        }
        return questions.get(questionIndex).getType();
    }

    public String getBigStem() {
        return bigQuestionStem.getText().toString();
    }

    /**
     * While the big stem plays it is shown in black and the question greyed, and the other way
     * round afterwards.
     */
    public void setBigStemHighLight(boolean highLight) {
        int dark = getResources().getColor(AppResources.ColorRes.black);
        int light = getResources().getColor(AppResources.ColorRes.light_gray8);
        int white = getResources().getColor(AppResources.ColorRes.white);
        int layer = getResources().getColor(AppResources.ColorRes.layer_bg_);
        bigQuestionStem.setTextColor(highLight ? dark : light);
        bgBigStem.setBackgroundColor(highLight ? white : layer);
        bgQuestionContent.setBackgroundColor(highLight ? layer : white);
        smallQuestionStemTv.setTextColor(highLight ? light : dark);
        childQuestionStem.setTextColor(highLight ? light : dark);
    }

    /**
     * Stems holding a table, a picture or a blank are shown as HTML, others as text. An empty stem
     * hides both.
     */
    public void setSmallQuestionStem(String stem) {
        if (TextUtils.isEmpty(stem)) {
            smallQuestionStem.setVisibility(View.GONE);
            smallQuestionStemTv.setVisibility(View.GONE);
        } else if (stem.contains("<table") || stem.contains("<img") || stem.contains("{#blank#}")) {
            smallQuestionStem.loadDataWithBaseURL(null, ListenSpeakUtil.wrapInHtml(stem),
                    "text/html; charset=utf-8", "utf-8", null);
            smallQuestionStem.setVisibility(View.VISIBLE);
            smallQuestionStemTv.setVisibility(View.GONE);
        } else {
            smallQuestionStemTv.setText(stem);
            smallQuestionStemTv.setVisibility(View.VISIBLE);
            smallQuestionStem.setVisibility(View.GONE);
        }
    }

    /**
     * An empty stem hides the child stem. With hideTitle the part title stays hidden too.
     */
    public void setChildQuestionStem(String stem, boolean hideTitle) {
        if (TextUtils.isEmpty(stem)) {
            childQuestionStem.setVisibility(View.GONE);
        } else {
            childQuestionStem.setText(stem);
            childQuestionStem.setVisibility(View.VISIBLE);
        }
        if (hideTitle) {
            questionTitle.setVisibility(View.GONE);
        }
    }

    public void showSmallQuestionTrunk(OptionDetail trunk, View seekBar) {
        showTrunkImages(trunk);
    }

    public void showChildQuestionTrunk(OptionDetail trunk, View seekBar) {
        showTrunkImages(trunk);
    }

    /**
     * Shows the pictures (file type 1) of a trunk; a trunk without pictures hides the area.
     */
    private void showTrunkImages(OptionDetail trunk) {
        clearImages();
        if (trunk == null || trunk.getAttachments() == null) {
            setImageVisibility(View.GONE);
            return;
        }
        List<String> urls = new ArrayList<String>();
        for (Attachments attachment : trunk.getAttachments()) {
            if (attachment != null && attachment.getFileType() == 1 && !TextUtils.isEmpty(attachment.getUrl())) {
                urls.add(EpaperPathUtils.getFileUrl(attachment.getUrl()));
            }
        }
        for (int i = 0; i < urls.size(); i++) {
            addImage(urls.get(i), i, urls);
        }
        setImageVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void clearImages() {
        imgContainer.removeAllViews();
    }

    public void setImageVisibility(int visibility) {
        imgContainer.setVisibility(visibility);
    }

    /**
     * Adds one picture; tapping it opens all pictures of the list in the image browser at this
     * one.
     */
    public void addImage(String url, final int position, final List<String> urls) {
        ImageView imageView = (ImageView) View.inflate(getContext(), AppResources.LayoutRes.item_listen_speak_img, null);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JumpManager.openImageBrowser((Activity) getContext(), AppResources.StringRes.listen_speak,
                        new ArrayList<String>(urls), position);
            }
        });
        ImageLoader.getInstance().displayImage(url, imageView);
        imgContainer.addView(imageView);
        imgContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the options of a choice question (one row per option, labelled A, B, ...) or the
     * inputs of a blank question (one per option). Other types show no options. The options
     * start disabled until the answer phase.
     */
    public void loadOptionLayout(List<OptionInfo> options, int questionType) {
        removeOptionViews();
        this.options = options;
        this.optionType = questionType;
        selectedOption = null;
        savedOption = null;
        if (options == null || options.isEmpty() || (questionType != 1 && questionType != 3)) {
            return;
        }
        for (int i = 0; i < options.size(); i++) {
            final OptionInfo option = options.get(i);
            View optionView;
            if (questionType == 1) {
                TextView row = (TextView) View.inflate(getContext(), AppResources.LayoutRes.item_listen_speak_option, null);
                String label = i < optionLabels.length ? optionLabels[i] : String.valueOf(i + 1);
                row.setText(label + ". " + optionText(option));
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectOption(option);
                    }
                });
                optionView = row;
            } else {
                EditText blank = (EditText) View.inflate(getContext(), AppResources.LayoutRes.item_listen_speak_blank, null);
                blank.setHint(getContext().getString(AppResources.StringRes.ls_blank_hint, i + 1));
                optionView = blank;
            }
            optionView.setEnabled(false);
            optionViews.add(optionView);
            optionsLayout.addView(optionView);
        }
        optionsLayout.setVisibility(View.VISIBLE);
    }

    private String optionText(OptionInfo option) {
        if (option.getValue() != null && !option.getValue().isEmpty() && option.getValue().get(0) != null) {
            String body = option.getValue().get(0).getBody();
            return body == null ? "" : body;
        }
        return "";
    }

    private void selectOption(OptionInfo option) {
        selectedOption = option;
        for (int i = 0; i < optionViews.size(); i++) {
            optionViews.get(i).setSelected(options.get(i) == option);
        }
    }

    /**
     * Gets a blank question ready for typing: the first input takes the focus.
     */
    public void prepareOptions() {
        if (optionType == 3 && !optionViews.isEmpty()) {
            for (View view : optionViews) {
                view.setEnabled(true);
            }
            optionViews.get(0).requestFocus();
        }
    }

    public View getOptionsLayout() {
        return optionsLayout;
    }

    public void removeOptionViews() {
        optionsLayout.removeAllViews();
        optionsLayout.setVisibility(View.GONE);
        optionViews.clear();
    }

    public void setOptionsEnabled(boolean enabled) {
        for (View view : optionViews) {
            view.setEnabled(enabled);
        }
    }

    /**
     * -1 clears the choice.
     */
    public void setSelectedOption(int index) {
        if (options != null && index >= 0 && index < options.size()) {
            selectOption(options.get(index));
        } else {
            selectedOption = null;
            savedOption = null;
            for (View view : optionViews) {
                view.setSelected(false);
            }
        }
    }

    /**
     * Keeps the choice made when the answer time ends; later taps no longer change it.
     */
    public void saveSelectedOption() {
        savedOption = selectedOption;
    }

    /**
     * The chosen option of a choice question, or null when none was chosen.
     */
    public OptionInfo getChoicOptionInfo() {
        return savedOption != null ? savedOption : selectedOption;
    }

    /**
     * The texts typed into the blanks, one content per blank numbered from 0, with the option's
     * text as the reference answer. Null when the question has no blanks.
     */
    public List<AnswerContent> getBlankAnswer() {
        if (optionType != 3 || optionViews.isEmpty()) {
            return null;
        }
        List<AnswerContent> contents = new ArrayList<AnswerContent>();
        for (int i = 0; i < optionViews.size(); i++) {
            AnswerContent content = new AnswerContent();
            content.setSid(i);
            content.setContent(((EditText) optionViews.get(i)).getText().toString().trim());
            content.setRefAnswer(optionText(options.get(i)));
            contents.add(content);
        }
        return contents;
    }

    /**
     * Empties the small question area (stems, options and pictures) for the next question.
     */
    public void resetQuestion() {
        setSmallQuestionStem(null);
        childQuestionStem.setVisibility(View.GONE);
        removeOptionViews();
        clearImages();
    }

    public void setContentVisibility(int visibility) {
        contentLayout.setVisibility(visibility);
    }

    /**
     * The last part is over: the question area gives way to the end notice.
     */
    public void showEnd() {
        resetQuestion();
        setImageVisibility(View.GONE);
        setContentVisibility(View.GONE);
        examEnd.setGravity(Gravity.CENTER);
        examEnd.setVisibility(View.VISIBLE);
    }
}
