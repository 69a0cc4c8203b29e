/*
 * Makes the server send a broken package for one chapter and downloads it through DownloadManager.
 * The failure (status 5) must come after the unzip step (status 22), and neither the chapter
 * directory nor the downloaded file may remain. After the package is repaired, adding the same
 * record again downloads and unpacks it to status 3.
 */
package com.caldario.epaper.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.eventbus.EventBusManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import server.CatalogApi;

/** The unzip after a download through DownloadManager (a class of its own: DownloadManager and its paths are set once per app process). */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerUnzipTest {

    private Phone phone;
    private CatalogApi catalog;
    private final Books.Statuses statuses = new Books.Statuses();

    @Before
    public void setUp() {
        Backend.pointAppAtServer();
        phone = new Phone(); // runs FileDownloader's service
        catalog = Backend.server().area(CatalogApi.class);
        EventBusManager.getDefault().register(statuses);
    }

    @After
    public void tearDown() {
        EventBusManager.getDefault().unregister(statuses);
        // Repair runs after every test so the broken package does not reach the classes that run
        // next.
        catalog.repair();
    }

    @Test
    public void aBadPackageFailsLeavesNothingAndIsFetchedAgainOnRetry() throws Exception {
        catalog.breakChapterPackage("10001", "100021");
        DownLoadInfo info = Books.chapterRecord("10001", "100021");
        DownloadManager.getInstance().addTask(info);
        Books.waitFor(phone, () -> statuses.last() == 5);
        assertEquals(5, info.getStatus());
        int unzipping = statuses.seen.indexOf(22);
        // Above 0 means status 22 was not the first posted; below the last 5 means unzipping began
        // before the failure was reported.
        assertTrue(statuses.seen.toString(), unzipping > 0 && unzipping < statuses.seen.lastIndexOf(5));
        assertFalse(new File(EpaperPathUtils.getCatalogueDir("10001", "100021")).exists());
        assertFalse(new File(info.getSavePath()).exists());

        catalog.repair();
        // The same DownLoadInfo is passed again unchanged, so a failed record can be retried as it
        // stands.
        DownloadManager.getInstance().addTask(info);
        Books.waitFor(phone, () -> statuses.last() == 3);
        assertEquals(3, info.getStatus());
        assertTrue(new File(EpaperPathUtils.getCatalogueJsonPath("10001", "100021")).isFile());
    }
}
