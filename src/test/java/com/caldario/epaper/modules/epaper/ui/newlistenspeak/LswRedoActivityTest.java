/*
 * Copies chapter 10001/100011 into the app's storage folder, builds the download info, module,
 * work contents, two answers and paper that startLswRedo takes, and opens the redo screen
 * directly. Two bridge calls to the loaded page then check that it gets the paper's version id,
 * the user's id and the first answer. A lifecycle callback records the intent of each result
 * screen created, so after handing in with a part unanswered and confirming, the test can read
 * which answers were handed on.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.ui.ListenSpeakResultActivity;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.ui.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.WebPage;

/**
 * The redo page a listen-and-speak work shows before it is handed in ("Unit 1 听说模拟", module 15, work 5001): the page
 * (lsReform/lsReform.html) gets the paper and the answers so far; handing in with a part left asks first.
 */
@RunWith(RobolectricTestRunner.class)
public class LswRedoActivityTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void pageGetsPaperAndAnswersThenHandsIn() throws Exception {
        // The second account; getDoWorkInfo is expected to report its user id, 100002, below.
        phone = HomeworkTab.login("13800000002", "abc456");
        // the chapter package 10001/100011 as its download leaves it (unzipped into the app's unzip folder)
        java.nio.file.Path from = new File("stubs/server/data/packages/10001/100011").toPath();
        java.nio.file.Path to = new File(EpaperPathUtils.getStoragePath("10001/100011")).toPath();
        // Files.walk yields a directory before its contents, so each folder exists before files
        // are copied into it; REPLACE_EXISTING lets this run over an earlier copy.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(from)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
                // Each path's place below the package root is rebuilt under the storage folder.
                java.nio.file.Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Book, chapter, module 15 and version 150011 match the ids the Module and WorkContents
        // below carry.
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId("10001");
        info.setChapterId("100011");
        info.setModuleId("15");
        info.setVersionId("150011");
        info.setResourceName("Unit 1 听说模拟");
        Gson gson = new Gson();
        // Gson reads this leniently: unquoted names and single-quoted strings parse; resourceFile
        // names the exam file copied above.
        Module module = gson.fromJson("{moduleInfo:{moduleId:15,cId:'100011'},resourceList:[{resourceName:'Unit 1 听说模拟',"
                + "versionId:'150011',parentVersionId:'0',resourceFile:'10001/100011/resource/lsexam_150011.json'}]}", Module.class);
        WorkContents work = gson.fromJson("{moduleId:15,contentId:50011,packageId:'10001',cId:'100011',versionId:'150011',"
                + "resourceName:'Unit 1 听说模拟',checkedResource:''}", WorkContents.class);
        // Two answers: 1500111, a choice answered "A", and 1500112, of answer type 2, marked
        // isAnswer false with empty content.
        ArrayList<LswAnswer> answers = gson.fromJson("[{versionId:'1500111',answerType:1,answerContents:[{sid:1,content:'A'}]},"
                + "{versionId:'1500112',answerType:2,isAnswer:false,answerContents:[{sid:1,content:''}]}]",
                new TypeToken<ArrayList<LswAnswer>>() {
                }.getType());
        // The paper is read from the copied package, so it is the same file the resourceFile entry
        // points at.
        ListenspeakExam exam = gson.fromJson(new String(Files.readAllBytes(to.resolve("resource/lsexam_150011.json")),
                java.nio.charset.StandardCharsets.UTF_8), ListenspeakExam.class);
        // as the listen-and-speak screen does when its last question is done
        ActivityNavigator.startLswRedo(R.string.listen_speak, (BaseActivity) phone.top(), info, module, "", 0, "5001", "3001",
                120, 2001, answers, exam, 23, work, 1, new ArrayList<>(Arrays.asList(true, false)));
        WebPage.waitFor(phone, LswRedoActivity.class);
        assertTrue(WebPage.url(phone.top()).endsWith("/lsReform/lsReform.html"));
        WebPage page = WebPage.loaded(phone.top());

        // Both calls pass source 3; call returns an id, and awaitAnswer waits for the page's reply
        // to that id.
        String paperCall = page.call("GetJsonData", WebPage.json("source", 3));
        JSONObject json = new JSONObject(page.awaitAnswer(phone, paperCall));
        assertEquals("150011", json.getString("versionId"));
        String answersCall = page.call("getDoWorkInfo", WebPage.json("source", 3));
        JSONObject mine = new JSONObject(page.awaitAnswer(phone, answersCall));
        assertEquals(100002, mine.getInt("userId"));
        assertEquals("A", mine.getJSONArray("workAnswers").getJSONObject(0).getJSONArray("answers").getJSONObject(0)
                .getString("content"));

        // Registered before the tap, so the result screen's intent is caught when it is created;
        // intents of other screens are ignored.
        final List<Intent> opened = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof ListenSpeakResultActivity) {
                    opened.add(a.getIntent());
                }
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
        phone.tap("btn_commit_homework");
        // The no_over_tip2 prompt shows because 1500112 is still unanswered; the OK tap accepts
        // handing in anyway.
        assertTrue(phone.screen().contains(phone.top().getString(R.string.no_over_tip2)));
        phone.tap(phone.top().getString(android.R.string.ok));
        phone.settle(2000);
        // the answers go on to the result screen (which hands them in), the unanswered one left out
        assertEquals(1, opened.size());
        // INTENT_FLAG_OBJ_LIST is the extra that carries the answers handed on to the result
        // screen.
        List<?> handedOn = (List<?>) opened.get(0).getSerializableExtra("INTENT_FLAG_OBJ_LIST");
        assertEquals(1, handedOn.size());
        assertEquals("1500111", ((LswAnswer) handedOn.get(0)).getVersionId());
    }
}
