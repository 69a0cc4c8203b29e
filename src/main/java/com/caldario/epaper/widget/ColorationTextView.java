/*
 * Colors spoken-evaluation text by per-subword score. setColoredText asks buildMarkup for one
 * plain bracketed string: the result's non-silent words, with each word's subtexts joined and the
 * words separated by spaces. It then walks the same words again and lays a score color span over
 * each subtext in turn. When no markup can be built, it falls back to the caller's text and tints
 * it red from just after the first '[' up to the last character. setSymbolColorationByHtml and
 * subwordToHtml build the same bracketed string as HTML font tags instead, picking colors from
 * fixed score bands.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.modules.me.ui.ResultHelper;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.SubWord;
import com.caldario.libs.oralevaluate.bean.Word;

import java.util.List;

/**
 * 有色跟读 语音得分组件 自定义TextView
 */
public class ColorationTextView extends AppCompatTextView {

	/**
	 * The shorter constructors chain into the three-argument one, so every instance goes through
	 * the same super constructor, with default style 0.
	 */
	public ColorationTextView(Context context) {
		this(context, null);
	}

	public ColorationTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 使用html格式设置按得分着色的文本
	 */
	private void setSymbolColorationByHtml(EvaluateResult evaluateResult) {
		// A null result leaves the current text untouched.
		if (evaluateResult != null) {
			StringBuilder sb = new StringBuilder();
			// Set when any non-silent word lacks subwords. No text is set at all then, although
			// the loop keeps going and logs once per such word.
			boolean isLackSubWords = false;

			List<Word> wordList = evaluateResult.getWords();
			if (wordList != null && wordList.size() > 0) {
				for (int i = 0; i < wordList.size(); i++) {
					// sil 静默不用处理
					if (wordList.get(i).getType() == 4 && "sil".equals(wordList.get(i).getText())) {
						continue;
					}
					// The first non-silent word opens the bracket and each later one gets a
					// leading space, so the words come out as [w1 w2 ...].
					if (!sb.toString().contains("["))
						sb.append("[");
					else
						sb.append(" ");
					List<SubWord> subWordList = wordList.get(i).getSubwords();
					if (subWordList != null && subWordList.size() > 0) {
						for (int j = 0; j < subWordList.size(); j++) {
							String htmlStr = subwordToHtml(subWordList.get(j));
							sb.append(htmlStr);
						}
					} else {
						// The whole result is serialized and reported with code 10 so the
						// missing-subword case can be traced. An empty serialization is not
						// reported.
						String resultJson = ResultHelper.toJson(evaluateResult);
						if (!TextUtils.isEmpty(resultJson)) {
							ErrorLogReporter.getInstance().logError(10, resultJson, "EvaluateResult中的subwords返回null");
						}
						isLackSubWords = true;
					}
				}
			}
			// With an empty or all-silent word list, sb is still empty here, so the text becomes
			// just ']'.
			if (!isLackSubWords) {
				sb.append("]");
				if (!TextUtils.isEmpty(sb.toString()))
					setText(Html.fromHtml(sb.toString()));
			}
		}
	}

	/**
	 * Wraps one subtext in a font tag chosen by score band: at most 6.0 is red, above 6.0 up to
	 * 8.0 is orange, above 8.0 is green. For example, a score of 7.5 gets the orange tag.
	 */
	public String subwordToHtml(SubWord subWord) {
		StringBuilder sw = new StringBuilder();
		if (subWord.getScore() <= 6.0f)
			sw.append("<font color='#E5220E'>").append(subWord.getSubtext()).append("</font>");
		else if (subWord.getScore() <= 8.0f)
			sw.append("<font color='#FFA800'>").append(subWord.getSubtext()).append("</font>");
		else
			sw.append("<font color='#1BC423'>").append(subWord.getSubtext()).append("</font>");
		return sw.toString();
	}

