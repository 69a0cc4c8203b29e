/*
 * Static helpers for repeat-reading text: drawing a random feedback clip id, removing punctuation,
 * colouring a sub-word by its score, and finding or removing brace segments written with ASCII {}
 * or full-width ｛｝ braces. The brace helpers build on findLeadingBraceSpan, whose indices refer to
 * the trimmed string. Callers cut that substring from content.trim() and then delete every match
 * of it from the untrimmed text. Where both kinds are handled, ASCII braces are tested first.
 */
package com.caldario.epaper.modules.evaluate.repeatread;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.caldario.epaper.AppResources;
import com.caldario.libs.oralevaluate.SpeechUtils;
import com.caldario.libs.oralevaluate.bean.SubWord;
import com.caldario.libs.utils.CWLog;

public class EvaluateTextUtils extends SpeechUtils {

    public static final String[] messages = new String[]{"You can do better!",
            "Good!", "Well done!", "Wonderful!", "Awesome!"

    };
    // Score feedback sounds (raw audio), played with the "pcm" tag.
    public static final int[] levelTopIcons = new int[]{AppResources.RawRes.b_level3};
    /**
     * Each of these four arrays holds five clips, so randomElement picks an index from 0 to 4; see
     * playScoreSound for the score bands.
     */
    public static final int[] levelLowestIcons = new int[]{AppResources.RawRes.b_level1, AppResources.RawRes.b_level2, AppResources.RawRes.b_level3, AppResources.RawRes.b_level4, AppResources.RawRes.b_level5};
    public static final int[] levelLowIcons = new int[]{AppResources.RawRes.c_level1, AppResources.RawRes.c_level2, AppResources.RawRes.c_level3, AppResources.RawRes.c_level4, AppResources.RawRes.c_level5};
    public static final int[] levelMidIcons = new int[]{AppResources.RawRes.d_level1, AppResources.RawRes.d_level2, AppResources.RawRes.d_level3, AppResources.RawRes.d_level4, AppResources.RawRes.d_level5};
    public static final int[] levelHighIcons = new int[]{AppResources.RawRes.e_level1, AppResources.RawRes.e_level2, AppResources.RawRes.e_level3, AppResources.RawRes.e_level4, AppResources.RawRes.e_level5};


    public static int randomElement(int[] array) {
        // Math.random() is in [0, 1), so the floor lands between 0 and length - 1: with length 5,
        // a draw of 0.93 gives index 4.
        int index = (int) (Math.random() * array.length);
        return array[index];
    }

    public static String removePunctuation(String str) {
        String regEx = "[-↑↓\"“”:：;,，!！。͜.?？/·=()]";
        if (!TextUtils.isEmpty(str)) {
            // Punctuation becomes a space, runs of spaces shrink to one, and the ends are trimmed:
            // "Hi,Tom!" gives "Hi Tom".
            str = str.replaceAll(regEx, " ").replaceAll(" +", " ").trim();
        }
        return str;
    }

    public static String stripPunctuation(String str) {
        String regEx = "[-↑↓\"“”:：;,，!！。͜.?？/·=()]";
        if (!TextUtils.isEmpty(str)) {
            // Unlike removePunctuation, marks are deleted outright and the result is not trimmed:
            // "Hi,Tom!" gives "HiTom".
            str = str.replaceAll(regEx, "").replaceAll(" +", " ");
        }
        return str;
    }

    public static float passThrough(float input) {
        return input;
    }


    public static ForegroundColorSpan getScoreColorSpan(SubWord subWord) {

        int color;
        // There are three colour bands by sub-word score: at most 6, at most 8, and above 8.
        if (subWord.getScore() <= 6)
            color = Color.parseColor("#E5220E");
        else if (subWord.getScore() <= 8)
            color = Color.parseColor("#FFA800");
        else
            color = Color.parseColor("#1BC423");

        return new ForegroundColorSpan(color);
    }


    /**
     * 取得字符串有没有花刮号的起始坐标点
     */
    public static int[] findLeadingBraceSpan(String content) {
        // 没有内容，不需要取坐标
        if (TextUtils.isEmpty(content))
            return null;
        // 去掉前、后面的空格，去掉空格后开头是没有花刮号的
        // 就不用去取花刮号的坐标
        String proContent = content.trim();
        // Example: "  {Tom} Hello" trims to "{Tom} Hello" and yields [0, 4], the positions of the
        // first { and the first }.
        if (proContent.startsWith("{") && proContent.contains("{")
                && proContent.contains("}"))//是否以{开头，并包括{和}
            return new int[]{proContent.indexOf("{"), proContent.indexOf("}")};
        if (proContent.startsWith("｛") && proContent.contains("｛")
                && proContent.contains("｝"))
            return new int[]{proContent.indexOf("｛"), proContent.indexOf("｝")};

        return null;
    }

