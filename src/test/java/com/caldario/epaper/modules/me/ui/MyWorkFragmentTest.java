package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.widget.HomeworkInfoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import server.WorkApi;

@RunWith(RobolectricTestRunner.class)
public class MyWorkFragmentTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    /**
     * The homework tab lists the teacher's unfinished works with the student's states (a withdrawn work hidden, reads
     * left, the score), a group's note opens the homework info, and a done content opens its report.
     */
    @Test
    public void listsTheClassHomeworkAndOpensADoneContentsReport() {
        phone = HomeworkTab.login("13800000001", "abc123");
        MyWorkFragment work = HomeworkTab.fragment(phone);
        ExpandableListView list = (ExpandableListView) phone.find("my_work_exlistv");
        String rows = String.join("\n", HomeworkTab.rows(list));
        assertTrue(rows, rows.contains("Unit 1 听说模拟") && rows.contains("Starter 报听写"));
        assertFalse(rows, rows.contains("Unit 2 听说模拟"));
        assertTrue(rows, rows.contains("Unit 1 课文句子 | x1 | 老师要求读2次，已读1次 | 78 | 100分"));
        assertFalse(rows, rows.contains("Starter 单词复习")); // done: in the done list only

        work.workAdapter.getGroupView(0, true, null, list).findViewById(R.id.iv_my_group_msg).performClick();
        phone.settle();
        assertTrue(phone.openDialog() instanceof HomeworkInfoDialog);
        String info = HomeworkTab.texts(phone.openDialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Unit 1 Hello 听说与跟读") && info.contains("周五前完成，跟读时注意语调。"));
        phone.back();

        HomeworkTab.tapRow(phone, list, "Starter 在线作答");
        assertEquals(LearnRecordH5Activity.class, phone.top().getClass());
        String url = phone.top().getIntent().getStringExtra("INTENT_FLAG_URL");
        assertTrue(url, url.contains("onlinePaper/report.html?pageType=1") && url.contains("&doWorkId=900001"));
    }

    /** A done interactive tutorial opens its own result page (its base URL was missing). */
    @Test
    public void doneTutorialOpensItsResultPage() {
        phone = HomeworkTab.login("13800000001", "abc123");
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "Starter 互动练习");
        String url = phone.top().getIntent().getStringExtra("INTENT_FLAG_URL");
        assertTrue(url, url.startsWith(UrlConfig.onlinePaperItDetailUrl + "pageType=1&") && url.contains("&doWorkId=900005"));
    }

    /** A student in no class gets the join-class prompt, which opens the join screen. */
    @Test
    public void studentWithoutClassIsAskedToJoinOne() {
        phone = HomeworkTab.login("13800000004", "abc000");
        MyWorkFragment work = HomeworkTab.fragment(phone);
        assertTrue(work.workList.isEmpty());
        View join = work.footerView.findViewById(R.id.btn_join_class);
        assertTrue(join.isShown());
        join.performClick();
        phone.settle();
        assertEquals(JoinClassActivity.class, phone.top().getClass());
    }

    /** Paging: a first page of 20; pulling up loads the last page and the footer says there is no more; pulling down starts over. */
    @Test
    public void pagingStopsAfterTheLastPage() {
        Backend.pointAppAtServer();
        Backend.server().area(WorkApi.class).assignCopies(Backend.server().store(), "5002", 20);
        phone = HomeworkTab.login("13800000001", "abc123");
        MyWorkFragment work = HomeworkTab.fragment(phone);
        assertEquals(20, work.workList.size() + 1); // 20 on the first page, one of them withdrawn (hidden)
        assertFalse(work.noMoreData);
        work.onFooterRefresh(null);
        phone.settle();
        assertEquals(22, work.workList.size());
        assertEquals("5002-20", work.workList.get(21).getWorkId()); // the oldest copy, last
        assertTrue(work.noMoreData);
        assertEquals("没有更多了", footerText(phone));

        work.onHeaderRefresh(null); // pulling down starts again from the first page
        phone.settle();
        assertEquals(19, work.workList.size());
        assertFalse(work.noMoreData);
    }

    /** A listen-speak content not handed in yet carries its exam's full score (lsexam_150011.json's totalScore 10), the result page's 总分. */
    @Test
    public void anUnsubmittedListenSpeakContentCarriesTheExamsFullScore() {
        phone = HomeworkTab.login("13800000001", "abc123");
        WorkContents listenSpeak = null;
        for (MyWork w : HomeworkTab.fragment(phone).workList) {
            for (WorkContents c : w.getWorkContents()) {
                listenSpeak = "Unit 1 听说模拟".equals(c.getResourceName()) ? c : listenSpeak;
            }
        }
        assertEquals(0, listenSpeak.getSubmitCount());
        assertEquals(10f, listenSpeak.getWorkScore(), 0f);
    }

    private static String footerText(Phone phone) {
        android.view.ViewGroup v = (android.view.ViewGroup) phone.find("my_work_refresh_view");
        return ((TextView) ((android.view.ViewGroup) v.getChildAt(v.getChildCount() - 1)).getChildAt(1)).getText().toString();
    }
}
