/*
 * Works through the interactive tutorial via its web page. The test calls the page's native
 * functions (GetOnlineExamination, GetOnlineAnswer, SubmitOnlineAnswer) and reads their answers,
 * then checks the stored work and the result screen. The tutorial opens either from the homework
 * list, where it belongs to work 5003, or from the book's chapter, where the hand-in is stored
 * with workId "0". Further cases cover a hand-in before the paper is read, a reply that comes
 * while the screen is stopped, and a photo upload that fails and is retried. Leaving must also
 * stop the screen's timer.
 */
package com.caldario.epaper.modules.interactivetutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.google.gson.JsonObject;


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

/** The interactive tutorial of work 5003 from the homework list (content 50032, module 66): read, answer, hand in, see the result. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveTutorialCordovaActivityTest {

    private Phone phone;

    @After
    public void quit() {
        // Refused uploads are a switch on the shared test server, so it is turned off after every
        // test before the next one runs.
        Backend.server().area(PaperApi.class).failUploads(false);
        phone.quit();
    }

    @Test
    public void readAnswerSubmitAndSeeTheResultPage() throws Exception {
        phone = HomeworkTab.login("13800000002", "abc456");
        // Counted first so the check after the hand-in can demand exactly one new work.
        int before = Backend.server().store().submittedWorks(100002).size();
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "Starter 互动教程");
        phone.tap("继续下载"); // the chapter's package, not on WiFi
        WebPage.waitFor(phone, InteractiveTutorialCordovaActivity.class);
        assertTrue(WebPage.url(phone.top()).endsWith("/interact/itPaper.html"));
        WebPage page = WebPage.loaded(phone.top());
        String paperCall = page.call("GetOnlineExamination", null);
        JSONObject tutorial = new JSONObject(page.awaitAnswer(phone, paperCall));
        // The paper served for this content has two pages and two questions; the page gets it only
        // through this call.
        assertEquals(2, tutorial.getJSONArray("pages").length());
        assertEquals(2, tutorial.getJSONArray("questions").length());
        assertEquals("", page.awaitAnswer(phone, page.call("GetOnlineAnswer", null))); // nothing kept yet

        // One answer per question, each with its question type; the 100 checked below shows both
        // count as right.
        JSONArray answers = new JSONArray().put(WebPage.json("id", "1", "qtype", 1, "userAnswer", "A"))
                .put(WebPage.json("id", "2", "qtype", 2, "userAnswer", "Three"));
        page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        // A successful hand-in replaces the tutorial with the learning-record H5 screen.
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());

        java.util.List<JsonObject> works = Backend.server().store().submittedWorks(100002);
        assertEquals(before + 1, works.size());
        JsonObject work = works.get(0);
        assertEquals(100f, work.get("actualScore").getAsFloat(), 0.01);
        assertEquals("5003", work.get("workId").getAsString());
        String url = WebPage.url(phone.top());
        // The result URL must name the doWorkId the server stored, which ties the page to this
        // very hand-in.
        assertTrue(url, url.contains("/h5/interact/detail.html?") && url.contains("&doWorkId=" + work.get("doWorkId").getAsString()));
        // Fetches the page itself and checks that it shows the tutorial's title and 100 of 100.
        String shown = WebPage.fetch(url);
        assertTrue(shown.contains("Starter 互动教程") && shown.contains("<span class=\"big\">100</span> / 100"));
    }

    @Test
    public void fromABookModuleTheHandInIsSubmitted() throws Exception {
        WebPage page = WebPage.loaded(openFromBook());
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        int before = Backend.server().store().submittedWorks(100001).size();
        JSONArray answers = new JSONArray().put(WebPage.json("id", "1", "qtype", 1, "userAnswer", "A"));
        page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
        assertEquals(before + 1, Backend.server().store().submittedWorks(100001).size());
        // Opened from the book rather than from the homework list, the hand-in is stored with
        // workId "0"; entry 0 is taken as the newest hand-in.
        assertEquals("0", Backend.server().store().submittedWorks(100001).get(0).get("workId").getAsString());
    }

    /** Handed in before the page has the paper (its file not read yet): the answers go all the same. */
    @Test
    public void handedInBeforeThePaperIsReadTheAnswersGo() throws Exception {
        // The submit is called as soon as the page has loaded, with no GetOnlineExamination call
        // first.
        WebPage page = WebPage.loaded(openFromBook());
        JSONArray answers = new JSONArray().put(WebPage.json("id", "1", "qtype", 1, "userAnswer", "A"))
                .put(WebPage.json("id", "2", "qtype", 2, "userAnswer", "Three"));
        page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
        // Both answers are scored as right even though the page never asked for the paper.
        assertEquals(100f, Backend.server().store().submittedWorks(100001).get(0).get("actualScore").getAsFloat(), 0.01);
    }

    /** Handed in, then the user goes to another app before the reply: coming back, the result page opens. */
    @Test
    public void aReplyWhileAwayOpensTheResultOnReturn() throws Exception {
        InteractiveTutorialCordovaActivity tutorial = openFromBook();
        WebPage page = WebPage.loaded(tutorial);
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        int before = Backend.server().store().submittedWorks(100001).size();
        JSONArray answers = new JSONArray().put(WebPage.json("id", "1", "qtype", 1, "userAnswer", "A"));
        page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        // Instrumentation drives the lifecycle by hand so the screen is paused and stopped while
        // the reply is on its way.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(tutorial); // the home key, before the reply comes
        system.callActivityOnStop(tutorial);
        // Settles one second at a time until the store gains the hand-in, at most ten times; the
        // extra second lets the reply reach the stopped screen.
        for (int i = 0; i < 10 && Backend.server().store().submittedWorks(100001).size() == before; i++) {
            phone.settle(1000);
        }
        phone.settle(1000);
        assertEquals(before + 1, Backend.server().store().submittedWorks(100001).size());
        // Restart, start and resume bring the screen back; only after this must the result screen
        // open.
        system.callActivityOnRestart(tutorial);
        system.callActivityOnStart(tutorial);
        system.callActivityOnResume(tutorial);
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
    }

    /** A photo that will not upload stops the hand-in at the retry view; "submit again" uploads it and hands in. */
    @Test
    public void photoThatWillNotUploadShowsRetry() throws Exception {
        WebPage page = WebPage.loaded(openFromBook());
        page.awaitAnswer(phone, page.call("GetOnlineExamination", null));
        // Uploads are refused before the photo is added, so its upload fails once the hand-in
        // starts.
        Backend.server().area(PaperApi.class).failUploads(true);
        Exams.padPhoto(phone, page, "it1", InteractiveTutorialCordovaActivity.class);
        JSONArray answers = new JSONArray().put(WebPage.json("id", "1", "qtype", 1, "userAnswer", "A"));
        page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        // Five seconds of settling give the failed upload time to bring up the retry view.
        phone.settle(5000);
        assertEquals(View.VISIBLE, phone.find("rel_submit_fail").getVisibility());

        // Uploads are allowed again before the retry, so "submit again" can upload the photo and
        // then hand in.
        Backend.server().area(PaperApi.class).failUploads(false);
        phone.tap("btn_submit_again");
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
    }

    /** Saved and left (保存并退出): the screen's clock stops with it. */
    @Test
    public void savedAndLeftTheClockStops() throws Exception {
        InteractiveTutorialCordovaActivity tutorial = openFromBook();
        WebPage page = WebPage.loaded(tutorial);
        phone.key("back");
        // The page's answer to local.getAnswer(), with two questions left, is handed over before
        // the exit confirmation is tapped.
        page.evaluates("local.getAnswer()", WebPage.json("remainNum", "2", "answers", new JSONArray()).toString());
        phone.tap(tutorial.getString(com.caldario.epaper.R.string.exit_confirm));
        assertTrue(tutorial.isDestroyed());
        // Once the screen is destroyed, its timer runnable must no longer be queued on the
        // handler.
        assertFalse(tutorial.timerHandler.hasCallbacks(tutorial.timerRunnable));
    }

    /** 张小明 opens the tutorial from the book's chapter ("Starter 互动教程", module 66): the screen. */
    private InteractiveTutorialCordovaActivity openFromBook() throws java.io.IOException {
        phone = Books.login();
        // Taps the book chapter row that leads to the tutorial; the wait then returns the opened
        // screen, cast to its type.
        Exams.tapChapterRow(phone, 7);
        return (InteractiveTutorialCordovaActivity) WebPage.waitFor(phone, InteractiveTutorialCordovaActivity.class);
    }
}
