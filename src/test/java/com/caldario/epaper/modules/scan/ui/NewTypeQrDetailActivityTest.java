/*
 * Drives the scanner through two codes for the same resource id. The resource code must open
 * NewTypeQrDetailActivity with two rows and the lesson title. The preview code must open that
 * screen with the preview flag, and then download its first resource and open TheHearingActivity.
 */
package com.caldario.epaper.modules.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.caldario.epaper.modules.epaper.ui.TheHearingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.StillCamera;

@RunWith(RobolectricTestRunner.class)
public class NewTypeQrDetailActivityTest {

    /** A resource code lists its resources; a preview code's resource downloads and opens its module at once. */
    @Test
    public void resourceCodeListsAndPreviewOpens() throws Exception {
        Phone phone = Scanning.openScanner();
        StillCamera.show(Scanning.page("http://ew.scanhost.example/qr/r/1001201"));
        phone.settle();
        assertEquals(NewTypeQrDetailActivity.class, phone.top().getClass());
        assertEquals(2, ((ListView) phone.find("list_view")).getCount());
        assertTrue(phone.screen().contains("Lesson 2 颜色单词"));

        phone.back();
        // The preview page is placed in front of the camera before the scanner reopens, so its
        // first frame already holds the code.
        StillCamera.show(Scanning.page("http://ew.scanhost.example/qr/preview/1001201"));
        // Row 2 of the Me tab's list is the scanner entry, as in Scanning.openScanner.
        phone.item("noscroll_listview", 2);
        assertEquals(NewTypeQrDetailActivity.class, phone.top().getClass());
        assertTrue(phone.top().getIntent().getBooleanExtra("INTENT_FLAG_PRE_VIEW", false));
        phone.item("list_view", 0);
        phone.tap("继续下载");
        // The download and module start take several settles; five rounds bound the wait before
        // the class check below.
        for (int i = 0; i < 5 && !(phone.top() instanceof TheHearingActivity); i++) {
            phone.settle();
        }
        assertEquals(TheHearingActivity.class, phone.top().getClass());
    }
}
