package com.caldario.epaper.modules.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.caldario.epaper.modules.cordva.WebPage;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerResultActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

/** An exam given as homework (a workTag 2 content): the paper comes from the server, the answers are scored there. */
@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void paperFromServerAnswersScored() throws Exception {
        phone = HomeworkTab.login("13800000002", "abc456");
        int before = Backend.server().store().submittedWorks(100002).size();
        WorkContents exam = new Gson().fromJson("{moduleId:124,contentId:50029,workTag:2,packageId:'10006',cId:'100061',"
                + "versionId:'124901',resourceName:'三年级英语 Unit 1 单元测评'}", WorkContents.class);
        ActivityLauncher.startExam(phone.top(), 1, "5002", 2003, exam, 1);
        WebPage.waitFor(phone, ExamActivity.class);
        assertTrue(WebPage.url(phone.top()).endsWith("/onlinePaper/paper.html"));
        WebPage page = WebPage.loaded(phone.top());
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
        phone.settle(2000);
        assertEquals("80", ((TextView) phone.find("tx_score_result")).getText().toString());
    }
}
