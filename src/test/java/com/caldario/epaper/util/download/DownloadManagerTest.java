/*
 * Downloads one chapter package through DownloadManager, pauses it midway, resumes it and lets it
 * finish. A status recorder registered on the event bus collects each status the manager posts.
 * The catalog's pace keeps the transfer slow enough to pause. The resumed request must ask only
 * for the remaining bytes, and the package must be unpacked into the chapter's directories.
 */
package com.caldario.epaper.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.eventbus.EventBusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import server.CatalogApi;

/** A chapter package downloaded for real from the backend stand-in through DownloadManager on FileDownloader (one test a class: DownloadManager and its paths are set once per app process). */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Phone phone;
    private CatalogApi catalog;
    private final Books.Statuses statuses = new Books.Statuses();

    @Before
    public void setUp() {
        Backend.pointAppAtServer();
        phone = new Phone(); // runs FileDownloader's service
        catalog = Backend.server().area(CatalogApi.class);
        // The recorder is registered before any task is added, so the first status posted is
        // already in its list.
        EventBusManager.getDefault().register(statuses);
    }

    @After
    public void tearDown() {
        EventBusManager.getDefault().unregister(statuses);
        catalog.setPaceMillis(0);
        catalog.repair();
    }

    @Test
    public void aDownloadIsPendingThenInProgressThenPausedThenResumedWhereItStoppedThenDone() throws Exception {
        catalog.setPaceMillis(4000);
        DownLoadInfo info = Books.chapterRecord("10001", "100011");
        DownloadManager.getInstance().addTask(info);
        // Waiting for progress above zero, not only status 2, makes sure some bytes exist before
        // the pause, so the resume has a nonzero start.
        Books.waitFor(phone, () -> statuses.last() == 2 && info.getProgress() > 0);
        DownloadManager.getInstance().pauseTask(info);
        // 4 at once for the screens, and again when FileDownloader's task has stopped
        Books.waitFor(phone, () -> statuses.seen.indexOf(4) != statuses.seen.lastIndexOf(4));
        int progressAtPause = info.getProgress();
        assertTrue("paused midway: " + progressAtPause, progressAtPause > 0 && progressAtPause < 100);
        assertEquals(4, info.getStatus());
        File chapterDir = new File(EpaperPathUtils.getCatalogueDir("10001", "100011"));
        assertFalse(chapterDir.exists());

        catalog.setPaceMillis(0);
        DownloadManager.getInstance().resumeTask(info);
        Books.waitFor(phone, () -> statuses.last() == 3);

        // Collapses repeats into one entry; for example, seen [0,1,1,2,2,4,4,2] becomes
        // [0,1,2,4,2], so the checks below follow the order of changes, not how often each status
        // was posted.
        List<Integer> order = new ArrayList<>();
        for (int s : statuses.seen) {
            if (order.isEmpty() || order.get(order.size() - 1) != s) {
                order.add(s);
            }
        }
        assertEquals("statuses " + statuses.seen, 1, (int) order.get(1)); // after addTask's own 0: pending
        assertEquals(2, (int) order.get(2));
        assertTrue(order.indexOf(4) > 2);
        assertEquals(order.subList(order.size() - 3, order.size()).toString(), "[24, 22, 3]");
        // the resumed request asked for the rest only
        String lastRange = catalog.ranges().get(catalog.ranges().size() - 1);
        // Only an open-ended range with a nonzero start passes, such as bytes=51200-. A restart at
        // bytes=0- fails.
        assertTrue(catalog.ranges().toString(), lastRange.matches("bytes=[1-9][0-9]*-"));
        assertTrue(new File(EpaperPathUtils.getMainJsonPath("10001", "100011")).isFile());
        assertTrue(new File(EpaperPathUtils.getResourceDir("10001", "100011"), "media/apple.wav").isFile());
        // The stored record is polled rather than read once, because it may reach 3 after the
        // event that ended the earlier wait.
        Books.waitFor(phone, () -> DownloadDao.query("10001", "100011").getStatus() == 3);
        assertEquals(3, DownloadDao.query("10001", "100011").getStatus());
    }
}
