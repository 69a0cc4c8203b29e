/*
 * Checks that a downloaded chapter's module opens only when the user's service covers the book.
 * The test downloads a paid chapter of book 10004, taps its first module and expects the buy
 * screen for service 2002. After the server's store marks that service as bought, the same tap
 * opens the hearing screen with the chapter, the module and position 0.
 */
package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.me.ui.BuyServiceActivity;
import com.caldario.epaper.util.download.DownLoadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

/** A downloaded chapter's contents (NewContentActivity): each module opens through ModuleEntryHandler, by right. */
@RunWith(RobolectricTestRunner.class)
public class NewContentActivityTest {

    @Test
    public void aModuleOpensOnlyWhenTheUsersServiceCoversIt() {
        Phone phone = Books.login();
        Books.openFromDesk(phone, 1); // 10004, sold in service 2002, which 张小明 has not bought
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 2 Things"));
        phone.tap("Lesson 2 Things"); // not a free chapter
        phone.tap("继续下载");
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity);
        assertEquals(NewContentActivity.class, phone.top().getClass());

        phone.item("list_view", 0);
        Books.waitFor(phone, () -> phone.top() instanceof BuyServiceActivity);
        assertEquals(BuyServiceActivity.class, phone.top().getClass());
        // The buy screen is given the service id that the book is sold in.
        assertEquals(2002, phone.top().getIntent().getIntExtra("INTENT_FLAG_ID", 0));
        phone.back();
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity);

        // From here the server reports service 2002 as bought for user 100001, so the next tap is
        // allowed.
        Backend.server().store().setServiceBought(100001, 2002, true);
        phone.item("list_view", 0);
        Books.waitFor(phone, () -> phone.top() instanceof TheHearingActivity);
        assertEquals(TheHearingActivity.class, phone.top().getClass());
        Intent opened = phone.top().getIntent();
        DownLoadInfo chapter = (DownLoadInfo) opened.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        assertEquals("10004", chapter.getBookId());
        assertEquals("400102", chapter.getChapterId());
        // Module 30 is the chapter's first listed module, and the position extra 0 matches the
        // tapped row.
        assertEquals(30, ((Module) opened.getSerializableExtra("INTENT_FLAG_OBJ")).getModuleInfo().getModuleId());
        assertEquals(0, opened.getIntExtra("INTENT_FLAG_POSITION", -1));
        assertEquals("1 of 1", ((android.widget.TextView) phone.find("activity_hearing_which_tx")).getText().toString());
    }
}
