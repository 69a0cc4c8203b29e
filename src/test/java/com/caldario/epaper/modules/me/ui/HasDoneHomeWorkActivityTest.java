/*
 * Robolectric test of the done-homework screen, reached from the homework tab's header. It reads
 * the expandable list through HomeworkTab, then opens a teacher's comment by clicking a child view
 * built straight from the adapter. It then taps a done work and picks a menu entry, expecting the
 * learning record web screen. That screen's URL must name the result page and the done-work id.
 */
package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.caldario.epaper.R;
import com.caldario.epaper.widget.TeacherCommentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HasDoneHomeWorkActivityTest {

    /**
     * The header's "done" link lists the done works with their scores; a teacher's comment opens in its dialog; a done
     * content's menu opens its result page.
     */
    @Test
    public void listsDoneWorksWithCommentsAndOpensAResult() {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        // The header view is clicked directly, so settle lets the done-homework screen come up
        // before it is cast.
        HomeworkTab.fragment(phone).headerView.findViewById(R.id.com_work_view).performClick();
        phone.settle();
        HasDoneHomeWorkActivity done = (HasDoneHomeWorkActivity) phone.top();
        ExpandableListView list = (ExpandableListView) phone.find("my_done_work_exlistv");
        // The rows are joined into one string that doubles as the failure message.
        String rows = String.join("\n", HomeworkTab.rows(list));
        assertTrue(rows, rows.contains("Starter 单词跟读") && rows.contains("85.5"));
        assertFalse(rows, rows.contains("Unit 1 听说模拟"));

        // getChildView with a null convertView builds a fresh view for the second child of the
        // first group. This relies on that child carrying a comment.
        done.workAdapter.getChildView(0, 1, true, null, list).findViewById(R.id.tv_comment).performClick();
        phone.settle();
        assertTrue(phone.openDialog() instanceof TeacherCommentDialog);
        assertEquals("互动练习做得认真。", HomeworkTab.texts(phone.openDialog().findViewById(R.id.tv_teacher_comment)));
        // Back dismisses the comment dialog before the list is used again.
        phone.back();

        HomeworkTab.tapRow(phone, list, "Starter 单词跟读");
        // Index 1 is the middle menu entry.
        phone.item("list_view", 1); // 再次跟读 / 查看详情 / 排行榜
        assertEquals(LearnRecordH5Activity.class, phone.top().getClass());
        String url = phone.top().getIntent().getStringExtra("INTENT_FLAG_URL");
        // Two separate contains checks leave the position of doWorkId among the other query
        // parameters free.
        assertTrue(url, url.contains("reading/result.html?pageType=1&parentVersionId=100110") && url.contains("&doWorkId=900002"));
    }
}
