package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.WebPage;

/**
 * Contest sign-up (nothing in the app starts it: it is opened by intent, as a link or push would). The page
 * (signUp/signUp.html of the built-in H5 package) lists the contests, takes the form and calls CallToPay.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    private WebPage openSignUp() {
        phone = HomeworkTab.login("13800000001", "abc123");
        // as the app's launchers start a screen: with its back label
        phone.start(new Intent().setClassName(phone.top(), RegistrationActivity.class.getName()).putExtra("INTENT_FLAG_TYPE", 1)
                .putExtra("GO_BACK_ID", com.caldario.epaper.R.string.go_back));
        WebPage.waitFor(phone, RegistrationActivity.class);
        String url = WebPage.url(phone.top());
        assertTrue(url, url.startsWith("file://") && url.endsWith("/signUp/signUp.html?themeId=1"));
        return WebPage.loaded(phone.top()).go(url + "#!/"); // the page's router starts on its list
    }

    /** The job: the list names itself and offers the records; a free entry signs up at once and shows the records. */
    @Test
    public void freeEntrySignsUpAndShowsTheRecords() {
        WebPage page = openSignUp();
        page.call("SetTitle", WebPage.json("title", "英语口语大赛报名"));
        phone.settle(2000);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[title_center] AppCompatTextView \"英语口语大赛报名\""));

        phone.tap("参赛记录");
        assertEquals(RegistRecodActivity.class, WebPage.waitFor(phone, RegistRecodActivity.class).getClass());
        assertTrue(WebPage.url(phone.top()).endsWith("/signUp/signUp.html?themeId=1#!/record"));
        phone.tap("go_back_title");
        assertEquals(RegistrationActivity.class, phone.top().getClass());

        page.call("CallToPay", WebPage.json("data", new JSONObject(new java.util.HashMap<String, Object>() {{
            put("matchTitle", "小学英语口语大赛（初赛）");
            put("goodsName", "小学英语口语大赛（初赛） 报名费");
            put("fee", 0);
            put("orderNo", "SU1");
            put("notifyAddress", "");
            put("stage", "初赛");
            put("area", "线上赛区");
            put("duration", "30");
        }}).toString()));
        assertTrue(phone.toast().contains("报名成功"));
        assertEquals(RegistRecodActivity.class, WebPage.waitFor(phone, RegistRecodActivity.class).getClass());
    }

    /** Leaving the form asks first; the list itself closes the screen. */
    @Test
    public void backFromTheFormAsks() {
        WebPage page = openSignUp();
        String list = WebPage.url(phone.top());
        page.go(list.replace("#!/", "#!/form"));
        phone.tap("go_back_title");
        assertTrue(phone.screen().contains("是否退出报名页面?"));
        phone.tap("退出");
        assertEquals(RegistrationActivity.class, phone.top().getClass());
        assertEquals(list, WebPage.url(phone.top()));
        phone.tap("go_back_title");
        assertEquals(com.caldario.epaper.ui.MainActivity.class, phone.top().getClass());
    }
}
