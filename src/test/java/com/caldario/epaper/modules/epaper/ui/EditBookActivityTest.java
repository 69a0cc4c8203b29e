package com.caldario.epaper.modules.epaper.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.XIAOMING;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.caldario.epaper.R;
import com.caldario.epaper.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** Managing the desk's books. Nothing in the app opens this screen: it is started by intent. */
@RunWith(RobolectricTestRunner.class)
public class EditBookActivityTest {

    /** A book's mark takes it off: it leaves the grid, the server's desk and, after "完成", the desk tab. */
    @Test
    public void removedBookIsGoneFromTheDesk() {
        BookDesk.setDesk(XIAOMING, "10001", "10004");
        Phone phone = open();
        assertEquals(asList("三年级英语(上)同步听说", "四年级英语(上)听说训练"), rows(phone, "book_gv"));

        phone.tap("iv_delete_book");
        assertEquals("已从书桌移除", phone.toast());
        assertEquals(asList("四年级英语(上)听说训练"), rows(phone, "book_gv"));
        assertEquals(asList("10004"), BookDesk.deskOf(XIAOMING));

        phone.tap("btn_complete");
        waitFor(phone, () -> phone.top() instanceof MainActivity && rows(phone, "swipe_target").size() == 1);
        assertEquals(asList("四年级英语(上)听说训练"), rows(phone, "swipe_target"));
    }

    /** A book already taken off elsewhere: the server refuses, the user is told, the grid keeps it. */
    @Test
    public void bookNoLongerOnTheDeskIsNotRemovedTwice() {
        BookDesk.setDesk(XIAOMING, "10001", "10004");
        Phone phone = open();
        BookDesk.setDesk(XIAOMING, "10004");

        phone.tap("iv_delete_book");
        assertEquals("移除失败，请稍后重试", phone.toast());
        assertEquals(2, rows(phone, "book_gv").size());
        assertEquals(asList("10004"), BookDesk.deskOf(XIAOMING));
    }

    /** Signs in, opens the desk tab, then the grid of the desk's books. */
    private static Phone open() {
        Phone phone = BookDesk.openDesk("13800000001", "abc123");
        phone.start(new Intent().setClassName(phone.top(), EditBookActivity.class.getName())
                .putExtra("INTENT_FLAG_SOURCE", true).putExtra("GO_BACK_ID", R.string.go_back));
        waitFor(phone, () -> phone.top() instanceof EditBookActivity && rows(phone, "book_gv").size() > 0);
        return phone;
    }
}
