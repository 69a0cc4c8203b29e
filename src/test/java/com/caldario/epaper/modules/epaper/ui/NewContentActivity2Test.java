package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.util.download.DownLoadInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

/** A chapter whose resources come one by one (NewContentActivity2): a resource downloads its own package, then opens. */
@RunWith(RobolectricTestRunner.class)
public class NewContentActivity2Test {

    @Test
    public void aResourceDownloadsItsPackageThenOpens() {
        Phone phone = openLesson2();
        assertEquals(2, ((ListView) phone.find("list_view")).getAdapter().getCount());

        phone.item("list_view", 0); // Lesson 2 颜色单词 (听单词)
        phone.tap("继续下载");
        Books.waitFor(phone, () -> phone.top() instanceof TheHearingActivity);
        assertEquals(TheHearingActivity.class, phone.top().getClass());
        DownLoadInfo resource = (DownLoadInfo) phone.top().getIntent().getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        assertEquals(1, resource.getType());
        assertEquals("30", resource.getModuleId());
        assertEquals("30121", resource.getVersionId());
        assertEquals("1 of 2", ((TextView) phone.find("activity_hearing_which_tx")).getText().toString());
    }

    /** On mobile data a resource's download waits for the confirm: cancelling it fetches no package. */
    @Test
    public void cancellingTheMobileDataConfirmFetchesNothing() {
        Phone phone = openLesson2();
        int before = Backend.server().calls().size();

        phone.item("list_view", 0);
        phone.tap("取消"); // the phone is on a mobile network
        phone.settle();
        List<String> calls = Backend.server().calls();
        List<String> since = calls.subList(before, calls.size());
        assertFalse(since.toString(), since.stream().anyMatch(c -> c.contains("/package/file/")));
    }

    /** Signed in, the desk's first book, its chapter "Lesson 2 Colours" with its two resources listed. */
    private static Phone openLesson2() {
        Phone phone = Books.login();
        Books.openFromDesk(phone, 0);
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 2 Colours"));
        phone.tap("Lesson 2 Colours");
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity2
                && ((ListView) phone.find("list_view")).getAdapter().getCount() == 2);
        return phone;
    }
}