	/**
	 * Shows markup from buildMarkup when it can be built, else the fallback text. Any exception
	 * thrown inside is caught and dropped, leaving the view's text as it was.
	 */
	public void setColoredText(EvaluateResult evaluateResult, String text) {
		try {
            String markupString = buildMarkup(evaluateResult);

            // Markup is empty when the result is null, has no non-silent words, or some non-silent word has no subwords.
            if (TextUtils.isEmpty(markupString)){
                if (!TextUtils.isEmpty(text)) {
                    // The placeholder '[-]' makes the method return without touching the view.
                    if ("[-]".equals(text)) {
                        return;
                    }
                    // Only texts longer than two characters are colored; shorter ones leave the
                    // view unchanged.
                    if (!TextUtils.isEmpty(text) && text.length() > 2 ) {
                        SpannableStringBuilder spReturn = new SpannableStringBuilder(text);
                        // The red span runs from just after the first '[' to before the last
                        // character: '[abc]' gives p1 = 1 and end 4, covering 'abc'. With no '[',
                        // indexOf yields -1, so p1 becomes 0 and coloring starts at the first
                        // character.
                        int p1 = text.indexOf("[") + 1;
                        spReturn.setSpan(new ForegroundColorSpan(Color.parseColor("#E5220E")), p1,
                                text.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        setText(spReturn);
                    }
                }

            }else {
                // The builder holds the plain markup, so each subtext is located by its position
                // in markupString.
                SpannableStringBuilder spReturn = new SpannableStringBuilder(markupString);
                List<Word> wordList = evaluateResult.getWords();
                if (null != wordList && wordList.size() > 0) {
                    // Search cursor into markupString. Moving it past each match keeps a repeated
                    // subtext from matching an earlier copy: in '[a a]' the second 'a' is found at
                    // 3, not 1.
                    int subTextIndex = 0;
                    for (int i = 0; i < wordList.size(); i++) {
                        // sil 静默不用处理
                        if (wordList.get(i).getType() == 4 && "sil".equals(wordList.get(i).getText())) {
                            continue;
                        }
                        // This walk must use buildMarkup's word filter and order. Otherwise
                        // indexOf can return -1, setSpan throws, and the catch drops the whole
                        // update.
                        List<SubWord> subWordList = wordList.get(i).getSubwords();
                        if (subWordList != null && subWordList.size() > 0) {
                            for (int j = 0; j < subWordList.size(); j++) {
                                SubWord subWord = subWordList.get(j);
                                String subText = subWord.getSubtext();
                                int beginIndex = markupString.indexOf(subText, subTextIndex);
                                int endIndex = 0;
                                endIndex = beginIndex + subText.length();
                                subTextIndex = endIndex;
                                // Each subtext gets the span EvaluateTextUtils returns for its
                                // score. SPAN_INCLUSIVE_INCLUSIVE lets the span grow over text
                                // inserted at either edge.
                                spReturn.setSpan(EvaluateTextUtils.getScoreColorSpan(subWord), beginIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(spReturn)) {
                    setText(spReturn);
                }
            }
		} catch (Exception e) {
		}
	}

    /**
     * Returns "" for a null result, no non-silent words, or any non-silent word without subwords. Otherwise it returns
     * plain "[" + subtexts + "]", with a space between words.
     */
    private String buildMarkup(EvaluateResult evaluateResult) {
        StringBuilder sb = new StringBuilder();
        if (null == evaluateResult) {
            return "";
        }

		List<Word> wordList = evaluateResult.getWords();

        boolean isLackSubWords = false;
        if (wordList != null && wordList.size() > 0) {
            for (int i = 0; i < wordList.size(); i++) {
                // sil 静默不用处理
				if (wordList.get(i).getType() == 4 && "sil".equals(wordList.get(i).getText())) {
					continue;
				}
                // The first non-silent word opens with '[' and later words get a leading space,
                // matching the HTML variant.
                if (!sb.toString().contains("["))
                    sb.append("[");
                else
                    sb.append(" ");
                // A missing subword list marks the whole markup unusable, but the loop goes on, so
                // every such word is logged.
                List<SubWord> subWordList = wordList.get(i).getSubwords();
                if (subWordList != null && subWordList.size() > 0) {
                    for (int j = 0; j < subWordList.size(); j++) {
                        String htmlStr = subWordList.get(j).getSubtext();
                        sb.append(htmlStr);
                    }
                } else {
                    String resultJson = ResultHelper.toJson(evaluateResult);
                    if (!TextUtils.isEmpty(resultJson)) {
                        ErrorLogReporter.getInstance().logError(10, resultJson, "EvaluateResult中的subwords返回null");
                    }
                    isLackSubWords = true;
                }
            }
        }

		// The closing bracket is added only if some non-silent word was seen, so an all-silent
		// result yields "".
		if (sb.length() > 0)
			sb.append("]");
        // For example, words 'good' (subtexts 'goo', 'd') and 'day' (subtext 'day') with a silent
        // word between them give '[good day]'.
        return isLackSubWords ? "" : sb.toString();

    }
}
