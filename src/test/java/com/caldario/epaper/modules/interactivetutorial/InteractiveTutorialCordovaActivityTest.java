package com.caldario.epaper.modules.interactivetutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.modules.cordva.WebPage;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.ui.BaseActivity;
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

/** The interactive tutorial of work 5003 (content 50032, module 66): read, answer, hand in, see the result page. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveTutorialCordovaActivityTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void readAnswerSubmitAndSeeTheResultPage() throws Exception {
        phone = HomeworkTab.login("13800000002", "abc456");
        int before = Backend.server().store().submittedWorks(100002).size();
        // the chapter package 10001/100011 as its download leaves it
        File file = new File(EpaperPathUtils.getStoragePath("10001/100011/resource/66011.json"));
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/data/packages/10001/100011/resource/66011.json").toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Gson gson = new Gson();
        ModuleContent content = gson.fromJson("{resourceName:'Starter 互动教程',versionId:'66011',parentVersionId:'0',"
                + "resourceFile:'10001/100011/resource/66011.json'}", ModuleContent.class);
        Module module = gson.fromJson("{moduleInfo:{moduleId:66,moduleName:'互动教程',cId:'100011'},resourceList:["
                + gson.toJson(content) + "]}", Module.class);
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId("10001");
        info.setChapterId("100011");
        info.setModuleId("66");
        info.setVersionId("66011");
        info.setResourceName("Starter 互动教程");
        ActivityLauncher.startInteractiveTutorial(null, (BaseActivity) phone.top(), content, module, info, 0, 2001, 1,
                "5003", 50032, 23);
        WebPage.waitFor(phone, InteractiveTutorialCordovaActivity.class);
        assertTrue(WebPage.url(phone.top()).endsWith("/interact/itPaper.html"));
        WebPage page = WebPage.loaded(phone.top());
        String paperCall = page.call("GetOnlineExamination", null);
        JSONObject tutorial = new JSONObject(page.awaitAnswer(phone, paperCall));
        assertEquals(2, tutorial.getJSONArray("pages").length());
        assertEquals(2, tutorial.getJSONArray("questions").length());

        JSONArray answers = new JSONArray().put(WebPage.json("id", "1", "qtype", 1, "userAnswer", "A"))
                .put(WebPage.json("id", "2", "qtype", 2, "userAnswer", "Three"));
        page.call("SubmitOnlineAnswer", WebPage.json("remainNum", "0", "answers", answers));
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());

        java.util.List<JsonObject> works = Backend.server().store().submittedWorks(100002);
        assertEquals(before + 1, works.size());
        JsonObject work = works.get(0);
        assertEquals(100f, work.get("actualScore").getAsFloat(), 0.01);
        assertEquals("5003", work.get("workId").getAsString());
        String url = WebPage.url(phone.top());
        assertTrue(url, url.contains("/h5/interact/detail.html?") && url.contains("&doWorkId=" + work.get("doWorkId").getAsString()));
        String shown = WebPage.fetch(url);
        assertTrue(shown.contains("Starter 互动教程") && shown.contains("<span class=\"big\">100</span> / 100"));
    }
}