    public static int[] mapBraceOffset(String raw, int[] offset) {

        try {
            if (!TextUtils.isEmpty(raw)) {
                // 去掉开头的花刮号内容，看剩下的字符中是否有花刮号
                String data = removeLeadingBraceSegment(raw);

                if (data.contains("{") && data.contains("}")) {
                    // Returns the positions of the first brace pair left after the leading segment
                    // is removed, shifted by offset[1]. Raw "{A} hi {B}" leaves " hi {B}", so
                    // braces at 4 and 6 with offset [0, 2] give [6, 8]. Any exception, including
                    // one from a null offset, ends in null.
                    int after = data.indexOf("{") + offset[1];
                    int before = data.indexOf("}") + offset[1];
                    return new int[]{after, before};
                }
                if (data.contains("｛") && data.contains("｝")) {
                    int after = data.indexOf("｛") + offset[1];
                    int before = data.indexOf("｝") + offset[1];
                    return new int[]{after, before};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * 取得字符串有没有花刮号的结束坐标点
     */
    public static int[] findTrailingBraceSpan(String content) {

        // 没有内容，不需要取坐标
        if (TextUtils.isEmpty(content))
            return null;
        // 去掉前、后面的空格，去掉空格后结尾是没有花刮号的
        // 就不用去取花刮号的坐标
        String proContent = content.trim();
        // Uses the last { and the last }: "Hi {Tom}" gives [3, 7].
        if (proContent.endsWith("}") && proContent.contains("{")
                && proContent.contains("}"))//是否以}结尾，并包括{和}
            return new int[]{proContent.lastIndexOf("{"), proContent.lastIndexOf("}")};
        if (proContent.endsWith("｝") && proContent.contains("｛")
                && proContent.contains("｝"))
            return new int[]{proContent.lastIndexOf("｛"), proContent.lastIndexOf("｝")};

        return null;
    }

    /**
     * 去除花刮号的内容
     */
    public static String removeBracedSegments(String content) {
        try {

            // 看前面是否有花刮号
            int[] offset = findLeadingBraceSpan(content);

            if (offset != null) {
                // Removes the leading segment, then at most one further brace pair: "{A} hi {B}"
                // becomes "hi {B}" and then "hi".
                String str = content.trim().substring(offset[0], offset[1] + 1);
                CWLog.i("personName", str);
                // String.replace drops every occurrence of the segment, not only the leading one.
                content = content.replace(str, "").trim();
            }

            offset = null;
            if (content.contains("{") && content.contains("}")) {
                // The ASCII pair takes priority; the full-width pair is looked for only when no
                // ASCII pair is present.
                offset = new int[]{content.indexOf("{"),
                        content.indexOf("}")};
            } else if (content.contains("｛") && content.contains("｝")) {
                offset = new int[]{content.indexOf("｛"),
                        content.indexOf("｝")};
            }

            if (offset != null) {
                String str = content.substring(offset[0], offset[1] + 1);
                CWLog.i("personName", str);
                content = content.replace(str, "").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * 只去除舞头前面的花刮号
     */
    public static String removeLeadingBraceSegment(String content) {
        try {
            // 看前面是否有花刮号
            int[] offset = findLeadingBraceSpan(content);
            if (offset != null) {
                String str = content.trim().substring(offset[0], offset[1] + 1);
                CWLog.i("personName", str);
                // There is no trim afterwards, so leading whitespace stays, and mapBraceOffset's
                // indices count it.
                content = content.replace(str, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 显示时去除花刮号的内容
     */
    public static String cleanBracedText(String content) {
        // 看前面是否有花刮号
        int[] offset = findLeadingBraceSpan(content);

        if (offset != null) {
            String str = content.trim().substring(offset[0], offset[1] + 1);
            CWLog.i("personName", str);
            // Unlike removeBracedSegments, runs of spaces are collapsed here too.
            content = content.replace(str, "").replaceAll(" +", " ").trim();
        }
        // This second step removes only an ASCII pair, and does not trim.
        if (content.contains("{") && content.contains("}")) {
            String str = content.substring(
                    content.indexOf("{"),
                    content.indexOf("}") + 1);
            content = content.replace(str, "");
        }
        // 去掉开头的冒号
        if (content.startsWith(":")) {
            // Only one leading ASCII colon is removed, and only after brace removal.
            content = content.substring(1);
        }
        if (content.contains("\n")) {
            content = content.replaceAll("\n", "");
        }
        return content;
    }
}
