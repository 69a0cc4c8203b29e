/*
 * Renders a Sentence as coloured spannable text: each word detail gets its own colour span, a
 * graded sentence gets a score-coloured tail, and brace markers are removed from the display. All
 * rendering goes through renderSentenceFull, which remembers the sentence so setFillblank can
 * re-render it. In fill-in-the-blank mode an ungraded sentence shows only its leading braced part
 * or its first word, padded with a space and underscores to the full text length.
 */
package com.caldario.epaper.widget.evaluate;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.evaluate.bean.Sentence;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.oralevaluate.bean.Word;
import com.caldario.libs.utils.DeviceUtils;

import java.util.List;

public class SpeechTextView extends AppCompatTextView {

    /**
     * Defaults to 30 px from XML; the one-argument constructor leaves it at 0, so initView loads
     * the dimension resource instead.
     */
    private float scoreTextSize;
    private Sentence sentence;
    private int scoreColorRes;
    private boolean fillblank;

    public SpeechTextView(Context context) {
        super(context);
        initView();
    }

    public void setScoreTextSize(float scoreTextSize) {
        this.scoreTextSize = scoreTextSize;
    }

    public SpeechTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initView();
    }

    public SpeechTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initView();
    }

    private static boolean playingAll = false;

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                AppResources.StyleableIds.speech_text_view);
        scoreTextSize = ta
                .getDimensionPixelSize(AppResources.StyleableIds.speech_text_view_score_text_size,
                        30);

        ta.recycle();
    }

    private void initView() {
        Resources res = getContext().getResources();
        DisplayMetrics disPlayMetrics = DeviceUtils.getDisPlayMetrics();
        setWillNotDraw(false);
        // COMPLEX_UNIT_PX returns the pixel value unchanged, so this just adopts the resource
        // size.
        if (0 == scoreTextSize) {
            scoreTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    res.getDimensionPixelSize(AppResources.DimenIds.speech_text_view_score_text_size),
                    disPlayMetrics);
        }

    }

    /**
     * 设置模糊音等是否填空
     */
    public void setFillblank(boolean fillblank) {
        this.fillblank = fillblank;
        // Re-renders with reset only once a sentence has been rendered; before that the flag is
        // only stored.
        if (sentence != null) {
            renderSentence(sentence, true);
        }
    }

    public void setScoreColor(int scoreColor) {
        this.scoreColorRes = scoreColor;
    }

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        renderSentenceFull(sentence, null, false, 0, true);
    }

    /**
     * 重新填充单词详情，刷新视图
     */
    public void renderSentence(Sentence sentence, boolean reset) {
        renderSentenceFull(sentence, null, false, 0, reset);
    }

    public void renderSentenceWithView(Sentence sentence, TextView view, boolean reset) {
        renderSentenceFull(sentence, view, false, 0, reset);
    }

    public void renderSentenceFull(Sentence sentence, TextView view, boolean fromPlayAll, int playAllColor, boolean reset) {

        try {
            Log.e("SpeechTextView", "setSentence: isFromPlayAll ==" + fromPlayAll);
            this.sentence = sentence;
            String content = null;
            // For the text "Good morning" (12 chars) with first word "Good", the result is "Good "
            // followed by 7 underscores, again 12 chars.
            if (fillblank && !this.sentence.hasGrade()) {
                String s = sentence.getText();
                int[] span = EvaluateTextUtils.findLeadingBraceSpan(s);
                if (s.startsWith("{") && s.contains("}") && span != null) {
                    content = s.substring(span[0], span[1] + 1);
                } else {
                    List<WordDetail> words = sentence.getWordDetails();
                    WordDetail w = words.get(0);
                    content = w.getText();
                }

                int content_count = this.sentence.getText().length()
                        - content.length();
                for (int i = 0; i < content_count; i++) {
                    if (i == 0) {
                        content = content + " ";
                    } else {
                        content = content + "_";
                    }
                }
            } else {
                if (view != null) {
                    content = sentence.getText();
                } else {
                    content = sentence.getText();
                }
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            List<WordDetail> words = sentence.getWordDetails();
            // With no space pscorestart is -1; it is clamped to 0 below, so the score colour then
            // covers the whole text.
            int pscorestart = content.lastIndexOf(" ");
            int pscoreend = content.length();
            if (words != null && !words.isEmpty()) {
                int endIndex = 0;
                int size = words.size();
                int foregd = 0;
                String text = "";
                for (int i = 0; i < size; i++) {
                    Word w = words.get(i);
                    foregd = 0;
                    // In fill-in-the-blank mode each word after the first has its span start one
                    // character earlier and its length one longer.
                    if (i != 0 && fillblank) {
                        foregd = -1;
                    }

                    // During playback every word takes playAllColor instead of its own colour.
                    ForegroundColorSpan fcspan = new ForegroundColorSpan(fromPlayAll ? playAllColor : w.getColor());
                    text = w.getText();
                    int start = (i == 0 ? 0 : foregd)
                            + (endIndex + content.indexOf(text));
                    if (start < 0) {
                        start = 0;
                    }
                    endIndex = start + w.getText().length() - foregd;
                    if (endIndex < 0) {
                        endIndex = 0;
                    }
                    ssb.setSpan(fcspan, start, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    content = this.sentence.getText()
                            .substring(endIndex);
                }
            }

            // Score colour bands here: up to 60 red, up to 80 yellow, above 80 green; this
            // overwrites any value given through setScoreColor.
            if (sentence.hasGrade() && !fromPlayAll) {
                int score = sentence.getScore();
                int score_bg;
                if (score <= 60) {
                    scoreColorRes = AppResources.ColorRes.score_red;
                    score_bg = AppResources.DrawableRes.score_red_rep;
                } else if (score <= 80) {
                    scoreColorRes = AppResources.ColorRes.score_yellow;
                    score_bg = AppResources.DrawableRes.score_orange_rep;
                } else {
                    scoreColorRes = AppResources.ColorRes.score_green_word;
                    score_bg = AppResources.DrawableRes.score_green_rep;
                }
                if (view == null) {
                    int scoreStart = pscorestart < 0 ? 0 : pscorestart;
                    ssb.setSpan(
                            new ForegroundColorSpan(getResources().getColor(scoreColorRes)),
                            scoreStart, pscoreend, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                if (view != null && playingAll) {

                } else {

                }
            }
            int[] start = EvaluateTextUtils.findLeadingBraceSpan(ssb.toString());
            if (start != null) {
                int[] endTag = EvaluateTextUtils.mapBraceOffset(ssb.toString(), start);
                // start counts from the trimmed text; endTag already counts the leading spaces.
                int lead = ssb.toString().indexOf(ssb.toString().trim());
                start[0] += lead;
                start[1] += lead;
                if (sentence.hasGrade() && !fromPlayAll) {
                    ForegroundColorSpan defaultText = new ForegroundColorSpan(getResources().getColor(AppResources.ColorRes.default_text_color));
                    // In graded text the braced segment keeps the default colour over the word
                    // colours.
                    ssb.setSpan(defaultText, start[0], start[1], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                if (endTag != null) {
                    // Each replace deletes one brace character and shifts later characters left by
                    // one, so the later offsets are reduced for the braces already removed.
                    ssb.replace(start[0], start[0] + 1, "").replace(start[1] - 1, start[1], "").replace(endTag[0] - 1, endTag[0], "").replace(endTag[1] - 2, endTag[1] - 1, "");

                } else {
                    ssb.replace(start[0], start[0] + 1, "").replace(start[1] - 1, start[1], "");
                }
            }
            setText(ssb);
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are reported through ErrorLogReporter with category 2, and the view keeps its
            // previous text.
            ErrorLogReporter.getInstance().logError(2, e.getMessage(), "SpeechTextView异常");
        }
    }

}
