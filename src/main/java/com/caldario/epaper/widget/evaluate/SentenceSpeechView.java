/*
 * Shows Sentence rows in a vertically scrolling column and keeps their colours, scores and scroll
 * position in step with practice, evaluation and whole-text playback. addSentenceViews discards
 * and re-inflates every row on each call, and tags each row with its Sentence so later calls can
 * find it. highlightSentence greys the rows and marks the playing one, and advanceScrollOffset
 * must run between sentences so the next first-time highlight scrolls past the rows already
 * played. applyEvaluateResult writes scores into the Sentence and its words, then re-renders that
 * row. Mode flags set through the setters act on the next render, except fillblank, which existing
 * rows also receive at once.
 */
package com.caldario.epaper.widget.evaluate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.evaluate.bean.Sentence;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.util.PopupUtil;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.widget.PlayStateView;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.Word;
import com.caldario.libs.utils.CWSys;

import java.util.ArrayList;
import java.util.List;

public class SentenceSpeechView extends BaseRepFrameLayout {
    private Handler handler = new Handler();
    /**
     * 跟读
     */
    private boolean stressMode = false;
    /**
     * 单词的字体高亮色
     */
    private int scoreColor;

    /**
     * Vertical column holding one inflated row per shown sentence; it is the only child of sv, and
     * highlightSentence and setFillblank walk its children by position.
     */
    private LinearLayout container;
    private List<Sentence> sentences;

    /**
     * The scroll bar is hidden; besides user drags, scrolling is driven by scroller through
     * computeScroll.
     */
    private ScrollView sv;

    /**
     * Score layouts of the rows built in result mode, in row order, so indexOfStressLayout can
     * turn a tapped layout into its row position; cleared on every rebuild.
     */
    private ArrayList<RelativeLayout> stressLayouts;

    /**
     * Receives play and score taps from result rows; while it is null those taps are ignored.
     */
    private StressClickListener stressListener;
    /**
     * Points at the score text of the result row being built; it is reassigned for each row during
     * a rebuild.
     */
    private TextView scoreText;
    /**
     * When true, and the rebuild is neither a single page nor whole-text playback, rows use the
     * result layout with a score badge.
     */
    private boolean allComplete = false;
    /**
     * Animates vertical scrolling; computeScroll copies its current position into sv.
     */
    private Scroller scroller;
    /**
     * Decides whether non-empty translations are shown when rows are built.
     */
    private boolean translateVisible = false;
    /**
     * Kept so that rows built later get the same fill-in-the-blank setting.
     */
    private boolean fillblank;

    public LinearLayout getContainer() {
        return container;
    }

    public ScrollView getScrollView() {
        return sv;
    }

    public SentenceSpeechView(Context context) {
        super(context);
        init();
    }

