package com.caldario.epaper.modules.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerPhotoBean;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerResultActivity;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.SharedPrefCache;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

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
import server.Store;

/**
 * An exam given as homework (content 50024 of work 5002, workTag 2): it opens from the homework list, the paper comes
 * from the server, the answers are scored there.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

    private Phone phone;

    @After
    public void quit() {
        Backend.server().area(PaperApi.class).failUploads(false);
        phone.quit();
    }

    @Test
    public void paperFromServerAnswersScored() throws Exception {
        phone = HomeworkTab.login("13800000002", "abc456");
        int before = Backend.server().store().submittedWorks(100002).size();
        WebPage page = openExam();
        assertTrue(WebPage.url(phone.top()).endsWith("/onlinePaper/paper.html"));
        String paperCall = page.call("GetOnlineExamination", null);
        JSONObject paper = new JSONObject(page.awaitAnswer(phone, paperCall));
        assertEquals("三年级英语 Unit 1 单元测评", paper.getString("title"));
        assertEquals(5, paper.getJSONArray("questions").length());
        assertEquals(1, paper.getInt("isWork"));
        assertEquals("", page.awaitAnswer(phone, page.call("GetOnlineAnswer", null))); // nothing kept yet

        JSONArray answers = new JSONArray();
        String[] mine = {"A", "B", "T", "is", "four"}; // the third is wrong
        for (int i = 0; i < mine.length; i++) {
            answers.put(WebPage.json("id", String.valueOf(i + 1), "userAnswer", mine[i]));
        }
        String submitCall = page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals("1", page.answer(submitCall));
        java.util.List<JsonObject> works = Backend.server().store().submittedWorks(100002);
        assertEquals(before + 1, works.size());
        assertEquals(80f, works.get(0).get("actualScore").getAsFloat(), 0.01);
        assertEquals(124, works.get(0).get("moduleId").getAsInt());
        assertEquals("5002", works.get(0).get("workId").getAsString());
        assertEquals(50024, works.get(0).get("contentId").getAsInt());
        phone.settle(2000);
        assertEquals("80", ((TextView) phone.find("tx_score_result")).getText().toString());
    }

    /**
     * Saved and left (保存并退出), the exam opens again from the homework list with the kept answers and hands them
     * in: the time spent and the pending answer's callback are kept under one key in two stores.
     */
    @Test
    public void savedAndLeftItReopensWithTheAnswersAndHandsIn() throws Exception {
        phone = HomeworkTab.login("13800000001", "abc123"); // another pupil of the class: the first test hands in
        int before = Backend.server().store().submittedWorks(100001).size();
        WebPage page = openExam();
        JSONObject mine = new JSONObject().put("remainNum", "3").put("answers", new JSONArray()
                .put(WebPage.json("id", "1", "userAnswer", "A")).put(WebPage.json("id", "2", "userAnswer", "B")));
        phone.key("back");
        page.evaluates("local.getAnswer()", mine.toString());
        phone.tap(phone.top().getString(com.caldario.epaper.R.string.exit_confirm));
        assertFalse(phone.top() instanceof ExamActivity);

        page = openExam();
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        assertEquals(mine.toString(), page.awaitAnswer(phone, page.call("GetOnlineAnswer", null)));
        page.call("SubmitOnlineAnswer", mine);
        phone.tap(phone.top().getString(android.R.string.ok)); // 3道题目未完成，确定交卷吗？
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(before + 1, Backend.server().store().submittedWorks(100001).size());
        assertEquals(40f, Backend.server().store().submittedWorks(100001).get(0).get("actualScore").getAsFloat(), 0.01);
    }

    /** A hand-in the server refuses shows 重新提交: tapping it hands in the same answers and answers the page's call. */
    @Test
    public void refusedHandInIsSentAgainWithTheSameAnswers() throws Exception {
        long me = newPupil("13800000011");
        WebPage page = openExam();
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        Backend.server().area(PaperApi.class).failNextSubmits(1);
        String submitCall = page.call("SubmitOnlineAnswer", fourRight());
        phone.settle(2000);
        assertEquals(View.VISIBLE, phone.find("rel_submit_fail").getVisibility());
        assertEquals("0", page.answer(submitCall));

        phone.tap("btn_submit_again");
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals("1", page.answer(submitCall));
        assertEquals(80f, Backend.server().store().submittedWorks(me).get(0).get("actualScore").getAsFloat(), 0.01);
    }

    /**
     * A refused hand-in left with 退出 opens again on 重新提交, and tapping it at once (before the page asks for the
     * paper) hands in the kept answers.
     */
    @Test
    public void refusedHandInLeftAndReopenedIsSentAgainWithItsAnswers() throws Exception {
        long me = newPupil("13800000012");
        WebPage page = openExam();
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        Backend.server().area(PaperApi.class).failNextSubmits(1);
        page.call("SubmitOnlineAnswer", fourRight());
        phone.settle(2000);
        leave(page);

        openExam();
        assertEquals(View.VISIBLE, phone.find("rel_submit_fail").getVisibility());
        phone.tap("btn_submit_again");
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(80f, Backend.server().store().submittedWorks(me).get(0).get("actualScore").getAsFloat(), 0.01);
    }

    /**
     * Photos kept when the exam was left, none uploaded yet: the second one's file is gone by the time it opens again;
     * the exam still hands in (with the first photo uploaded). While uploads are refused, the hand-in stops at
     * 重新提交 instead of trying again every two seconds.
     */
    @Test
    public void keptPhotoWhoseFileIsGoneDoesNotHoldUpTheHandIn() throws Exception {
        long me = newPupil("13800000013");
        WebPage page = openExam();
        String key = page.awaitAnswer(phone, page.call("GetOnlineKey", null));
        leave(page);
        ArrayList<OnlineAnswerPhotoBean> photos = new ArrayList<>();
        for (String name : new String[] {"exam1.png", "exam2.png"}) {
            OnlineAnswerPhotoBean photo = new OnlineAnswerPhotoBean();
            photo.photoPath = EpaperPathUtils.getAnswerImageDir("OnlineAnswerPic") + File.separator + name;
            photos.add(photo);
        }
        Files.write(new File(photos.get(0).photoPath).toPath(), new byte[] {1, 2, 3});
        new File(photos.get(1).photoPath).delete();
        SharedPrefCache.getInstance().saveSerializable(key + "photo", photos);
        phone.settle();

        Backend.server().area(PaperApi.class).failUploads(true);
        page = openExam();
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        page.call("SubmitOnlineAnswer", fourRight());
        phone.settle(5000);
        assertEquals(View.VISIBLE, phone.find("rel_submit_fail").getVisibility());
        Backend.server().area(PaperApi.class).failUploads(false);
        phone.tap("btn_submit_again");
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(80f, Backend.server().store().submittedWorks(me).get(0).get("actualScore").getAsFloat(), 0.01);
        assertTrue(Backend.server().area(PaperApi.class).uploads().contains("/v1/files/work/" + me + "/exam1.png"));
    }

    /** Left, the exam's clock (the time spent, ticking each second) stops with it. */
    @Test
    public void leavingStopsTheClock() throws Exception {
        newPupil("13800000014");
        WebPage page = openExam();
        ExamActivity exam = (ExamActivity) phone.top();
        leave(page);
        assertTrue(exam.isDestroyed());
        assertFalse(exam.timerHandler.hasCallbacks(exam.timerTask));
    }

    /** Logs in a new pupil of class 3001 (each hand-in needs one who has not done the exam yet); the user id. */
    private long newPupil(String mobile) {
        Store.User pupil = Backend.server().store().addUser(mobile, "abc123", "新同学", 1, 524726977);
        pupil.classIds.add(3001L);
        Backend.server().store().clazz(3001).getAsJsonArray("studentIds").add(pupil.userId);
        phone = HomeworkTab.login(mobile, "abc123");
        return pupil.userId;
    }

    /** Four of the five answers right: 80 of 100. */
    private static JSONObject fourRight() throws Exception {
        JSONArray answers = new JSONArray();
        String[] mine = {"A", "B", "T", "is", "four"};
        for (int i = 0; i < mine.length; i++) {
            answers.put(WebPage.json("id", String.valueOf(i + 1), "userAnswer", mine[i]));
        }
        return WebPage.json("remainNum", "0", "answers", answers);
    }

    /** Back, the page hands over its answers, 退出. */
    private void leave(WebPage page) throws Exception {
        phone.key("back");
        page.evaluates("local.getAnswer()", fourRight().toString());
        phone.tap(phone.top().getString(com.caldario.epaper.R.string.exit_confirm));
        assertFalse(phone.top() instanceof ExamActivity);
    }

    private WebPage openExam() {
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "三年级英语 Unit 1 单元测评");
        assertEquals(ExamActivity.class, WebPage.waitFor(phone, ExamActivity.class).getClass());
        return WebPage.loaded(phone.top());
    }
}
