package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.caldario.epaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class WrongQuestionsTest {

    /**
     * The study record (the answer-card screens open it) lists the submitted works from the server; a work opens its
     * wrong questions, one page each, with the reference and the student's answer. The analysis stays locked while
     * the user's service has no days left.
     */
    @Test
    public void wrongQuestionsOfASubmittedWork() {
        Phone phone = openWrongQuestions();
        assertEquals("第一单元 答题卡", MeTab.text(phone, "title_center"));
        ViewPager pager = (ViewPager) phone.find("ques_view_pager");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("参考答案：C", MeTab.text(phone, "wrong_ques_ref_answer_tv"));
        assertEquals("你的答案：A", MeTab.text(phone, "wrong_ques_user_answer_tv"));
        assertEquals(View.VISIBLE, phone.find("no_open_view").getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(R.id.wrong_ques_analyze_tv).getVisibility());

        pager.setCurrentItem(1);
        phone.settle();
        assertEquals("参考答案：AD", MeTab.text(phone, "wrong_ques_ref_answer_tv"));
    }

    /** With a service in force (a trial with days left) the analysis of each wrong question is shown. */
    @Test
    public void analysisWithAServiceInForce() {
        Backend.server().store().startTrial(MeTab.USER, 2002, System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
        try {
            Phone phone = openWrongQuestions();
            assertEquals("解析：in 用于月份前。", MeTab.text(phone, "wrong_ques_analyze_tv"));
            assertEquals(View.GONE, phone.top().findViewById(R.id.no_open_view).getVisibility());
        } finally {
            // over, for the other test
            Backend.server().store().startTrial(MeTab.USER, 2002, System.currentTimeMillis() - 1);
        }
    }

    private static Phone openWrongQuestions() {
        Phone phone = MeTab.open();
        phone.start(new Intent(RuntimeEnvironment.getApplication(), StudyRecordActivity.class)
                .putExtra("INTENT_FLAG_SOURCE", true).putExtra("GO_BACK_ID", R.string.go_back));
        phone.item("lv_study_record", 0);
        assertEquals(MyWrongQuesActivity.class, phone.top().getClass());
        return phone;
    }
}
