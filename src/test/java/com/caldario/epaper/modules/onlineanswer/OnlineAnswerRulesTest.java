package com.caldario.epaper.modules.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.PaperApi;

/**
 * The rules of the online answer (content 50021 "Starter 在线作答" of work 5002), opened by the homework list's own call
 * once the chapter is there: a written answer waits for the teacher, a photo answer is uploaded, an empty paper
 * asks first, a failed submit can be sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineAnswerRulesTest {

    static final long USER = 100002; // 李小红, class 3001

    private Phone phone;
    private int submittedBefore;

    @After
    public void quit() {
        Backend.server().area(PaperApi.class).failUploads(false);
        phone.quit();
    }

    /** Logs in and opens the online answer of work 5002 as the homework list does once its chapter is downloaded. */
    private WebPage openPaper() throws Exception {
        phone = HomeworkTab.login("13800000002", "abc456");
        submittedBefore = Backend.server().store().submittedWorks(USER).size();
        return reopenPaper();
    }

    /** From the homework tab: the paper screen as the list opens it. */
    private WebPage reopenPaper() throws Exception {
        // the chapter package 10001/100011 as its download leaves it: the paper is its resource file
        File paper = new File(EpaperPathUtils.getStoragePath("10001/100011/resource/124011.json"));
        paper.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/packages/10001/100011/resource/124011.json").toPath(), paper.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Gson gson = new Gson();
        ModuleContent content = gson.fromJson("{resourceName:'Starter 在线作答',versionId:'124011',parentVersionId:'0',"
                + "resourceFile:'10001/100011/resource/124011.json'}", ModuleContent.class);
        Module module = gson.fromJson("{moduleInfo:{moduleId:124,moduleName:'在线作答',cId:'100011'},resourceList:["
                + gson.toJson(content) + "]}", Module.class);
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId("10001");
        info.setChapterId("100011");
        info.setModuleId("124");
        info.setVersionId("124011");
        info.setResourceName("Starter 在线作答");
        WorkContents work = gson.fromJson("{moduleId:124,contentId:50021,packageId:'10001',cId:'100011',"
                + "versionId:'124011',resourceName:'Starter 在线作答',checkedResource:''}", WorkContents.class);
        ActivityLauncher.startOnlineAnswer(phone.top(), content, module, info, 0, 1, "5002", 50021, 1, null, 2001, work);
        assertEquals(OnlineAnswerCordovaActivity.class, WebPage.waitFor(phone, OnlineAnswerCordovaActivity.class).getClass());
        assertTrue(WebPage.url(phone.top()).endsWith("/onlinePaper/paper.html"));
        WebPage page = WebPage.loaded(phone.top());
        String paperCall = page.call("GetOnlineExamination", null);
        JSONObject json = new JSONObject(page.awaitAnswer(phone, paperCall));
        assertEquals(4, json.getJSONArray("questions").length());
        assertEquals(1, json.getInt("isWork"));
        return page;
    }

    static JSONObject answers(int remain, String... idAnswer) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < idAnswer.length; i += 2) {
            list.put(WebPage.json("id", idAnswer[i], "qtype", Integer.parseInt(idAnswer[i]) == 4 ? 4 : 1,
                    "userAnswer", idAnswer[i + 1]));
        }
        return WebPage.json("remainNum", String.valueOf(remain), "answers", list);
    }

    /** The user's newest submission since the paper was opened, or null. */
    private JsonObject newSubmission() {
        java.util.List<JsonObject> works = Backend.server().store().submittedWorks(USER);
        return works.size() > submittedBefore ? works.get(0) : null;
    }

    /** A written answer waits for the teacher: the server says so and the result screen shows "being marked". */
    @Test
    public void writtenAnswerWaitsForTheTeacher() throws Exception {
        WebPage page = openPaper();
        page.call("SubmitOnlineAnswer", answers(0, "1", "B", "2", "T", "3", "am", "4", "My name is Li Hong."));
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(75f, newSubmission().get("actualScore").getAsFloat(), 0.01);
        assertEquals(17, newSubmission().get("workStatus").getAsInt());
        phone.settle(2000);
        assertEquals(View.VISIBLE, phone.find("tv_corrections").getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(com.caldario.epaper.R.id.tx_score_result).getVisibility());
    }

    /** A written answer on the writing pad: the picture is uploaded (UploadManager) and handed in by its address. */
    @Test
    public void photoAnswerIsUploadedAndHandedIn() throws Exception {
        WebPage page = openPaper();
        String photoCall = Exams.padPhoto(phone, page, "q4", OnlineAnswerCordovaActivity.class);
        JSONObject photo = new JSONObject(page.awaitAnswer(phone, photoCall));
        File file = new File(photo.getString("photoPath"));
        String photoUrl = photo.getString("photoUrl");
        assertTrue(photoUrl, photoUrl.endsWith("/v1/files/work/" + USER + "/q4.png"));
        phone.settle(2000);
        assertTrue(file.length() > 0);
        assertTrue(Backend.server().area(PaperApi.class).uploads().contains("/v1/files/work/" + USER + "/q4.png"));

        JSONObject answers = answers(0, "1", "B", "2", "T", "3", "am");
        answers.getJSONArray("answers").put(WebPage.json("id", "4", "qtype", 4, "userAnswer", "", "doodleUrl", photoUrl));
        page.call("SubmitOnlineAnswer", answers);
        WebPage.waitFor(phone, OnlineAnswerResultActivity.class);
        JsonObject stored = newSubmission();
        assertEquals(17, stored.get("workStatus").getAsInt());
        assertTrue(stored.get("workAnswers").getAsString().contains("\"doodleUrl\":\"" + photoUrl + "\""));
    }

    /** A photo that will not upload stops the submit at the retry view; "submit again" uploads it and hands in. */
    @Test
    public void photoThatWillNotUploadShowsRetry() throws Exception {
        WebPage page = openPaper();
        Backend.server().area(PaperApi.class).failUploads(true);
        Exams.padPhoto(phone, page, "q4", OnlineAnswerCordovaActivity.class);
        page.call("SubmitOnlineAnswer", answers(0, "1", "B", "2", "T", "3", "am", "4", ""));
        phone.settle(5000);
        assertEquals(View.VISIBLE, phone.find("rel_submit_fail").getVisibility());

        Backend.server().area(PaperApi.class).failUploads(false);
        phone.tap("btn_submit_again");
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertTrue(Backend.server().area(PaperApi.class).uploads().contains("/v1/files/work/" + USER + "/q4.png"));
    }

    /** Photos kept on leaving go up when the paper opens again; one whose file is gone is dropped, not waited for. */
    @Test
    public void keptPhotoWhoseFileIsGoneIsDropped() throws Exception {
        WebPage page = openPaper();
        Backend.server().area(PaperApi.class).failUploads(true);
        File[] photos = new File[2];
        for (int i = 0; i < 2; i++) {
            String photoCall = Exams.padPhoto(phone, page, "q" + (4 + i), OnlineAnswerCordovaActivity.class);
            photos[i] = new File(new JSONObject(page.awaitAnswer(phone, photoCall)).getString("photoPath"));
        }
        phone.key("back");
        page.evaluates("local.getAnswer()", answers(2, "1", "B", "3", "am").toString());
        phone.tap(phone.top().getString(com.caldario.epaper.R.string.exit_confirm));
        Backend.server().area(PaperApi.class).failUploads(false);
        assertTrue(photos[1].delete());

        page = reopenPaper();
        page.call("SubmitOnlineAnswer", answers(0, "1", "B", "2", "T", "3", "am", "4", ""));
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertTrue(Backend.server().area(PaperApi.class).uploads().contains("/v1/files/work/" + USER + "/q4.png"));
    }

    /** Leaving the paper keeps its answers (the screen asks the page for them): the paper opens with them again. */
    @Test
    public void leavingKeepsTheAnswers() throws Exception {
        WebPage page = openPaper();
        OnlineAnswerCordovaActivity paper = (OnlineAnswerCordovaActivity) phone.top();
        JSONObject mine = answers(2, "1", "B", "3", "am");
        phone.key("back");
        page.evaluates("local.getAnswer()", mine.toString());
        assertTrue(phone.screen().contains(phone.top().getString(com.caldario.epaper.R.string.exit_save_answer)));
        phone.tap(phone.top().getString(com.caldario.epaper.R.string.exit_confirm));
        assertTrue(phone.top() instanceof com.caldario.epaper.ui.MainActivity);
        assertNull(newSubmission());
        assertFalse(paper.handler.hasCallbacks(paper.timerTask)); // the closed paper's clock has stopped

        page = reopenPaper();
        assertEquals(mine.toString(), page.awaitAnswer(phone, page.call("GetOnlineAnswer", null)));
    }

    /** Submitting with questions left asks first; confirmed, the empty paper is scored 0. */
    @Test
    public void submitWithNoAnswersAsksThenScoresZero() throws Exception {
        WebPage page = openPaper();
        String submitCall = page.call("SubmitOnlineAnswer", answers(4));
        phone.settle(2000);
        assertNull(page.answer(submitCall)); // waits for the user's choice
        assertTrue(phone.screen().contains("4道题目未完成，确定交卷吗？"));
        assertNull(newSubmission());

        phone.tap(phone.top().getString(android.R.string.ok));
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(0f, newSubmission().get("actualScore").getAsFloat(), 0.01);
        assertEquals(0, newSubmission().get("workStatus").getAsInt());
    }

    /** A submit the server refuses shows the retry view; "submit again" sends the same answers for the same call. */
    @Test
    public void failedSubmitShowsRetryAndResubmits() throws Exception {
        WebPage page = openPaper();
        Backend.server().area(PaperApi.class).failNextSubmits(2);
        String submitCall = page.call("SubmitOnlineAnswer", answers(0, "1", "B", "2", "T", "3", "am", "4", ""));
        phone.settle(2000);
        assertEquals(View.VISIBLE, phone.find("rel_submit_fail").getVisibility());
        assertNull(newSubmission());

        phone.tap("btn_submit_again"); // refused again: the paper keeps the call, which a reopened paper offers again
        OnlineAnswerCordovaActivity paper = (OnlineAnswerCordovaActivity) phone.top();
        assertEquals(submitCall, EpaperPathUtils.getSharedString(paper.getAnswerKey()));
        phone.tap("btn_submit_again");
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(75f, newSubmission().get("actualScore").getAsFloat(), 0.01);
    }
}
