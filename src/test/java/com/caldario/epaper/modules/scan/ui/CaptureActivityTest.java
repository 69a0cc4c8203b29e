package com.caldario.epaper.modules.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.ui.CatalogNewActivity;
import com.caldario.epaper.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import phone.StillCamera;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A book code held before the camera is decoded, asked of the server, and opens that book's catalogue. */
    @Test
    public void bookCodeOpensTheBook() throws Exception {
        Phone phone = Scanning.openScanner();
        StillCamera.show(Scanning.page("http://ew.scanhost.example/qr/book/10001"));
        phone.settle();
        assertEquals(CatalogNewActivity.class, phone.top().getClass());
        EpaperInfo book = (EpaperInfo) phone.top().getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
        assertEquals("10001", book.getPackageId());
    }

    /** A book code the server does not know ends on the QR screen's "no data" view. */
    @Test
    public void unknownBookCodeShowsNoData() throws Exception {
        Phone phone = Scanning.openScanner();
        StillCamera.show(Scanning.page("http://ew.scanhost.example/qr/book/99999"));
        phone.settle();
        assertEquals(EpaperQRInfoActivity.class, phone.top().getClass());
        assertEquals(View.VISIBLE, phone.find("no_data").getVisibility());
    }

    /**
     * A page without a code is looked at and gives nothing, asking the server nothing; with no result the scanner
     * closes after five minutes (the page is taken away first, so that the five minutes pass without decoding).
     */
    @Test
    public void noCodeTimesOut() throws Exception {
        Phone phone = Scanning.openScanner();
        int calls = Backend.server().calls().size();
        StillCamera.show(Scanning.page(null));
        phone.settle();
        assertEquals(CaptureActivity.class, phone.top().getClass());
        StillCamera.show(null);
        phone.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        phone.settle();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertFalse(Backend.server().calls().subList(calls, Backend.server().calls().size()).toString().contains("/scan/"));
    }
}
