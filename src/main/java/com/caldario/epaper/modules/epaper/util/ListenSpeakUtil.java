/*
 * Stateless helpers for the listen-and-speak exam screens. They format durations, wrap question
 * text in an HTML page with blanks drawn as underlined spans, and build per-user storage keys on
 * top of EpaperPathUtils. They also walk the ResourceDetail → Questions → children tree to number
 * questions, flatten them and test whether a position is the last one, and classify question type
 * codes. Every key builder reads the current user id from EApplication at call time, so the same
 * work gets different keys for different users.
 */
package com.caldario.epaper.modules.epaper.util;

import android.content.Context;
import android.text.TextUtils;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.bean.Attachments;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.OptionDetail;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.QuestionRule;
import com.caldario.epaper.modules.epaper.bean.Questions;
import com.caldario.epaper.modules.epaper.bean.ResourceDetail;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;

import java.util.ArrayList;
import java.util.List;

public class ListenSpeakUtil {

    /**
     * Hours are dropped: 3725 s gives 3725 % 3600 = 125, 125 / 60 = 2 minutes, and 3725 % 60 = 5
     * seconds, so the result reads as 2 minutes 5 seconds.
     */
    public static String formatDuration(Context context, int time) {
        long m = time % (60 * 60) / 60;
        long s = time % 60;
        return context.getString(AppResources.StringRes.work_long_show, m, s);
    }

    /**
     * Splits lefttime the same way. A lefttime of 75 gives m = 1, s = 15 and picks the minute
     * format, while 45 gives m = 0 and picks the seconds-only format. When hasleft is false,
     * lefttime is ignored and only hadused is shown.
     */
    public static String formatSpeedTime(Context context, int hadused, int lefttime, boolean hasleft) {
        long m = lefttime % (60 * 60) / 60;
        long s = lefttime % 60;
        if (hasleft){
            if(m > 0){
                return context.getString(AppResources.StringRes.net_speed_show_min, hadused, m, s);
            }else{
                return context.getString(AppResources.StringRes.net_speed_show_second, hadused, s);
            }
        }else{
            return context.getString(AppResources.StringRes.net_speed_show_second2, hadused);
        }
    }


    /**
     * Returns a full HTML page with a mobile viewport and table styling around the text from
     * formatBlankHtml; a null argument throws NullPointerException in replaceAll.
     */
    public static String wrapInHtml(String htmltext) {
        return "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\" />\n" +
                "    <meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=0\" />\n" +
                "    <style type=\"text/css\">\n" +
                "        html { -ms-text-size-adjust: 100%; -webkit-text-size-adjust: 100%; line-height: 1.428571429; font-size: 0.9em; }\n" +
                "        body { -webkit-touch-callout: none; font-family: \"Helvetica Neue\",Helvetica,\"Hiragino Sans GB\",\"Microsoft YaHei\",Arial,sans-serif; background-color: #F7F7F7; line-height: inherit; padding:8px; }\n" +
                "        .container { width: 100%; }\n" +
                "        table { border: 1px solid #dddddd; width: 100%; position: relative; }\n" +
                "        table { background-color: white; border-collapse: collapse;}\n" +
                "        table > tbody > tr > td { border: 1px solid #dddddd; padding: 8px; line-height: 1.428571429; font-size: 0.9em;  }\n" +
                "        .table-container { width: 100%; overflow-y: auto; _overflow: auto; margin: 0 0 1em; }\n" +
                "        .table-container::-webkit-scrollbar { -webkit-appearance: none; width: 14px; height: 14px; }\n" +
                "        .table-container::-webkit-scrollbar-thumb { border-radius: 8px; border: 3px solid #fff; background-color: rgba(0, 0, 0, .3); }\n" +
                "        .table-container table > tbody > tr > td {white-space: nowrap; }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">" + formatBlankHtml(htmltext) + "</div></body></html>";
    }


