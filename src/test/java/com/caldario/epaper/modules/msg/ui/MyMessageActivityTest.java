package com.caldario.epaper.modules.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.caldario.epaper.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MyMessageActivityTest {

    /**
     * The badge counts the unread messages; the list has a row per sender and type; a corrected work's message opens
     * its result and its type is read after; a withdrawn work's message says so and goes back to the refreshed list.
     */
    @Test
    public void messagesByTypeAndSenderOpenWhatTheyName() {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        assertEquals("10", text(phone, "my_work_msg_count")); // 5 new works, 1 withdrawn, 2 corrected, 2 letters
        phone.tap("iv_msg");
        assertEquals(MyMessageActivity.class, phone.top().getClass());
        assertEquals("2 | 王老师 | 王老师批改了Starter 在线作答：完成得很好，注意第3题的拼写。", row(phone, "list_view_msg", 2));

        phone.item("list_view_msg", 2);
        assertEquals(WorkMessageActivity.class, phone.top().getClass());
        assertEquals("王老师", text(phone, "title_center"));
        assertEquals(2, ((ListView) phone.find("work_msg_list")).getAdapter().getCount());
        phone.item("work_msg_list", 0);
        assertEquals(LearnRecordH5Activity.class, phone.top().getClass());
        String url = phone.top().getIntent().getStringExtra("INTENT_FLAG_URL");
        assertTrue(url, url.contains("onlinePaper/detail.html?pageType=1") && url.contains("&doWorkId=900001"));
        phone.back();
        phone.back();
        assertEquals(MyMessageActivity.class, phone.top().getClass());
        assertEquals("王老师 | 王老师批改了Starter 在线作答：完成得很好，注意第3题的拼写。", row(phone, "list_view_msg", 2));

        int worksAsked = Collections.frequency(Backend.server().calls(), "GET /v1/studentWork/getUserWorks");
        phone.item("list_view_msg", 0); // 新作业
        phone.item("work_msg_list", 1); // Unit 2 预习, withdrawn
        assertEquals("老师已撤回本次作业！", phone.toast());
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(worksAsked + 1, Collections.frequency(Backend.server().calls(), "GET /v1/studentWork/getUserWorks"));
        assertEquals("3", text(phone, "my_work_msg_count")); // new works and corrections read: 1 withdrawn, 2 letters left
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** A row's texts without its time. */
    private static String row(Phone phone, String list, int n) {
        ListView lv = (ListView) phone.find(list);
        return HomeworkTab.texts(lv.getAdapter().getView(n, null, lv)).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\| ", "");
    }
}
