/*
 * Covers the "my books" screen reached from the book desk. Each test sets the user's desk on the
 * server, signs in on the desk tab, and opens the list at all grades through openAllMyBooks. It
 * then checks the rows, the catalogue screen, the dialogs or the server's desk. Rows are compared
 * as BookDesk.rows joins each row's texts with " | ". extraBooks edits the server's shared book
 * file, so the test that grows it restores it in a finally block.
 */
package com.caldario.epaper.modules.epaper.ui;

import static com.caldario.epaper.modules.epaper.ui.BookDesk.XIAOHONG;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.XIAOMING;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.rows;
import static com.caldario.epaper.modules.epaper.ui.BookDesk.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.ui.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import server.Store;

/** Adding a book: "我的书籍" by grade and service, a book's catalogue, the desk after. */
@RunWith(RobolectricTestRunner.class)
public class AddBookActivityTest {

    /**
     * Row texts in the order the list shows them to user 100002 at all grades; CHINESE1 is the
     * book with product id 10003.
     */
    private static final String ENGLISH3 = "三年级英语(上)同步听说 | 适用年级：三年级 | 所属服务：免费体验";
    private static final String MATHS3 = "三年级数学(上)口算练习 | 适用年级：三年级 | 所属服务：免费体验";
    private static final String CHINESE1 = "一年级语文(上)识字 | 适用年级：一年级 | 所属服务：免费体验";

    /** From the desk to the user's books, all grades, a book's catalogue, "add to the desk": the desk shows it first. */
    @Test
    public void bookAddedFromMyBooksIsOnTheDesk() {
        BookDesk.setDesk(XIAOHONG);
        Phone phone = BookDesk.openDesk("13800000002", "abc456");
        openAllMyBooks(phone);
        assertEquals("全部年级", ((TextView) phone.find("tv_grade")).getText().toString());
        assertEquals(asList(ENGLISH3, MATHS3, CHINESE1), rows(phone, "add_book_lv"));

        phone.item("add_book_lv", 2);
        waitFor(phone, () -> phone.top() instanceof CatalogNewActivity);
        assertEquals("10003", ((EpaperInfo) phone.top().getIntent().getSerializableExtra("INTENT_FLAG_OBJ")).getProductId());
        phone.tap("tv_add_to_bookdesk");
        assertEquals("已添加到书桌", phone.toast());
        phone.back();
        phone.back();
        // Two backs leave the catalogue and the list. The desk then reloads from the server, so
        // the wait is for both MainActivity and exactly one row.
        waitFor(phone, () -> phone.top() instanceof MainActivity && rows(phone, "swipe_target").size() == 1);
        assertEquals(asList("一年级语文(上)识字"), rows(phone, "swipe_target"));
        assertEquals(asList("10003"), BookDesk.deskOf(XIAOHONG));
    }

    /** A book already on the desk is offered for removal, not added twice; used again it only moves to the head. */
    @Test
    public void bookOnTheDeskIsNotAddedTwice() {
        BookDesk.setDesk(XIAOMING, "10001", "10004");
        Phone phone = BookDesk.openDesk("13800000001", "abc123");
        openAllMyBooks(phone);
        // Row 0 is a book already on this desk, so the catalogue offers removal instead of adding.
        phone.item("add_book_lv", 0);
        waitFor(phone, () -> phone.top() instanceof CatalogNewActivity);
        assertEquals("移出书桌", ((TextView) phone.find("tv_add_to_bookdesk")).getText().toString());

        // Asking the server for 10004's info with service 2002 reports it as on the desk
        // (isBookCase 1) and moves it ahead. The desk set as 10001, 10004 reads 10004, 10001
        // afterwards.
        Object book = BookDesk.call(phone, cb -> EpaperApi.getUserProductInfo("10004", 2002, (int) XIAOMING, 0, cb));
        assertEquals(1, ((EpaperInfo) book).isBookCase);
        assertEquals(asList("10004", "10001"), BookDesk.deskOf(XIAOMING));
    }