    /**
     * Matches {#blank#}digits{#/blank#} and captures the digits, which may be empty, as group 1.
     * The field is public and not final, so reassigning it changes both formatters.
     */
    public static String blankPattern = "\\{\\#blank\\#\\}(\\d*)\\{\\#\\/blank\\#\\}";
    public static String formatBlankHtml(String text) {
        // Newlines become <br> before the blank substitution; only \n is replaced, so any \r stays
        // in the text.
        text = text.replaceAll("\n", "<br>");
        // For example, a{#blank#}3{#/blank#}b becomes a<span …>3</span>b. An empty capture still
        // yields a span 50px wide at minimum.
        text = text.replaceAll(blankPattern, "<span style=\"border-bottom:1px solid #333;padding: 0 10px 0 10px;min-width: 50px;\">$1</span>");
        return text;
    }

    public static String formatBlankHtmlAlt(String text) {
        text = text.replaceAll("\n", "<br>");
        // Differs from formatBlankHtml only in the border-bottom value, which has no style
        // keyword; under CSS shorthand rules the style then defaults to none, so no underline is
        // drawn.
        text = text.replaceAll(blankPattern, "<span style=\"border-bottom:1px  #333;padding: 0 10px 0 10px;min-width: 50px;\">$1</span>");
        return text;
    }

    /**
     * Aliases for resource ids from AppResources.MiscRes, read when the class initialises.
     */
    public static class ExamStatusIds{
        public static final int startExamId = AppResources.MiscRes.start_exam;
        public static final int startAnswerId = AppResources.MiscRes.start_answer;
        public static final int startAudioId = AppResources.MiscRes.start_audio;
        public static final int endAudioId = AppResources.MiscRes.end_audio;
        public static final int endAnswerId = AppResources.MiscRes.end_answer;
        public static final int endExamId = AppResources.MiscRes.end_exam;
    }
    public static enum State{
        START, // start of exam
        BIG_QUESTION_STEM, // big-stem
        LOOK_SMALL_QUESTION,
        SMALL_QUESTION_STEM, //small-stem
        READY_SMALL_QUESTION, //small-ready
        LOOK_CHILD_QUESTION,
        CHILD_QUESTION_STEM, //child-stem
        READY_CHILD_QUESTION, //ready-child-stem
        ANSWER,
        END_AUDIO,
        END // end of exam
    }


    /**
     * Callback that receives a list of per-item boolean results in one call.
     */
    public static interface BooleanListCallback{
        public void onResultsReady(List<Boolean> results);
    }



    /**
     * Looks only at the first option and the first detail of its value. The trimmed body is
     * returned only when that option has isAnswer 1; otherwise, or when either list is null or
     * empty, the result is null.
     */
    public static String getAnswerText(Questions _question) {
        List<OptionInfo> optionInfos = _question.getOptions();
        String answerText = null;
        if (optionInfos != null && !optionInfos.isEmpty()
                ) {
            OptionInfo optionInfo = optionInfos.get(0);
            if (optionInfo.getIsAnswer() == 1) {
                List<OptionDetail> optionDetails = optionInfo.getValue();
                if (optionDetails != null && !optionDetails.isEmpty()
                        ) {
                    OptionDetail optionDetail = optionDetails.get(0);
                    answerText = optionDetail.getBody();
                    if(answerText != null){
                        answerText = answerText.trim();
                    }
                }
            }
        }
        return answerText;
    }