    public SentenceSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        init();
    }

    public SentenceSpeechView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init();
    }

    public void setInSentenceAll(boolean translateVisible) {
        this.translateVisible = translateVisible;
    }

    public void setStress(boolean stressMode) {
        this.stressMode = stressMode;
    }

    public void setStressInterFace(StressClickListener stress) {
        this.stressListener = stress;
    }

    public void setAllComplete(boolean allComplete) {
        this.allComplete = allComplete;
    }

    public interface StressClickListener {
        void onPlayClick(View view, RelativeLayout layout);

        void onScoreClick(View view, RelativeLayout layout);
    }

    /**
     * Reads the score highlight colour from XML and falls back to light grey; it runs before init,
     * so init sees the attribute value.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                AppResources.StyleableIds.speech_text_view);
        scoreColor = ta.getColor(
                AppResources.StyleableIds.speech_text_score_color, Color.LTGRAY);
        ta.recycle();

    }

    private void init() {
        stressLayouts = new ArrayList<>();
        container = new LinearLayout(getContext());
        sv = new ScrollView(getContext());
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundResource(AppResources.ColorRes.layer_bg_color);
        container.setPadding(0, com.caldario.epaper.util.ScreenUtils.dpToPx(getContext(), 7.0f), 0, 0);
        // The one-argument constructor skips readAttributes and leaves scoreColor at 0, so it gets
        // the same light grey default here.
        if (0 == scoreColor) {
            scoreColor = Color.LTGRAY;
        }
        scroller = new Scroller(getContext());
    }

    /**
     * Animates over 400 ms from the current vertical offset back to 0; invalidate starts the
     * computeScroll loop that moves sv.
     */
    public void scrollToTop() {
        scroller.startScroll(0, this.getScrollY(), 0, -this.getScrollY(), 400);
        invalidate();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Returns true while the animation runs; each frame moves sv to the new y and posts
        // another redraw until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            sv.scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * The list is held by reference, so later score and colour changes made by rendering and
     * applyEvaluateResult land in the caller's Sentence objects.
     */
    public void setSentences(List<Sentence> sentences, PlayStateView v, long currSpeechId) {
        this.sentences = sentences;
        bindPlayStateView(v, currSpeechId);
        renderSentences();
    }

    public void setFillblank(boolean fillblank) {
        this.fillblank = fillblank;
        // Before any sentences are set there are no rows to update; rows built later pick up the
        // stored flag.
        if (sentences != null) {
            int childCount = container.getChildCount();
            View view = null;
            SpeechTextView tv = null;
            for (int i = 0; i < childCount; i++) {
                // The instanceof check skips any row whose item_speech_tv view is missing or of
                // another type.
                view = container.getChildAt(i).findViewById(AppResources.IdRes.item_speech_tv);
                if (view instanceof SpeechTextView) {
                    tv = (SpeechTextView) view;
                    tv.setFillblank(fillblank);
                }
            }

        }
    }

    /**
     * Renders the whole list from the first sentence, with no page limit, score reset or playback
     * colouring.
     */
    private void renderSentences() {
        addSentenceViews(0, false, false, false);
    }

    /**
     * 最后一个句子滚动位置
     */
    int scrollOffset = 0;

    /**
     * 上一个句子的高度
     */
    int lastItemHeight = 0;
    /**
     * Rows whose height has already been added to the scroll offset, so getViewOffset counts each
     * row only once per playback.
     */
    private List<View> renderedViews = new ArrayList<>();

    /**
     * 创建视图
     *
     * @param currGrade       当前页
     * @param fromCurrentPage 是否要展示单页
     * @param resetScore      是否重置成绩
     * @param fromPlayAll     来自于全文播放，重置评分颜色
     */
    public void addSentenceViews(int currGrade, boolean fromCurrentPage, boolean resetScore, boolean fromPlayAll) {
        // Only inflation failures are caught; any other exception reaches the caller.
        try {
            if (sentences != null) {
                List<Sentence> currSentences = sentences;
                // index becomes the exclusive end of the page: two sentences normally, one in
                // stress mode or at the last sentence. With 5 sentences, currGrade 3 gives 3..5
                // and currGrade 4 gives 4..5.
                int index = currGrade;
                //跟读只取一页
                index += 2;
                if (index > sentences.size() || stressMode) {
                    index = currGrade + 1;
                }
                //业务容错处理
                boolean isError = false;
                // A page outside the list, such as currGrade 5 with 5 sentences (end 6), is
                // flagged, and then the whole list is rendered instead of calling subList.
                if (currGrade < 0 || currGrade > index || index > sentences.size()) {
                    isError = true;
                }
                //加载跟读
                if (fromCurrentPage && !isError) {
                    currSentences = sentences.subList(currGrade, index);
                }
                // Rows and score layouts are rebuilt together, which keeps stressLayouts aligned
                // with the rows added below.
                container.removeAllViews();
                stressLayouts.clear();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                //每次都要重新加载
                for (int i = 0; i < currSentences.size(); i++) {
                    final Sentence sentence = currSentences.get(i);
                    final View current;
                    //非跟读，都走显示全文的部分
                    if (!fromCurrentPage && !fromPlayAll && allComplete) {
                        current = inflater.inflate(
                                AppResources.LayoutRes.speech_text_view_result, null);
                        scoreText = (TextView) current.findViewById(AppResources.IdRes.tx_sentence_score);
                        // Only the first row shows the tip; the listener waits for layout so the
                        // popup can anchor to a measured score view.
                        if (i == 0 && current != null) {
                            final TextView scoreView = (TextView) current.findViewById(
                                    AppResources.IdRes.tx_sentence_score);
                            current.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // The counter is stored per user id, so the tip appears on at
                                    // most three renders for that user.
                                    int arrowsCount = CWSys.getSharedInt("SHARE_KEY_REPEAT_TIPS_NEW" + EApplication.getInstance().getUserInfo().getUserId(), 0);
                                    if (arrowsCount < 3) {
                                        PopupUtil.showCompactArrowPopup(scoreView, new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                        arrowsCount++;
                                        CWSys.setSharedInt("SHARE_KEY_REPEAT_TIPS_NEW" + EApplication.getInstance().getUserInfo().getUserId(), arrowsCount);
                                    }
                                    // Removed after its first call so that later layout passes
                                    // neither show nor count the tip again.
                                    current.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                        }
                        final RelativeLayout stressLayout = (RelativeLayout) current
                                .findViewById(AppResources.IdRes.stress_rel);
                        View levelLine = current.findViewById(AppResources.IdRes.score_level_line);

                        // Play and score taps both pass the enclosing score layout, so the
                        // listener can find the row through indexOfStressLayout.
                        View playIconTx = stressLayout
                                .findViewById(AppResources.IdRes.play_iocn);
                        playIconTx.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (stressListener != null)
                                    stressListener.onPlayClick(v, stressLayout);
                            }
                        });
                        stressLayout.setVisibility(VISIBLE);
                        scoreText.setText(sentence.getScore() + "");
                        int currScore;
                        // Badge colour bands: below 60 red, 60 to 80 orange, above 80 green; a
                        // score of 60 is orange and 81 is green.
                        int score = sentence.getScore();
                        if (score < 60) {
                            currScore = AppResources.ColorRes.score_red2;
                        } else if (score <= 80) {
                            currScore = AppResources.ColorRes.score_orange2;
                        } else {
                            currScore = AppResources.ColorRes.score_green_word;
                        }
                        scoreText.setTextColor(getResources().getColor(currScore));
                        levelLine.setBackgroundResource(currScore);
                        scoreText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (stressListener != null)
                                    stressListener.onScoreClick(v, stressLayout);
                            }
                        });
                        stressLayouts.add(stressLayout);
                    } else {
                        current = inflater.inflate(
                                AppResources.LayoutRes.speech_text_view, null);
                        // Plain rows get a white background over the container's layer colour.
                        current.setBackgroundResource(AppResources.ColorRes.white);
                    }
                    SpeechTextView st = (SpeechTextView) current
                            .findViewById(AppResources.IdRes.item_speech_tv);
                    TextView tvTranslate = (TextView) current
                            .findViewById(AppResources.IdRes.tv_translate);

                    if (fromCurrentPage) {
                        // On a single page the first row is the one to read and is set to the
                        // default colour when ungraded or when resetScore forces it; later rows
                        // that are ungraded are greyed.
                        if (i == 0) {
                            if (!sentence.hasGrade() || resetScore) {
                                sentence.setTextColor(
                                        getResources().getColor(AppResources.ColorRes.default_text_color));
                                st.setTextColor(
                                        getResources().getColor(AppResources.ColorRes.default_text_color));
                            }
                        } else {
                            //非首行全置灰
                            if (!sentence.hasGrade()) {
                                sentence.setTextColor(getResources().getColor(
                                        AppResources.ColorRes.repeat_read_gray));
                                st.setTextColor(getResources().getColor(
                                        AppResources.ColorRes.repeat_read_gray));
                            }
                        }
                    } else {
                        // In a full-list render, ungraded or reset sentences have their stored
                        // colour set to default, while graded ones get grey text in the view.
                        if (!sentence.hasGrade() || resetScore) {
                            sentence.setTextColor(
                                    getResources().getColor(AppResources.ColorRes.default_text_color));
                        } else {
                            st.setTextColor(
                                    getResources().getColor(AppResources.ColorRes.repeat_read_gray));
                        }
                    }
                    // Set before renderSentenceFull so the text is built with the current colour
                    // and fill-in-the-blank setting.
                    st.setScoreColor(scoreColor);
                    //模糊题填空
                    st.setFillblank(fillblank);
                    // playAllColor only matters when fromPlayAll is set: default colour for the
                    // first row, grey for the rest.
                    st.renderSentenceFull(sentence, null, fromPlayAll, getResources().getColor(i == 0 ? AppResources.ColorRes.default_text_color : AppResources.ColorRes.repeat_read_gray), true);
                    // The tag lets highlightSentence read the row's sentence and
                    // applyEvaluateResult find the row with findViewWithTag.
                    current.setTag(sentence);
                    Log.e("SentenceSpeechView", "addSentenceToView: 用于播放全文 before");
                    // The translation shows only when the sentence has one and translateVisible is
                    // set; layouts without a translate view skip this.
                    if (null != tvTranslate) {
                        if (!TextUtils.isEmpty(sentence.getTranslate())) {
                            tvTranslate.setText(sentence.getTranslate());
                            if (translateVisible) {
                                tvTranslate.setVisibility(View.VISIBLE);
                            } else {
                                tvTranslate.setVisibility(View.GONE);
                            }
                        } else {
                            tvTranslate.setVisibility(View.GONE);
                        }
                    }

                    try {
                        int padding = com.caldario.epaper.util.ScreenUtils.dpToPx(getContext(), 15.0f);
                        // 15 dp padding on every side; with a visible translation the bottom
                        // shrinks to 5 dp so the translation sits just under the sentence.
                        if (null == tvTranslate || tvTranslate.getVisibility() != View.VISIBLE) {
                            st.setPadding(padding, padding, padding, padding);
                        } else {
                            st.setPadding(padding, padding, padding, com.caldario.epaper.util.ScreenUtils.dpToPx(getContext(), 5.0f));
                        }
                    } catch (Exception e) {
                    }
                    current.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (stressListener != null) {
                            }
                        }
                    });
                    container.addView(current);
                }
            }
        } catch (InflateException e) {
        }
    }

    /**
     * Used during whole-text playback. An index at or past the end means playback finished:
     * scrollOffset and the counted rows are reset so the next playback starts from the top.
     */
    public void highlightSentence(int playSentenceIndex, boolean isFirstTime) {
        //当前控件正在播放全文
        Log.e("SentenceSpeechView", "addSentenceToView: 用于播放全文");
        if (sentences != null) {
            if (playSentenceIndex >= sentences.size()) {
                scrollOffset = 0;
                renderedViews.clear();
            } else {
                if (container.getChildCount() > 0) {
                    // Walks sentence positions against rows and stops at the first missing row or
                    // text view, so when there are fewer rows than sentences only the existing
                    // rows change.
                    for (int i = 0; i < sentences.size(); i++) {
                        if (null == container || null == container.getChildAt(i)) {
                            return;
                        }
                        SpeechTextView tv = (SpeechTextView) container.getChildAt(i)
                                .findViewById(AppResources.IdRes.item_speech_tv);
                        TextView tvTranslate = (TextView) container.getChildAt(i)
                                .findViewById(AppResources.IdRes.tv_translate);
                        if (null != tv) {
                        } else {
                            return;
                        }
                        tv.setTextColor(getResources().getColor(
                                AppResources.ColorRes.repeat_read_gray));
                        Object rowTag = container.getChildAt(i).getTag();
                        // The row's tag is preferred; the list position is only a fallback for a
                        // row without a Sentence tag.
                        Sentence rowSentence = rowTag instanceof Sentence ? (Sentence) rowTag : sentences.get(i);
                        // Plain text without braces replaces the spannable, which drops any word
                        // or score colouring from an earlier render.
                        String text = rowSentence.getText().replace("{", "").replace("}", "");
                        tv.setText(text);


                        // The translation is refreshed only when it is already visible, so hidden
                        // translations stay hidden.
                        if (null != tvTranslate && tvTranslate.getVisibility() == View.VISIBLE) {

                            if (!TextUtils.isEmpty(rowSentence.getTranslate())) {
                                tvTranslate.setVisibility(View.VISIBLE);
                                tvTranslate.setTextColor(getResources().getColor(
                                        AppResources.ColorRes.repeat_read_gray));
                                tvTranslate.setText(rowSentence.getTranslate());
                            }
                        }
                        try {
                            int padding = com.caldario.epaper.util.ScreenUtils.dpToPx(getContext(), 15.0f);
                            if (null != tvTranslate && tvTranslate.getVisibility() == View.VISIBLE) {
                                tv.setPadding(padding, padding, padding, com.caldario.epaper.util.ScreenUtils.dpToPx(getContext(), 5.0f));
                            } else {
                                tv.setPadding(padding, padding, padding, padding);
                            }
                        } catch (Exception e) {
                        }
                        //将当前句子内容钢笔高亮
                        if (i == playSentenceIndex) {
                            ((SpeechTextView) container.getChildAt(i)
                                    .findViewById(AppResources.IdRes.item_speech_tv)).setTextColor(getResources().getColor(
                                    AppResources.ColorRes.default_text_color));
                            if (null != tvTranslate && tvTranslate.getVisibility() == View.VISIBLE) {
                                tvTranslate.setTextColor(getResources().getColor(
                                        AppResources.ColorRes.default_text_color));
                            }
                            //执行滚动操作
                            if (isFirstTime) {
                                // Only the first highlight of a sentence scrolls; starting at 0
                                // with a delta of scrollOffset makes the target the sum of heights
                                // of rows already played.
                                scroller.startScroll(0, 0, 0, scrollOffset);
                                //更新上一个item的高度
                                lastItemHeight = getViewOffset(container.getChildAt(i));
                                invalidate();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after a row's highlight and before the next row's first-time highlight; calling it
     * twice adds the same height twice.
     */
    public void advanceScrollOffset() {
        //用于下一个句子的滚动
        scrollOffset += lastItemHeight;
    }

    /**
     * Forgets the most recently counted row so its height can be counted again; does nothing when
     * the list is empty.
     */
    public void removeLastView() {
        if (renderedViews.size() > 0) {
            renderedViews.remove(renderedViews.size() - 1);
        }
    }

    /**
     * Rows are compared by identity, and a row seen before yields 0 so repeated highlights do not
     * grow the offset; an unmeasured row gives height 0.
     */
    private int getViewOffset(View view) {
        for (int i = 0; i < renderedViews.size(); i++) {
            if (renderedViews.get(i) == view) {
                return 0;
            }
        }
        renderedViews.add(view);
        return view.getHeight();
    }

    /**
     * 应用评测结果
     */
    public void applyEvaluateResult(EvaluateResult er, Sentence sentence, boolean fillblank) {

        // Marks the sentence graded and stores the overall score truncated to int, so 87.6 becomes
        // 87.
        sentence.setHasGrade(true);
        final int score = (int) er.getScore();
        sentence.setScore(score);
        sentence.setTextColor(getResources().getColor(AppResources.ColorRes.repeat_read_gray));
        List<Word> evaluateResultList = er.getWords();
        //获取句子的 单词详情
        List<WordDetail> sentenceWordList = sentence.getWordDetails();

        // The recognised sample and the expected text are both reduced so that word positions in
        // the two strings can be compared; braced segments are removed only from the expected
        // text.
        String audioText = er.getSample();
        audioText = EvaluateTextUtils.removePunctuation(audioText);
        String sSentence = sentence.getText();
        sSentence = EvaluateTextUtils.removeBracedSegments(sSentence);
        sSentence = EvaluateTextUtils.removePunctuation(sSentence);
        int index = 0;
        int sentenceStart = 0;
        for (int i = 0; i < evaluateResultList.size(); i++) {
            final Word word = evaluateResultList.get(i);
            String sword = word.getText();
            sword = sword.trim();
            sword = EvaluateTextUtils.removePunctuation(sword);
            //找到评测结果中的词
            if (index != -1) {
                // index is the search start and then becomes the position just past the found word
                // plus one for the space. On a miss the retry starts at -2, which indexOf treats
                // as 0; if that fails too, index stays -1 and no later word is searched or
                // matched.
                index = audioText.indexOf(sword, index);
                sentenceStart = index;
                if (index == -1) {
                    index = index - 1;
                    index = audioText.indexOf(sword, index);
                    sentenceStart = index;
                }
            }
            if (index != -1) {
                index += sword.length() + 1;
            }
            int end = 0;
            int sentenceEnd = 0;
            // Restarts for every evaluator word and walks the expected words the same way, end
            // being the position after each word and sentenceEnd its start.
            for (int j = 0; j < sentenceWordList.size(); j++) {
                final Word wordD = sentenceWordList.get(j);
                String sword1 = wordD.getText();
                sword1 = sword1.trim();
                if (end != -1) {
                    end = sSentence.indexOf(sword1, end);
                    sentenceEnd = end;
                }

                if (end != -1) {
                    end += sword1.length() + 1;
                }

                boolean equals = (index != -1 && end != -1 && index == end) || (index != -1 && end != -1 && sentenceStart == sentenceEnd);

                if ((equals && EvaluateTextUtils.stripPunctuation(wordD.getText()).equals(word.getText())) || (equals && (EvaluateTextUtils.stripPunctuation(wordD.getText()).contains(sword))) || (equals && (sword.contains(EvaluateTextUtils.stripPunctuation(wordD.getText()))))) {
                    wordD.setScore(word.getScore());
                    int wordColorRes;
                    // Word colour bands: up to 6 red, up to 8 yellow, above 8 green; a score of 7
                    // is yellow.
                    if (word.getScore() <= 6) {
                        wordColorRes = AppResources.ColorRes.score_red;
                    } else if (word.getScore() <= 8) {
                        wordColorRes = AppResources.ColorRes.score_yellow;
                    } else {
                        wordColorRes = AppResources.ColorRes.score_green_word;
                    }
                    wordD.setColor(getResources().getColor(wordColorRes));
                } else {
                    continue;
                }

            }
        }

        // The row is found by its Sentence tag, so the sentence must be one rendered by the last
        // addSentenceViews call.
        View v = findViewWithTag(sentence);
        SpeechTextView tv = (SpeechTextView) v.findViewById(AppResources.IdRes.item_speech_tv);
        tv.setScoreTextSize(getContext().getResources().getDimensionPixelSize(AppResources.DimenIds.speech_text_view_result_text_size));
        tv.setFillblank(fillblank);
        // Re-renders with the new word colours and score colour, then sets the view's base text
        // colour to grey.
        tv.renderSentence(sentence, false);
        tv.setTextColor(getResources().getColor(AppResources.ColorRes.repeat_read_gray));
        try {
            // Braced segments are put back to the default colour over the grey. The offsets come
            // from the raw text, which still has its braces, while tv shows the text without them,
            // hence the -1 and -2 shifts.
            int[] start = EvaluateTextUtils.findLeadingBraceSpan(sentence.getText());
            SpannableStringBuilder builder;
            if (start != null) {
                ForegroundColorSpan defaultText = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.default_text_color));
                builder = new SpannableStringBuilder(tv.getText());
                builder.setSpan(defaultText, start[0], start[1] - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                int[] endTag = EvaluateTextUtils.findTrailingBraceSpan(sentence.getText());
                if (endTag != null) {
                    builder.setSpan(defaultText, endTag[0] - 2, endTag[1] - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                tv.setText(builder);
            } else {
                int[] endTag = EvaluateTextUtils.findTrailingBraceSpan(sentence.getText());
                if (endTag != null) {
                    ForegroundColorSpan defaultText = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.default_text_color));
                    builder = new SpannableStringBuilder(tv.getText());
                    builder.setSpan(defaultText, endTag[0], endTag[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    tv.setText(builder);
                }
            }

        } catch (Exception e) {
            // If colouring fails, the row keeps the rendering from renderSentence.
            e.printStackTrace();
        }
    }

    /**
     * Returns the row position of a result layout, or -1 when it is not among the current rows.
     */
    public int indexOfStressLayout(RelativeLayout s) {
        int currPage = 0;
        if (stressLayouts != null) {
            currPage = stressLayouts.indexOf(s);
        }
        return currPage;
    }

    @Override
    public void onIndexSelected(int index) {

    }

    @Override
    public void onPlayFinished() {

    }
}
