/*
 * Drives the online-answer paper screen on a simulated phone against a stub server, by calling the
 * page's bridge actions by name (GetOnlineExamination, GetOnlineAnswer, SetOnlineAnswer,
 * SubmitOnlineAnswer) and waiting for each reply with awaitAnswer. Every test opens the paper,
 * either from the homework list or from a book's chapter, and then checks what the server stored:
 * the submission's version, score and work id, and the points awarded. Each test keeps its phone
 * in the shared field so that the after-test hook closes it.
 */
package com.caldario.epaper.modules.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.MeApi;

/**
 * Online answer from the homework list (content 50021 "Starter 在线作答", module 124, of work 5002): the paper page asks
 * for the paper, keeps answers, submits; the server scores the answers and the result screen shows its score.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineAnswerCordovaActivityTest {

    /**
     * Assigned by each test at its start, so that quit closes the phone that test opened.
     */
    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void answerSubmitAndSeeTheScore() throws Exception {
        phone = HomeworkTab.login("13800000002", "abc456"); // 李小红 has not done it yet
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "Starter 在线作答");
        // Without this tap the chapter package is not fetched and the paper screen never opens.
        phone.tap("继续下载"); // the chapter's package, not on WiFi
        assertEquals(OnlineAnswerCordovaActivity.class, WebPage.waitFor(phone, OnlineAnswerCordovaActivity.class).getClass());
        assertTrue(WebPage.url(phone.top()).endsWith("/onlinePaper/paper.html"));
        WebPage page = WebPage.loaded(phone.top());
        JSONObject paper = new JSONObject(page.awaitAnswer(phone, page.call("GetOnlineExamination", null)));
        assertEquals("Starter 在线作答", paper.getString("title"));
        assertEquals(4, paper.getJSONArray("questions").length());
        assertEquals(1, paper.getInt("isWork"));
        assertEquals("", page.awaitAnswer(phone, page.call("GetOnlineAnswer", null))); // nothing kept yet

        // This is a draft with remainNum "3" and one answer, "B" for question 1, which
        // GetOnlineAnswer should hand back unchanged as the same JSON text.
        JSONObject draft = OnlineAnswerRulesTest.answers(3, "1", "B");
        page.call("SetOnlineAnswer", draft);
        String kept = ""; // the answer is written on a background thread, and a read may run before it
        for (int i = 0; i < 10 && kept.isEmpty(); i++) {
            kept = page.awaitAnswer(phone, page.call("GetOnlineAnswer", null));
        }
        // If ten reads all come back empty, kept stays "" and this comparison fails.
        assertEquals(draft.toString(), kept);

        // 1 right, 2 wrong, 3 right, 4 left blank
        int points = Backend.server().area(MeApi.class).points(100002);
        // With remainNum 0 nothing is left unanswered, so no confirmation prompt holds the submit
        // back; the server scores these answers 50.
        String submitCall = page.call("SubmitOnlineAnswer", OnlineAnswerRulesTest.answers(0, "1", "B", "2", "F", "3", "am", "4", ""));
        assertEquals("1", page.awaitAnswer(phone, submitCall));
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        // The first entry is the newest submission, the one just made.
        JsonObject stored = Backend.server().store().submittedWorks(100002).get(0);
        assertEquals("124011", stored.get("versionId").getAsString());
        assertEquals(50f, stored.get("actualScore").getAsFloat(), 0.01);
        assertEquals("5002", stored.get("workId").getAsString());
        // The points award and the toast come after the result screen opens, so the clock is run
        // on first.
        phone.settle(2000);
        assertEquals(points + 10, Backend.server().area(MeApi.class).points(100002)); // the points for handing work in
        // the toast colours the whole point count, "+10"
        Spanned toast = (Spanned) Phone.first(ShadowToast.getLatestToast().getView(), TextView.class).getText();
        assertEquals("提交作业成功\n+10积分", toast.toString());
        ForegroundColorSpan green = toast.getSpans(0, toast.length(), ForegroundColorSpan.class)[0];
        assertEquals("+10", toast.subSequence(toast.getSpanStart(green), toast.getSpanEnd(green)).toString());
        assertEquals("50", ((TextView) phone.find("tx_score_result")).getText().toString());
    }

    @Test
    public void fromABookModuleTheHandInReachesTheResult() throws Exception {
        phone = Books.login(); // 张小明
        Exams.tapChapterRow(phone, 5); // "Starter 在线作答", module 124
        WebPage page = WebPage.loaded(WebPage.waitFor(phone, OnlineAnswerCordovaActivity.class));
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        // The earlier size lets the test prove that exactly one submission was added.
        int before = Backend.server().store().submittedWorks(100001).size();
        page.call("SubmitOnlineAnswer", OnlineAnswerRulesTest.answers(0, "1", "B", "2", "F", "3", "am", "4", ""));
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(before + 1, Backend.server().store().submittedWorks(100001).size());
        // Opened from a book module rather than the homework list, the hand-in carries the work id
        // "0".
        assertEquals("0", Backend.server().store().submittedWorks(100001).get(0).get("workId").getAsString());
    }

    @Test
    public void aHandInBeforeThePaperIsReadIsScoredOnItsAnswers() throws Exception {
        phone = Books.login(); // 张小明
        Exams.tapChapterRow(phone, 5);
        WebPage page = WebPage.loaded(WebPage.waitFor(phone, OnlineAnswerCordovaActivity.class));
        // The paper was never requested, yet the same answers still score 50, as they do after
        // reading it.
        page.call("SubmitOnlineAnswer", OnlineAnswerRulesTest.answers(0, "1", "B", "2", "F", "3", "am", "4", "")); // no GetOnlineExamination yet
        assertEquals(OnlineAnswerResultActivity.class, WebPage.waitFor(phone, OnlineAnswerResultActivity.class).getClass());
        assertEquals(50f, Backend.server().store().submittedWorks(100001).get(0).get("actualScore").getAsFloat(), 0.01);
    }
}
