package com.caldario.epaper.modules.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.ui.HomeworkTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import phone.Backend;
import phone.Phone;
import server.WorkApi;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    /** A pushed message makes the homework tab reload (the teacher's new work shows); an opened notification opens the messages. */
    @Test
    public void pushRefreshesHomeworkAndOpensMessages() {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Backend.server().area(WorkApi.class).assignCopies(Backend.server().store(), "5001", 1);
        MyWork probe = new MyWork();
        probe.setWorkId("5001-1");
        assertTrue(!HomeworkTab.fragment(phone).workList.contains(probe));

        phone.broadcast(push(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "新作业")
                .putExtra(JPushInterface.EXTRA_MSG_ID, "1001"));
        assertTrue(HomeworkTab.fragment(phone).workList.contains(probe));

        phone.broadcast(push(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"11\"}")
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7).putExtra(JPushInterface.EXTRA_MSG_ID, "1002"));
        assertEquals(MyMessageActivity.class, phone.top().getClass());
    }

    /** What the push service sends the app: a broadcast to its package with the SDK's action (and extras). */
    private static Intent push(String action) {
        return new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