    /** Only the user's services' books are listed: a bought service adds its books and a choice in the services dialog. */
    @Test
    public void servicesDialogFiltersTheUsersBooks() {
        BookDesk.setDesk(XIAOMING);
        Backend.pointAppAtServer();
        // With service 2002 bought the list grows to five rows. The services dialog then lists all
        // books, 免费体验 and 同步听说训练.
        Backend.server().store().setServiceBought(XIAOMING, 2002, true);
        Phone phone = BookDesk.openDesk("13800000001", "abc123");
        openAllMyBooks(phone);
        assertEquals(5, rows(phone, "add_book_lv").size());

        phone.tap("ll_service_choose");
        assertEquals(asList("全部书籍 | 全部书籍", "免费体验", "同步听说训练"), rows(phone, "lv_service_choose"));
        phone.item("lv_service_choose", 2);
        assertEquals("同步听说训练", ((TextView) phone.find("tv_service_name")).getText().toString());
        assertEquals(asList("四年级英语(上)听说训练 | 适用年级：四年级 | 所属服务：同步听说训练",
                "五年级英语(上)听说训练 | 适用年级：五年级 | 所属服务：同步听说训练"), rows(phone, "add_book_lv"));

        phone.tap("ll_grade_choose");
        // Grade index 10 matches none of the chosen service's books, so the empty view shows and
        // the refresh view is hidden.
        phone.item("gv_grade_choose", 10);
        assertTrue(phone.find("no_data").isShown());
        assertEquals(View.GONE, phone.top().findViewById(R.id.add_book_refresh_view).getVisibility());
    }

    /** Pulls made offline end with the warning, so that back online a pull up loads the next page. */
    @Test
    public void offlinePullsLetTheListBePulledAgainOnline() {
        BookDesk.setDesk(XIAOHONG);
        // 28 extra books plus the 3 this user already sees make 31, one more than the first page
        // of 30.
        extraBooks(28); // 31 books: a page of 30 and one more
        try {
            Phone phone = BookDesk.openDesk("13800000002", "abc456");
            openAllMyBooks(phone);
            assertEquals(30, rows(phone, "add_book_lv").size());

            ConnectivityManager cm = (ConnectivityManager) phone.top().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = cm.getActiveNetworkInfo();
            // A null active network makes the app see itself offline; the earlier value is kept so
            // it can be restored.
            shadowOf(cm).setActiveNetworkInfo(null);
            phone.swipe("add_book_refresh_view", "down");
            // The pull-up repeats until the offline toast shows, meaning the load attempt ended in
            // the warning.
            BookDesk.pull(phone, "add_book_refresh_view", "up", () -> "网络未连接".equals(phone.toast()));
            shadowOf(cm).setActiveNetworkInfo(online);
            // Back online, the same pull loads the next page and the 31st book appears.
            BookDesk.pull(phone, "add_book_refresh_view", "up", () -> rows(phone, "add_book_lv").size() > 30);
            assertEquals(31, rows(phone, "add_book_lv").size());
        } finally {
            // This runs even on failure, so later tests see only the seeded books.
            extraBooks(0);
        }
    }

    /** Puts exactly n more free books (ids 19001..) among everyone's "my books"; 0 takes them away. */
    private static void extraBooks(int n) {
        Backend.pointAppAtServer();
        Store store = Backend.server().store();
        synchronized (store) {
            JsonArray books = store.file("books.json").getAsJsonObject().getAsJsonArray("books");
            // The loop runs backwards so removing index i does not shift entries still to be
            // checked. Every id starting with 19 is removed, so repeated calls never pile up
            // extras.
            for (int i = books.size() - 1; i >= 0; i--) {
                if (books.get(i).getAsJsonObject().get("productId").getAsString().startsWith("19")) {
                    books.remove(i);
                }
            }
            for (int i = 1; i <= n; i++) {
                // Each extra is a deep copy of the first book with a new id and name. For example,
                // n = 3 gives 19001, 19002 and 19003, named 练习册 1 to 3.
                JsonObject b = books.get(0).getAsJsonObject().deepCopy();
                b.addProperty("productId", String.valueOf(19000 + i));
                b.addProperty("productName", "练习册 " + i);
                books.add(b);
            }
        }
    }

    /** From the desk to the user's books, all grades. */
    private static void openAllMyBooks(Phone phone) {
        phone.tap("tv_go_to_my_books");
        waitFor(phone, () -> phone.top() instanceof AddBookActivity);
        phone.tap("ll_grade_choose");
        // Grade index 0 is the 全部年级 choice that the first test asserts.
        phone.item("gv_grade_choose", 0);
    }
}
