package com.caldario.epaper.modules.me.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.XIAOHONG;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.XIAOMING;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.caldario.epaper.R;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.ui.AddBookActivity;
import com.caldario.epaper.modules.epaper.ui.BookDesk;
import com.caldario.epaper.modules.epaper.ui.CatalogNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The book desk tab: the user's books from the server, the last used first. */
@RunWith(RobolectricTestRunner.class)
public class BookDeskFragmentTest {

    /** The desk shows the user's books, the last used first; a tap opens the book's catalogue with the extras it reads. */
    @Test
    public void deskShowsTheUsersBooksAndOpensOne() {
        BookDesk.setDesk(XIAOMING, "10001", "10004");
        Phone phone = BookDesk.openDesk("13800000001", "abc123");
        assertEquals(asList("三年级英语(上)同步听说", "四年级英语(上)听说训练"), rows(phone, "swipe_target"));
        assertTrue(phone.find("点击书本进入目录学习").isShown());

        phone.item("swipe_target", 1);
        waitFor(phone, () -> phone.top() instanceof CatalogNewActivity);
        Intent intent = phone.top().getIntent();
        EpaperInfo book = (EpaperInfo) intent.getSerializableExtra("INTENT_FLAG_OBJ");
        assertEquals("10004", book.getProductId());
        assertEquals("10004", book.getPackageId());
        assertEquals(5, intent.getIntExtra("INTENT_FLAG_ACTION", 0));
        assertEquals(2002, intent.getIntExtra("INTENT_FLAG_SERVICE_ID", -1));
    }

    /** A book used again elsewhere moves to the head of the desk, which a pull down shows. */
    @Test
    public void pullDownShowsTheBookUsedLastFirst() {
        BookDesk.setDesk(XIAOMING, "10001", "10004");
        Phone phone = BookDesk.openDesk("13800000001", "abc123");
        BookDesk.call(phone, cb -> EpaperApi.getUserProductInfo("10004", 2002, (int) XIAOMING, 0, cb));
        assertEquals(asList("三年级英语(上)同步听说", "四年级英语(上)听说训练"), rows(phone, "swipe_target"));

        phone.swipe("swipe_toLoad_layout", "down");
        waitFor(phone, () -> rows(phone, "swipe_target").get(0).startsWith("四年级"));
        assertEquals(asList("四年级英语(上)听说训练", "三年级英语(上)同步听说"), rows(phone, "swipe_target"));
        assertEquals(2, EApplication.getInstance().getEpaperInfoList().size());
    }

    /** An empty desk shows the empty view, whose button leads to the user's books. */
    @Test
    public void emptyDeskLeadsToMyBooks() {
        BookDesk.setDesk(XIAOHONG);
        Phone phone = BookDesk.openDesk("13800000002", "abc456");
        assertTrue(phone.find("btn_jump_to_jiaofu").isShown());
        assertEquals(View.GONE, phone.top().findViewById(R.id.ll_tips).getVisibility());

        phone.tap("btn_jump_to_jiaofu");
        waitFor(phone, () -> phone.top() instanceof AddBookActivity);
        assertEquals(AddBookActivity.class, phone.top().getClass());
    }
}
