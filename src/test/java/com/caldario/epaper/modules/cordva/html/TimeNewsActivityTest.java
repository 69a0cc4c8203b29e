package com.caldario.epaper.modules.cordva.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.WebPage;

/**
 * A news text (module 7, "Lesson 1 短文 My classroom" of the free chapter "Lesson 1 Classroom" of book 10004): it opens
 * from the chapter's contents, the preview page gets the text (isWork 0: nothing to score) and "读完了" closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeNewsActivityTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void newsTextOpensFromTheChapterAndIsReadToTheEnd() throws Exception {
        phone = Books.login();
        Books.openFromDesk(phone, 1);
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Classroom"));
        phone.tap("Lesson 1 Classroom");
        phone.tap("继续下载"); // not on Wi-Fi
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity);
        assertTrue(phone.screen(), phone.screen().contains("Lesson 1 短文 My classroom"));
        phone.item("list_view", 1); // 0 = the words (module 30), 1 = the news text
        assertEquals(TimeNewsActivity.class, WebPage.waitFor(phone, TimeNewsActivity.class).getClass());
        assertTrue(WebPage.url(phone.top()).endsWith("/ListenSpeak/preview.html"));

        WebPage page = WebPage.loaded(phone.top());
        JSONObject news = new JSONObject(page.awaitAnswer(phone, page.call("GetOnlineExamination", null)));
        assertEquals("My classroom", news.getString("title"));
        assertEquals(2, news.getJSONArray("paragraphs").length());
        assertEquals(0, news.getInt("isWork"));

        page.call("ExitOnlineAnswer", null); // 读完了
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity);
        assertEquals(NewContentActivity.class, phone.top().getClass());
    }
}
