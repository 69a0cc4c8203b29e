/*
 * Checks book search from the desk: the server's hot words, a hot word or typed keyword listing
 * matching books, a result opening its catalogue, a blank keyword sending no request, and an
 * unmatched keyword showing the empty view. openSearch sets the desk, signs in and walks from the
 * desk through AddBookActivity to SearchBookActivity. Requests are counted by exact match against
 * the server's recorded calls.
 */
package com.caldario.epaper.modules.epaper.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.XIAOMING;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

/** Searching the user's books: hot words, a keyword, no result, an empty keyword. */
@RunWith(RobolectricTestRunner.class)
public class SearchBookActivityTest {

    /**
     * This is the exact request line the test server records for a search, and it is matched whole
     * by count.
     */
    private static final String SEARCH = "GET /v5/user/v2/get_user_product_by_key";

    /** "我的书籍" → search: the server's hot words; a keyword lists the matching books; a result opens its catalogue. */
    @Test
    public void keywordListsMatchingBooks() {
        Phone phone = openSearch();
        assertEquals(asList("英语", "数学", "听说", "三年级"), rows(phone, "lv_hot_word"));
        // The hot word at index 1 is used as the keyword, and the one result listed is its
        // matching book.
        phone.item("lv_hot_word", 1);
        assertEquals(asList("三年级数学(上)口算练习 | 适用年级：三年级 | 所属服务：免费体验"), rows(phone, "lv_searchbook"));

        phone.type("edt_searching_book_str", "英语");
        // ENTER submits the typed keyword.
        phone.key("ENTER");
        assertEquals(asList("三年级英语(上)同步听说 | 适用年级：三年级 | 所属服务：免费体验"), rows(phone, "lv_searchbook"));
        phone.item("lv_searchbook", 0);
        waitFor(phone, () -> phone.top() instanceof CatalogNewActivity);
        Intent intent = phone.top().getIntent();
        assertEquals("10001", ((EpaperInfo) intent.getSerializableExtra("INTENT_FLAG_OBJ")).getProductId());
        // A search result opens the catalogue with action 4 and service 2001, as the server lists
        // the book.
        assertEquals(4, intent.getIntExtra("INTENT_FLAG_ACTION", 0));
        assertEquals(2001, intent.getIntExtra("INTENT_FLAG_SERVICE_ID", -1));
    }

    /** An empty (blank) keyword sends no search; a keyword that matches nothing shows the empty view. */
    @Test
    public void blankKeywordIsRefusedAndNoMatchShowsTheEmptyView() {
        Phone phone = openSearch();
        int searches = count(SEARCH);
        phone.type("edt_searching_book_str", "   ");
        phone.key("ENTER");
        // The blank keyword sent no request, and the list stays visible.
        assertEquals(searches, count(SEARCH));
        assertTrue(phone.find("plv_searchbook").isShown());

        phone.type("edt_searching_book_str", "物理");
        phone.key("ENTER");
        // The unmatched keyword sent exactly one request, and the empty text replaces the hidden
        // list.
        assertEquals(searches + 1, count(SEARCH));
        assertTrue(phone.find("没有找到相关书籍").isShown());
        assertEquals(View.GONE, phone.top().findViewById(R.id.plv_searchbook).getVisibility());
    }

    private static Phone openSearch() {
        BookDesk.setDesk(XIAOMING, "10001", "10004");
        Phone phone = BookDesk.openDesk("13800000001", "abc123");
        phone.tap("tv_go_to_my_books");
        waitFor(phone, () -> phone.top() instanceof AddBookActivity);
        phone.tap("ll_search");
        // The search screen is ready only once the hot-word list is shown.
        waitFor(phone, () -> phone.top() instanceof SearchBookActivity
                && phone.top().findViewById(R.id.lv_hot_word).isShown());
        return phone;
    }

    /**
     * Counts only calls equal to the whole string, so other requests to the same path are not
     * counted.
     */
    private static int count(String call) {
        int n = 0;
        for (String c : Backend.server().calls()) {
            n += c.equals(call) ? 1 : 0;
        }
        return n;
    }
}
