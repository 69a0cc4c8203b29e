package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.MeApi;

/** The Me tab's web pages: points and their rules, grades, the learning record; a page that fails to load; back. */
@RunWith(RobolectricTestRunner.class)
public class MeWebPagesTest {

    private Phone phone;

    @After
    public void quit() {
        phone.quit();
    }

    /** The job: my points from the server, then the rules page behind the right button. */
    @Test
    public void pointsAndTheirRules() {
        phone = MeTab.open();
        phone.tap("btn_my_point");
        assertEquals(MinePointActivity.class, WebPage.waitFor(phone, MinePointActivity.class).getClass());
        String url = WebPage.url(phone.top());
        assertTrue(url, url.contains("/h5/point/index.html?clientId=100150&userId=100001&brandId="));
        int points = Backend.server().area(MeApi.class).points(MeTab.USER);
        assertTrue(WebPage.fetch(url).contains("<span class=\"big\" id=\"points\">" + points + "</span>"));

        phone.tap("积分规则");
        assertEquals(PointRuleActivity.class, WebPage.waitFor(phone, PointRuleActivity.class).getClass());
        String rules = WebPage.fetch(WebPage.url(phone.top()));
        assertTrue(rules, rules.contains("<td>提交作业</td><td>+10</td>"));
    }

    /** The job: my grades, then the learning record behind the right button, which titles itself and can be shared. */
    @Test
    public void gradesAndLearningRecord() {
        phone = MeTab.open();
        phone.tap("btn_mine_grade");
        assertEquals(MineGradeActivity.class, WebPage.waitFor(phone, MineGradeActivity.class).getClass());
        String grades = WebPage.fetch(WebPage.url(phone.top()));
        assertTrue(grades, grades.contains("<td>Starter 在线作答</td><td>92 / 100</td>"));

        phone.tap("学习记录");
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
        String url = WebPage.url(phone.top());
        assertTrue(url, url.contains("/h5/record/index.html?accessToken="));
        String record = WebPage.fetch(url);
        assertTrue(record, record.contains("Starter 在线作答</a> 92分"));
        // the page's script, once Cordova is ready: its title, and what to share
        WebPage page = WebPage.loaded(phone.top()).runItsScript();
        phone.settle(2000);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[title_center] AppCompatTextView \"学习记录\""));
        // a record whose package the server left empty: the screen stays, and handles the call without an error
        page.call("JumpToOldRead", WebPage.json("params", WebPage.json("resourceName", "Lesson 1 Hello", "moduleId", 8, "doWorkPackageUrl", "")));
        phone.settle(2000);
        assertEquals(LearnRecordH5Activity.class, phone.top().getClass());
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Event")) { // the event bus logs what a screen threw
            assertNull(log.msg, log.throwable);
        }
    }

    /** A page that fails to load gives way to the retry view; "try again" loads it again. */
    @Test
    public void pageErrorShowsRetryView() {
        phone = MeTab.open();
        phone.tap("btn_my_point");
        WebPage.waitFor(phone, MinePointActivity.class);
        String url = WebPage.url(phone.top());
        WebPage.failToLoad(phone.top());
        WebView web = (WebView) phone.top().findViewById(com.caldario.epaper.R.id.cordovaWebView);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, phone.find("no_net_work").getVisibility());

        web.loadUrl("about:blank");
        phone.tap("try_again");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(com.caldario.epaper.R.id.no_net_work).getVisibility());
        assertEquals(url, web.getUrl());
    }

    /** Offline, the pages show their no-network views; back online, "try again" loads them. */
    @Test
    public void offlinePagesWaitForTheNetwork() {
        phone = MeTab.open();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) phone.top()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        phone.tap("btn_mine_grade");
        WebPage.waitFor(phone, MineGradeActivity.class);
        assertEquals(View.VISIBLE, phone.find("no_net_work").getVisibility());
        phone.tap("学习记录");
        WebPage.waitFor(phone, LearnRecordH5Activity.class);
        assertEquals(View.VISIBLE, phone.find("ll_learn_record_error").getVisibility());
        assertEquals(null, WebPage.url(phone.top()));

        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        phone.tap("btn_try_again");
        assertEquals(View.GONE, phone.top().findViewById(com.caldario.epaper.R.id.ll_learn_record_error).getVisibility());
        assertTrue(WebPage.url(phone.top()).contains("/h5/record/index.html?"));
        phone.tap("go_back_title");
        phone.tap("try_again");
        assertEquals(View.VISIBLE, phone.find("cordovaWebView").getVisibility());
        assertTrue(WebPage.url(phone.top()).contains("/h5/grade/index.html?"));
    }

    /** Back on the learning record walks the page's history first, then closes the screen. */
    @Test
    public void backWalksThePageHistory() {
        phone = MeTab.open();
        phone.tap("btn_mine_grade");
        WebPage.waitFor(phone, MineGradeActivity.class);
        phone.tap("学习记录");
        WebPage.waitFor(phone, LearnRecordH5Activity.class);
        String record = WebPage.url(phone.top());
        WebPage page = WebPage.loaded(phone.top());
        String detail = record.substring(0, record.indexOf("/h5/")) + "/h5/onlinePaper/detail.html?pageType=1&userId=100001&doWorkId=900001";
        page.go(detail);

        phone.tap("go_back_title");
        assertEquals(LearnRecordH5Activity.class, phone.top().getClass());
        assertEquals(record, WebPage.url(phone.top()));
        phone.tap("go_back_title");
        assertEquals(MineGradeActivity.class, phone.top().getClass());
    }
}
