package com.caldario.epaper.modules.epaper.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.ui.BuyServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The shop's lists: all goods by grade and subject, the lists by kind, paging and pulls. */
@RunWith(RobolectricTestRunner.class)
public class AllServiceOrBookActivityTest {

    private static final String LISTEN = "同步听说训练 | 适用于：小学 | 356人已购买";
    private static final String FREE = "免费体验 | 适用于：小学 | 1280人已购买";
    private static final String TESTS = "单元测评 | 适用于：小学 | 88人已购买";

    /** All goods, newest first; a grade and a subject narrow them; a tap opens the goods' service to buy. */
    @Test
    public void allGoodsByGradeAndSubject() {
        BookDesk.extraGoods(0);
        Phone phone = open(0);
        assertEquals("全部商品", ((TextView) phone.find("title_center")).getText().toString());
        assertEquals(asList("七年级英语(上)同步练习 | 适用于：七年级 | 142人已购买", LISTEN,
                "八年级数学(上)同步练习 | 适用于：八年级 | 97人已购买", FREE, TESTS), rows(phone, "swipe_target"));

        phone.tap("btn_select_grade");
        phone.tap("btn_grade3");
        phone.tap("btn_grade_confirm");
        assertEquals("三年级", ((TextView) phone.find("btn_grade_condition")).getText().toString());
        assertEquals(asList(FREE, TESTS), rows(phone, "swipe_target"));
        phone.tap("数学");
        assertEquals(asList(FREE), rows(phone, "swipe_target"));

        phone.tap("免费体验");
        waitFor(phone, () -> phone.top() instanceof BuyServiceActivity);
        assertEquals(2001, phone.top().getIntent().getIntExtra("INTENT_FLAG_ID", 0));
    }

    /** Hot goods come by buyers, quality services are services only. */
    @Test
    public void listsByKind() {
        BookDesk.extraGoods(0);
        Phone phone = open(2);
        assertEquals("热门推荐", ((TextView) phone.find("title_center")).getText().toString());
        assertEquals(asList(FREE, LISTEN), rows(phone, "swipe_target"));
        phone.back();
        ActivityNavigator.startAllServiceOrBook(R.string.go_back, phone.top(), 5, 0, null);
        waitFor(phone, () -> phone.top() instanceof AllServiceOrBookActivity);
        assertEquals("优质服务", ((TextView) phone.find("title_center")).getText().toString());
        assertEquals(asList(LISTEN, FREE, TESTS), rows(phone, "swipe_target"));
    }

    /** A pull up loads the next page after the rows shown; a pull down loads the first page again. */
    @Test
    public void pullUpLoadsTheNextPageAndPullDownTheFirst() {
        BookDesk.extraGoods(12);
        Phone phone = open(0);
        assertEquals(10, rows(phone, "swipe_target").size());
        assertEquals("上拉加载更多", ((TextView) phone.find("上拉加载更多")).getText().toString());

        BookDesk.pull(phone, "ptr_service_or_book", "up", () -> rows(phone, "swipe_target").size() > 10);
        assertEquals(17, rows(phone, "swipe_target").size());
        assertEquals("同步练习包 1 | 适用于：小学 | 1人已购买", rows(phone, "swipe_target").get(16));
        phone.find("没有更多了");

        BookDesk.pull(phone, "ptr_service_or_book", "down", () -> rows(phone, "swipe_target").size() == 10);
        assertEquals(10, rows(phone, "swipe_target").size());
    }

    /** Signs in and opens the list of this kind, as the bookstore's views do. */
    private static Phone open(int type) {
        Phone phone = BookDesk.login("13800000001", "abc123");
        ActivityNavigator.startAllServiceOrBook(R.string.go_back, phone.top(), type, 0, null);
        waitFor(phone, () -> phone.top() instanceof AllServiceOrBookActivity);
        phone.settle();
        return phone;
    }
}
