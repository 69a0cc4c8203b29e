/*
 * Opens the video-explain score screen directly by intent for user 100002, drives its hand-in
 * button, and checks both the screen and the server's stored submissions. open() signs in, records
 * how many works the server already holds for that user, builds the answer, module and download
 * info from JSON, and starts the screen. newSubmission() compares against that count to tell
 * whether a hand-in reached the server. Each test calls open() first, and quit() closes the phone
 * after every test.
 */
package com.caldario.epaper.modules.cordva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.PaperApi;

/**
 * The score page after a video-explain answer (content 50013 "Unit 1 视频讲解", module 123, of work 5001): nothing in
 * the app starts it any more, so it is opened by intent with the extras its screen reads; it hands the answer in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExplainOnlineAnswerResultActivityTest {

    private Phone phone;
    /**
     * Count of submitted works for user 100002, taken before the screen opens; newSubmission()
     * compares the current count with it.
     */
    private int before;

    @After
    public void quit() {
        phone.quit();
    }

    private void open() {
        phone = HomeworkTab.login("13800000002", "abc456");
        // The count is taken before the screen starts, so anything the screen submits is measured
        // against it.
        before = Backend.server().store().submittedWorks(100002).size();
        Gson gson = new Gson();
        // Gson.fromJson parses leniently, so the single-quoted, unquoted-key text is accepted.
        // actualScore 80 is the value the screen must show and the server must store.
        Answer answer = gson.fromJson("{workId:'5001',contentId:50013,moduleId:123,versionId:'123011',parentVersionId:'0',"
                + "resourceName:'Unit 1 视频讲解',packageId:'10001',cId:'100011',classId:'3001',workLong:65,workScore:100,"
                + "actualScore:80,workAnswers:'[]',brandId:524726977}", Answer.class);
        Module module = gson.fromJson("{moduleInfo:{moduleId:123,cId:'100011'},resourceList:[{resourceName:'Unit 1 视频讲解',"
                + "versionId:'123011',parentVersionId:'0'}]}", Module.class);
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId("10001");
        info.setChapterId("100011");
        info.setResourceName("Unit 1 视频讲解");
        phone.start(new Intent().setClassName(phone.top(), VideoExplainOnlineAnswerResultActivity.class.getName())
                .putExtra("GO_BACK_ID", R.string.go_back)
                .putExtra("INTENT_FLAG_ANSWER", answer).putExtra("INTENT_FLAG_OBJ", module)
                .putExtra("INTENT_FLAG_DOWNLOAD_INFO", info).putExtra("INTENT_FLAG_WORK_ID", "5001")
                .putExtra("INTENT_FLAG_POSITION", 0).putExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", 1)
                .putExtra("INTENT_FLAG_SERVICE_ID", 2001).putExtra("INTENT_FLAG_CLASS_ID", "3001"));
        // The label shows actualScore 80 followed by 分, which confirms the answer extra was read.
        assertEquals("80分", ((TextView) phone.find("ls_result_score")).getText().toString());
    }

    private JsonObject newSubmission() {
        java.util.List<JsonObject> works = Backend.server().store().submittedWorks(100002);
        // Only a grown count means a new submission, and the entry at index 0 is then taken as the
        // new one. null stands for no new submission.
        return works.size() > before ? works.get(0) : null;
    }

    /** The job: hand the answer in; the server keeps it; "look at the details" opens the learning record. */
    @Test
    public void handInThenLookAtTheRecord() {
        open();
        phone.tap("交作业");
        // Three seconds of settling give the submit request time to answer before the screen is
        // read.
        phone.settle(3000);
        assertTrue(phone.screen().contains("作业提交成功!"));
        JsonObject stored = newSubmission();
        assertEquals(80f, stored.get("actualScore").getAsFloat(), 0.01);
        assertEquals(123, stored.get("moduleId").getAsInt());
        assertEquals("5001", stored.get("workId").getAsString());

        phone.tap("查看详情");
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
        assertTrue(WebPage.fetch(WebPage.url(phone.top())).contains("Unit 1 视频讲解"));
    }

    /** A hand-in that fails says so and offers "submit again", which hands the same answer in. */
    @Test
    public void failedHandInCanBeSentAgain() {
        open();
        // Only the next submit fails, so the retry below goes through.
        Backend.server().area(PaperApi.class).failNextSubmits(1);
        phone.tap("交作业");
        phone.settle(3000);
        // The failed hand-in leaves the server's count unchanged, and the button switches to the
        // retry label.
        assertEquals(null, newSubmission());
        assertEquals("重新提交", ((TextView) phone.find("submit_btn")).getText().toString());

        phone.tap("重新提交");
        phone.settle(3000);
        assertTrue(phone.screen().contains("作业提交成功!"));
        assertEquals(80f, newSubmission().get("actualScore").getAsFloat(), 0.01);
    }
}