    /**
     * Unlike the other key builders, this one starts from getModuleFilePath and joins the user id
     * with a double underscore.
     */
    public static String buildWorkUuidKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid) {
        return EpaperPathUtils.getModuleFilePath(downLoadInfo, module, pagerIdx, workuuid, "SHARE_KEY_DO_WORK_UUID") + "__" + EApplication.getInstance().getUserInfo().getUserId();
    }


    /**
     * This and the following builders share one pattern, buildResourceKey(…, prefix, tag) + "_" +
     * userId. Only the tag differs, so it keeps their stored values apart for the same work, page
     * and prefix.
     */
    public static String buildTimeKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid, String prifix) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, workuuid, prifix, "SHARE_KEY_TIME") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }


    public static String buildQuestionCountKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid, String prifix) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, workuuid, prifix, "SHARE_KEY_QUESTION_COUNT") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }

    public static String buildQuestionNoKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid, String prifix) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, workuuid, prifix, "SHARE_KEY_QUESTION_NO") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }

    public static String buildRedoPageKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid, String prifix) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, workuuid, prifix, "SHARE_KEY_BEEN_TO_REDO_PAGE") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }

    public static String buildResultPageKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid, String prifix) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, workuuid, prifix, "SHARE_KEY_BEEN_TO_RESULT_PAGE") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }

    public static String buildAnswerRecordKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid, String prifix) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, workuuid, prifix, "NEW_LISTENSPEAK_ANSWER_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }


    /**
     * Passes the literal "0" where the other builders pass workuuid, and passes workuuid where
     * they pass the prefix.
     */
    public static String buildDoRecordKey(DownLoadInfo downLoadInfo, Module module, int pagerIdx, String workuuid) {
        return EpaperPathUtils.buildResourceKey(downLoadInfo, module, pagerIdx, "0", workuuid, "SHARE_KEY_IS_DO_RECORD") + "_" + EApplication.getInstance().getUserInfo().getUserId();
    }

    /**
     * Only types 1, 3, 5, 6, 7 and 11 return true.
     */
    public static boolean isAudioQuestionType(int type) {
        return type == 1||
                type == 3||
                type == 5||
                type == 6||
                type == 7||
                type == 11;
    }

    /**
     * Keeps the URLs of attachments whose fileType is 3, in list order, skipping null entries and
     * empty URLs.
     */
    public static List<String> getImageUrls(OptionDetail optionDetail) {
        List<Attachments> attachmentses = optionDetail.getAttachments();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < attachmentses.size(); i++) {
            Attachments attachments = attachmentses.get(i);
            if (attachments == null) {
                continue;
            }
            String url = attachments.getUrl();
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            switch (attachments.getFileType()) {
                case 3:
                    result.add(url);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Labels are 1-based. Each question gets section.question, including null questions, since the
     * label is added before the null check, and each child then gets section.question.child. For
     * example, one section whose first question has two children and whose second has none yields
     * 1.1, 1.1.1, 1.1.2, 1.2. Null section or question lists add nothing.
     */
    public static List<String> buildQuestionNumbers(List<ResourceDetail> details) {
        List<String> questionNums = new ArrayList<String>();
        for (int bigQuestionIndex = 0; details != null && bigQuestionIndex < details.size(); bigQuestionIndex++) {
            ResourceDetail _resourceDetail = details.get(bigQuestionIndex);
            int bigQuestionIndexInPage = bigQuestionIndex + 1;
            List<Questions> questions = _resourceDetail.getQuestions();
            for (int questionIndex = 0; questions != null && questionIndex < questions.size(); questionIndex++) {
                int questionIndexInPage = questionIndex + 1;
                questionNums.add(bigQuestionIndexInPage + "." + questionIndexInPage);
                Questions _question = questions.get(questionIndex);
                if (_question == null) {
                    continue;
                }
                List<Questions> childQuestions = _question.getChildren();
                for (int childQuestionIndex = 0; childQuestions != null && childQuestionIndex < childQuestions.size(); childQuestionIndex++) {
                    questionNums.add(bigQuestionIndexInPage + "."
                            + questionIndexInPage + "." + (childQuestionIndex + 1));
                }
            }
        }
        return questionNums;
    }

    /**
     * A question's children take its place in the list, childless questions go in as they are, and
     * null questions are skipped. In the example above the result is child1, child2, q2: three
     * entries against the four labels from buildQuestionNumbers.
     */
    public static List<Questions> flattenLeafQuestions(List<ResourceDetail> details) {
        List<Questions> questionsList = new ArrayList<Questions>();
        for (int bigQuestionIndex = 0; details != null && bigQuestionIndex < details.size(); bigQuestionIndex++) {
            ResourceDetail _resourceDetail = details.get(bigQuestionIndex);
            List<Questions> questions = _resourceDetail.getQuestions();
            for (int questionIndex = 0; questions != null && questionIndex < questions.size(); questionIndex++) {
                Questions _question = questions.get(questionIndex);
                if(_question == null){
                    continue;
                }
                List<Questions> childQuestions = _question.getChildren();
                if (childQuestions != null && childQuestions.size() > 0) {
                    for (int childQuestionIndex = 0; childQuestions != null && childQuestionIndex < childQuestions.size(); childQuestionIndex++) {
                        Questions childquestion = childQuestions.get(childQuestionIndex);
                        questionsList.add(childquestion);
                    }

                } else {
                    questionsList.add(_question);
                }
            }
        }
        return questionsList;
    }

    /**
     * Type 5 uses the rule's root look time and every other type uses its look time;
     * bigQuestionIndex must be a valid index into details.
     */
    public static int getLookTime(List<ResourceDetail> details, Questions question, int bigQuestionIndex) {
        ResourceDetail resourceDetail = details.get(bigQuestionIndex);
        QuestionRule questionRule = resourceDetail.getTemplateSettings().getListeningAndSpeakingRule();
        if (question.getType() == 5) {
            return questionRule.getRootLookTime();
        } else {
            return questionRule.getLookTime();
        }
    }

    /**
     * Checks three levels in order and returns false at the first one with a later item: a later
     * child, then a later question in this section, then a later section. For example, with two
     * sections, the last child of the last question in section 0 gives false because section 1
     * follows. True means the end of the whole details list.
     */
    public static boolean isLastInSection(List<ResourceDetail> details, int bigQuestionIndex, int questionIndex, int childQuestionIndex) {
        ResourceDetail detail = details.get(bigQuestionIndex);
        List<Questions> questions = detail.getQuestions();
        List<Questions> childQuestions;
        // Missing questions or an out-of-range questionIndex count as having no children, so the
        // child check passes.
        if(questions == null || questions.isEmpty() || questionIndex >= questions.size()){
            childQuestions = null;
        }else{
            childQuestions = questions.get(questionIndex).getChildren();
        }

        if(childQuestions == null || childQuestions.isEmpty() || childQuestionIndex >= childQuestions.size() - 1){

        }else{
            return false;
        }

        if(questions == null || questionIndex >= questions.size() - 1){

        }else{
            questionIndex = questionIndex + 1;
            return false;
        }

        if(bigQuestionIndex >= details.size() - 1){

        }else{
            return false;
        }

        return true;
    }

    /**
     * Same as isLastInSection without the section check, so it is true at the end of the current
     * section even when more sections follow. For example, three questions with questionIndex 2
     * and no children gives true.
     */
    public static boolean isLastQuestion(List<ResourceDetail> details, int bigQuestionIndex, int questionIndex, int childQuestionIndex) {
        ResourceDetail detail = details.get(bigQuestionIndex);
        List<Questions> questions = detail.getQuestions();
        List<Questions> childQuestions;
        if(questions == null || questions.isEmpty() || questionIndex >= questions.size()){
            childQuestions = null;
        }else{
            childQuestions = questions.get(questionIndex).getChildren();
        }

        if(childQuestions == null || childQuestions.isEmpty() || childQuestionIndex >= childQuestions.size() - 1){

        }else{
            return false;
        }

        if(questions == null || questionIndex >= questions.size() - 1){

        }else{
            questionIndex = questionIndex + 1;
            return false;
        }

        return true;
    }

    /**
     * Only types 124, 66 and 15 return true.
     */
    public static boolean isSkippableType(int type) {
        switch(type){
            case 124:
            case 66:
            case 15:
                return true;
        }
        return false;
    }
}
