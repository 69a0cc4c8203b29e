/*
 * Drives the app under Robolectric through a book's catalogue: units fold and unfold, a chapter
 * package downloads after the network prompt, the catalogue marks it as downloaded, and the
 * offline screens then open and delete it. A second test starts the catalogue of an exam book
 * directly and checks that chapters not given out are locked. The helpers read what is on screen:
 * shows tolerates views that are not there yet, icon and lockShown read a row's drawable, and
 * packageCalls counts server requests so the offline part can prove it made none. Both tests sign
 * in through Books.login and poll with Books.waitFor.
 */
package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.me.ui.OfflineBookActivity;
import com.caldario.epaper.modules.me.ui.OfflineCatalogActivity;
import com.caldario.epaper.util.EpaperPathUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

/** A book's catalogue (CatalogNewActivity with LayersView) and its chapter packages, and the offline books. */
@RunWith(RobolectricTestRunner.class)
public class CatalogNewActivityTest {

    /**
     * A view that phone.find cannot locate throws IllegalArgumentException, which is read as not
     * shown, so waitFor conditions can poll for text that has not appeared yet without failing.
     */
    private static boolean shows(Phone phone, String text) {
        try {
            return phone.find(text).isShown();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Each recorded server call adds at most 1, even when it contains both substrings.
     */
    private static int packageCalls() {
        int n = 0;
        for (String call : Backend.server().calls()) {
            n += call.contains("/package/") || call.contains("checkValid") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aChapterDownloadedFromTheServerOpensOffline() {
        Phone phone = Books.login();
        Books.openFromDesk(phone, 0);
        // The catalogue loads from the server, so rows are checked only once the first chapter is
        // visible.
        Books.waitFor(phone, () -> shows(phone, "Lesson 1 Hello"));
        // the book's units and chapters, unfolded; a unit folds and unfolds
        assertTrue(shows(phone, "Starter & Unit 1 Hello"));
        assertTrue(shows(phone, "Lesson 3 Family"));
        // The unit title is tapped twice: the first tap hides its chapters and the second restores
        // them.
        phone.tap("Unit 2 My family");
        assertFalse(shows(phone, "Lesson 3 Family"));
        phone.tap("Unit 2 My family");
        assertTrue(shows(phone, "Lesson 3 Family"));

        // not on Wi-Fi: the app asks, then downloads the chapter package and opens its contents
        phone.tap("Lesson 1 Hello");
        // This answers the prompt the app shows when it is not on Wi-Fi.
        phone.tap("继续下载");
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity);
        assertEquals(NewContentActivity.class, phone.top().getClass());
        // 9 is the row count of this chapter's contents as the test server serves it.
        assertEquals(9, ((ListView) phone.find("list_view")).getAdapter().getCount());
        assertTrue(shows(phone, "Lesson 1 Hello"));

        // the catalogue shows which chapter packages are downloaded
        phone.back();
        phone.back();
        Books.openFromDesk(phone, 0);
        Books.waitFor(phone, () -> shows(phone, "Lesson 1 Hello"));
        assertEquals(R.drawable.icon_download_done, icon(phone, "Lesson 1 Hello"));
        assertEquals(R.drawable.icon_download, icon(phone, "Lesson 3 Family"));
        phone.back();

        // offline: the downloaded book and chapter open from their files, without the server
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the ConnectivityManager reports no connection, and the app
        // sees itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // This count is taken before the offline part and compared at the end of it.
        int calls = packageCalls();
        phone.start(new Intent(RuntimeEnvironment.getApplication(), OfflineBookActivity.class));
        Books.waitFor(phone, () -> ((ListView) phone.find("offline_directory_lv")).getAdapter().getCount() > 0);
        ListView books = (ListView) phone.find("offline_directory_lv");
        assertEquals(1, books.getAdapter().getCount());
        assertTrue(phone.screen().contains("三年级英语(上)同步听说"));
        phone.item("offline_directory_lv", 0);
        assertEquals(OfflineCatalogActivity.class, phone.top().getClass());
        assertTrue(phone.screen().contains("Lesson 1 Hello"));
        phone.item("offline_files_lv", 0);
        // The condition also waits for the adapter, because getCount on a list with no adapter yet
        // would throw.
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity
                && ((ListView) phone.find("list_view")).getAdapter() != null);
        assertEquals(9, ((ListView) phone.find("list_view")).getAdapter().getCount());
        assertTrue(phone.screen().contains("Starter 报听写"));
        // An unchanged count means the offline open made no package or checkValid request.
        assertEquals(calls, packageCalls());

        // and deleted there: the chapter's files are gone
        phone.back();
        // check all, leave edit mode and enter it again: check all checks the row again
        phone.tap("编辑");
        phone.tap("全选");
        phone.tap("取消");
        phone.tap("编辑");
        phone.tap("全选");
        ListView files = (ListView) phone.find("offline_files_lv");
        // The row view is built fresh from the adapter (null convertView), so its CheckBox shows
        // the adapter's checked state.
        assertTrue("the row is checked", Phone.first(files.getAdapter().getView(0, null, files), CheckBox.class).isChecked());
        phone.tap("取消");
        phone.tap("编辑");
        phone.item("offline_files_lv", 0);
        phone.tap("删除");
        Books.waitFor(phone, () -> !(phone.top() instanceof OfflineCatalogActivity));
        // The directory for book 10001, chapter 100011 must be removed by the delete.
        assertFalse(new File(EpaperPathUtils.getCatalogueDir("10001", "100011")).exists());
    }

    @Test
    public void chaptersOfAnExamBookNotGivenOutAreLocked() {
        Phone phone = Books.login();
        EpaperInfo book = new EpaperInfo();
        book.setPackageId("10006");
        book.setProductName("三年级英语单元测评");
        book.setRequired(1);
        // The extras use the keys CatalogNewActivity is started with; their values are fixed for
        // this exam book.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CatalogNewActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", book);
        intent.putExtra("INTENT_FLAG_ACTION", 1);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", 2003);
        intent.putExtra("INTENT_FLAG_SOURCE", true);
        phone.start(intent);
        // Waiting for Unit 1 to show unlocked makes the lock assertions below run on the settled
        // catalogue.
        Books.waitFor(phone, () -> shows(phone, "Unit 1 测评") && !lockShown(phone, "Unit 1 测评"));

        // class 3001 was given Unit 1 only
        assertTrue(lockShown(phone, "Unit 2 测评"));
        assertFalse(lockShown(phone, "Unit 1 测评"));
        phone.tap("Unit 2 测评");
        assertEquals("别着急，老师布置后才能学习哦~~", phone.toast());
        // A locked unit only toasts, with no download dialog.
        assertNull(phone.openDialog());
        phone.tap("Unit 1 测评");
        assertTrue(shows(phone, "继续下载"));
    }

    /** The drawable on a chapter's icon. */
    private static int icon(Phone phone, String chapter) {
        // The chapter's text view sits directly in its row, so the parent is searched for the
        // row's icon.
        View row = (View) phone.find(chapter).getParent();
        ImageView icon = (ImageView) row.findViewById(R.id.item_iocn);
        // 0 stands for no drawable; it is not a valid resource id, so it never equals a drawable
        // it is compared with.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static boolean lockShown(Phone phone, String chapter) {
        return icon(phone, chapter) == R.drawable.icon_lock;
    }
}
