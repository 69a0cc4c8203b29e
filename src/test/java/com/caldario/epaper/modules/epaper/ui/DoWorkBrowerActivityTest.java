/*
 * Checks that the do-work browser, started through ActivityNavigator with a downloaded chapter and
 * its first module, loads the built-in preview page and passes the resource into it by a
 * javascript callback. The test first waits for the unpacked page file and for the chapter
 * download to finish. It then reads the chapter's catalogue JSON for the module.
 */
package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The do-work browser (DoWorkBrowerActivity): the built-in preview page, handed a downloaded resource. */
@RunWith(RobolectricTestRunner.class)
public class DoWorkBrowerActivityTest {

    @Test
    public void thePreviewPageOpensWithTheResourceItIsGiven() throws Exception {
        Phone phone = Books.login(); // the start unpacks the built-in H5 pages
        File page = new File(AppConfig.newsPreviewUrl.substring("file://".length()));
        Books.waitFor(phone, page::isFile);
        DownLoadInfo chapter = Books.chapterRecord("10001", "100011");
        DownloadManager.getInstance().addTask(chapter);
        // The catalogue JSON is read only after the record's status reaches 3.
        Books.waitFor(phone, () -> chapter.getStatus() == 3);
        // The TypeToken supplies the generic List<Module> type, which Gson cannot learn from a
        // class literal.
        List<Module> modules = new Gson().fromJson(new String(Files.readAllBytes(new File(
                EpaperPathUtils.getCatalogueJsonPath("10001", "100011")).toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Module>>() {
                }.getType());
        Module listenSpeak = modules.get(0); // 15 听说模拟

        ActivityNavigator.startDoWorkBrowser(null, R.string.go_back, phone.top(), 1, chapter, listenSpeak, 0,
                "", "", "10001", "Unit 1 听说模拟");
        // String.valueOf turns a null last URL into "null", so startsWith never throws while the
        // page has not loaded.
        Books.waitFor(phone, () -> phone.top() instanceof DoWorkBrowerActivity
                && String.valueOf(shadowOf((WebView) phone.find("browser_webview")).getLastLoadedUrl())
                .startsWith("javascript:callback("));
        assertEquals(DoWorkBrowerActivity.class, phone.top().getClass());
        assertEquals(AppConfig.newsPreviewUrl, phone.top().getIntent().getStringExtra("INTENT_STRING_URL"));
        assertTrue(page.isFile());
        String loaded = shadowOf((WebView) phone.find("browser_webview")).getLastLoadedUrl();
        // The loaded URL is the message on failure, and the callback must carry text from the
        // resource.
        assertTrue(loaded, loaded.startsWith("javascript:callback(") && loaded.contains("What does Tom say?"));
    }
}
