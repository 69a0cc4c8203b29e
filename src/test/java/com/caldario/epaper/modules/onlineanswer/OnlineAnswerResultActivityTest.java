package com.caldario.epaper.modules.onlineanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.caldario.epaper.modules.evaluate.ui.RankingActivity;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.MeApi;

/**
 * The result screen of an online answer, as the answer screen opens it after a submit: 张小明 (100001) handed in
 * "Starter 在线作答" (content 50021 of work 5002) and the server scored it 92 (doWork 900001).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineAnswerResultActivityTest {

    private Phone phone;

    @After
    public void quit() {
        WXAPIFactory.setWXAppInstalled(false);
        phone.quit();
    }

    private void openResult() {
        phone = HomeworkTab.login("13800000001", "abc123");
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId("10001");
        info.setChapterId("100011");
        info.setModuleId("124");
        info.setVersionId("124011");
        info.setResourceName("Starter 在线作答");
        // the score the answer screen passes is not trusted: the screen asks the server (SCORE)
        ActivityLauncher.startOnlineAnswerResult(phone.top(), 1, 95, "900001", 100, 0, false, "50021", info);
        WebPage.waitFor(phone, OnlineAnswerResultActivity.class);
        phone.settle(2000);
    }

    /** The job: the server's score, its detail page and the content's ranking. */
    @Test
    public void scoreDetailAndRankingFromTheServer() {
        openResult();
        assertEquals("92", ((TextView) phone.find("tx_score_result")).getText().toString());

        phone.tap("btn_check_detail");
        assertEquals(LearnRecordH5Activity.class, WebPage.waitFor(phone, LearnRecordH5Activity.class).getClass());
        String detail = WebPage.url(phone.top());
        assertTrue(detail, detail.contains("/h5/onlinePaper/detail.html?") && detail.contains("&doWorkId=900001"));
        assertTrue(WebPage.fetch(detail).contains("<span class=\"big\">92</span> / 100"));
        phone.back();

        phone.tap("rank_linear");
        assertEquals(RankingActivity.class, WebPage.waitFor(phone, RankingActivity.class).getClass());
        String ranking = WebPage.url(phone.top());
        assertTrue(ranking, ranking.contains("/h5/ranking/index.html?contentId=50021&"));
        String shown = WebPage.fetch(ranking);
        assertTrue(shown, shown.contains("<tr class=\"me\"><td>1</td><td>张小明</td><td>92</td></tr>"));
    }

    /** The ranking page offers a share; one that WeChat took adds the ranking-share points. */
    @Test
    public void rankingShareAddsPoints() {
        openResult();
        phone.tap("rank_linear");
        WebPage.waitFor(phone, RankingActivity.class);
        WebPage.loaded(phone.top()).runItsScript(); // GetShareInfo
        phone.settle(2000);
        phone.tap("rank_share");
        assertTrue(phone.screen().contains("-- dialog com.caldario.epaper.widget.ShareDialog"));
        MeApi me = Backend.server().area(MeApi.class);
        int before = me.points(100001);
        WXAPIFactory.setWXAppInstalled(true);
        phone.tap("weixin_lin");
        phone.leaveAndReturn();
        phone.settle(2000);
        assertEquals(before + 2, me.points(100001));
    }

    /** A share that WeChat took adds the share points; QQ, not installed here, adds none. */
    @Test
    public void shareAddsPointsOnlyWhenItWentOut() {
        openResult();
        MeApi me = Backend.server().area(MeApi.class);
        int before = me.points(100001);

        phone.tap("share_qq");
        phone.settle(2000);
        assertEquals(before, me.points(100001));

        WXAPIFactory.setWXAppInstalled(true);
        phone.tap("share_weixin");
        assertEquals(before, me.points(100001)); // WeChat is in front now
        phone.leaveAndReturn();
        phone.settle(2000);
        assertEquals(before + 2, me.points(100001));
    }
}
