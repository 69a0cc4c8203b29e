/*
 * Robolectric test that seeds the backend with submitted answers for user 100002, so that her
 * recent works count as done. It then logs in through HomeworkTab, checks the homework tab's empty
 * state and follows its footer link to the earlier homework. Last, it taps an unfinished earlier
 * work and waits for the listening module screen to open.
 */
package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.ui.TheHearingActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class EarlierHomeWorkActivityTest {

    /**
     * With the last 30 days' homework done, the tab says so and links to the earlier homework, whose unfinished work
     * opens its module screen.
     */
    @Test
    public void recentWorkDoneLeadsToEarlierWork() {
        // The app is pointed at the server here, and again inside login, so the store is reachable
        // before the answers are seeded.
        Backend.pointAppAtServer();
        // 李小红 has submitted every content of the works sent in the last 30 days
        String[][] done = {{"5001", "50011"}, {"5001", "50012"}, {"5001", "50012"}, {"5001", "50013"},
                {"5002", "50021"}, {"5002", "50022"}, {"5002", "50023"}, {"5002", "50024"},
                {"5003", "50031"}, {"5003", "50032"}};
        // Each pair is a workId and a contentId. The repeated 5001/50012 pair adds a second answer
        // for the same content.
        for (String[] d : done) {
            JsonObject answer = new JsonObject();
            answer.addProperty("userId", 100002);
            answer.addProperty("workId", d[0]);
            // The contentId goes in as an int while the workId stays a string.
            answer.addProperty("contentId", Integer.parseInt(d[1]));
            answer.addProperty("workScore", 100);
            answer.addProperty("actualScore", 80);
            Backend.server().store().addDoWork(answer);
        }
        Phone phone = HomeworkTab.login("13800000002", "abc456");
        MyWorkFragment work = HomeworkTab.fragment(phone);
        // An empty work list shows that the seeded answers cover every recent work, and that empty
        // list is what makes the footer tip appear.
        assertTrue(work.workList.isEmpty());
        assertEquals("最近30天的作业都完成了",
                ((TextView) work.footerView.findViewById(R.id.tv_no_work_from_teacher_tip)).getText().toString());
        // The footer is clicked directly rather than through Phone, so a settle is needed for the
        // new activity to start.
        work.footerView.findViewById(R.id.tv_go_more_early_homework).performClick();
        phone.settle();
        assertEquals(EarlierHomeWorkActivity.class, phone.top().getClass());

        ExpandableListView list = (ExpandableListView) phone.find("my_done_work_exlistv");
        String rows = String.join("\n", HomeworkTab.rows(list));
        // The joined rows serve as the assertion message, so a failure prints the whole list.
        assertTrue(rows, rows.contains("暑假听力 第一课"));
        assertFalse(rows, rows.contains("Unit 1 听说模拟"));
        HomeworkTab.tapRow(phone, list, "暑假听力 第一课");
        // The network dialog may not appear, so it is tapped only when present.
        if (phone.openDialog() != null) {
            phone.tap("cw_dialog_button_ok"); // not on Wi-Fi: go on downloading
        }
        // Up to ten settles run, stopping as soon as the earlier-homework screen is no longer on
        // top.
        for (int i = 0; i < 10 && phone.top() instanceof EarlierHomeWorkActivity; i++) {
            phone.settle();
        }
        assertEquals(TheHearingActivity.class, phone.top().getClass());
    }
}
