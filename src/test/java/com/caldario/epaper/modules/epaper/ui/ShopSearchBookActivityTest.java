package com.caldario.epaper.modules.epaper.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.caldario.epaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The shop's search: hot words, a keyword, its pages. Nothing in the app opens it: started by intent. */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchBookActivityTest {

    /** The server's hot words; a hot word or a typed keyword lists the goods that match it. */
    @Test
    public void hotWordAndKeywordListMatchingGoods() {
        BookDesk.extraGoods(0);
        Phone phone = open();
        assertEquals(asList("英语", "数学", "听说", "三年级"), rows(phone, "lv_hot_word"));
        phone.item("lv_hot_word", 1);
        assertEquals(asList("八年级数学(上)同步练习 | 适用于：八年级 | 97人已购买", "免费体验 | 适用于：小学 | 1280人已购买"),
                rows(phone, "swipe_target"));

        phone.type("edt_searching_book_str", "测评");
        phone.key("ENTER");
        assertEquals(asList("单元测评 | 适用于：小学 | 88人已购买"), rows(phone, "swipe_target"));
    }

    /** A pull up adds the next page of the search; a pull down loads its first page again. */
    @Test
    public void pullUpAddsTheNextPageAndPullDownReloadsTheFirst() {
        BookDesk.extraGoods(12);
        Phone phone = open();
        phone.type("edt_searching_book_str", "同步");
        phone.key("ENTER");
        assertEquals(10, rows(phone, "swipe_target").size());

        BookDesk.pull(phone, "ptr_shop_search", "up", () -> rows(phone, "swipe_target").size() > 10);
        assertEquals(16, rows(phone, "swipe_target").size());

        BookDesk.pull(phone, "ptr_shop_search", "down", () -> rows(phone, "swipe_target").size() == 10);
        assertEquals(10, rows(phone, "swipe_target").size());
    }

    private static Phone open() {
        Phone phone = BookDesk.login("13800000001", "abc123");
        phone.start(new Intent().setClassName(phone.top(), ShopSearchBookActivity.class.getName())
                .putExtra("INTENT_FLAG_SOURCE", true).putExtra("GO_BACK_ID", R.string.go_back));
        waitFor(phone, () -> phone.top().findViewById(R.id.lv_hot_word).isShown());
        return phone;
    }
}
