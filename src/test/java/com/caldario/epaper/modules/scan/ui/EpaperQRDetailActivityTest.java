package com.caldario.epaper.modules.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.caldario.epaper.modules.viedoexplantion.player.VodPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.StillCamera;

@RunWith(RobolectricTestRunner.class)
public class EpaperQRDetailActivityTest {

    /**
     * A page code of a chapter lists the chapter's package to download; once downloaded, the resources that the
     * chapter's QR file links to that code are listed, and the video among them opens in the player.
     */
    @Test
    public void chapterCodeListsItsResources() throws Exception {
        Phone phone = Scanning.openScanner();
        StillCamera.show(Scanning.page("http://ew.scanhost.example/qr/c/1000111"));
        phone.settle();
        assertEquals(EpaperQRInfoActivity.class, phone.top().getClass());
        phone.item("loading_files_lv", 0);
        phone.tap("继续下载"); // the phone is on a mobile network
        for (int i = 0; i < 5 && !(phone.top() instanceof EpaperQRDetailActivity); i++) {
            phone.settle();
        }
        assertEquals(EpaperQRDetailActivity.class, phone.top().getClass());
        ListView list = (ListView) phone.find("lv_list");
        assertEquals(1 + 3, list.getCount()); // the header and the three resources of the code
        phone.item("lv_list", 0); // the header row (cover and title) opens nothing
        assertNull(phone.openDialog()); // and leaves no progress up
        phone.item("lv_list", 1);
        assertEquals(VodPlayActivity.class, phone.top().getClass());
    }
}
