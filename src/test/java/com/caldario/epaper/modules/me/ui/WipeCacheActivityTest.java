/*
 * Logs in, downloads one chapter package through DownloadManager and waits for its status to reach
 * 3, then opens the clear-cache screen from the Me tab's settings list. Wiping offline packages,
 * after the confirm dialog, must remove the chapter and root folders, the downloaded zip and every
 * download record, show 0.0M and broadcast ACTION_PACKAGE_DELETE. Wiping videos is then checked
 * the same way.
 */
package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** 清除缓存 (WipeCacheActivity), from the Me tab's settings list. */
@RunWith(RobolectricTestRunner.class)
public class WipeCacheActivityTest {

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void theOfflinePackagesAndVideosAreWipedAndTheirSizesShown() throws Exception {
        Phone phone = Books.login();
        DownLoadInfo info = Books.chapterRecord("10001", "100011");
        DownloadManager.getInstance().addTask(info);
        Books.waitFor(phone, () -> info.getStatus() == 3);
        File chapter = new File(EpaperPathUtils.getCatalogueDir("10001", "100011"));
        assertTrue(chapter.isDirectory());

        phone.tap("main_tab4");
        phone.item("noscroll_listview", 1);
        // Waits until the screen is on top and its video size ends in MB, so the size checks below
        // read a size the screen has filled in.
        Books.waitFor(phone, () -> phone.top() instanceof WipeCacheActivity
                && text(phone, "tx_video_file_size").endsWith("MB"));
        assertEquals(WipeCacheActivity.class, phone.top().getClass());
        // Sizes before a wipe show two decimals and MB, such as 0.00MB with no videos. After a
        // wipe they read 0.0M, so the checks expect both forms.
        assertTrue(text(phone, "tx_offline_files_size").matches("[0-9]+\\.[0-9]+MB"));
        assertEquals("0.00MB", text(phone, "tx_video_file_size"));

        phone.tap("btn_wipe_package_cache");
        assertTrue(phone.screen().contains("确定清除全部离线资源吗？"));
        phone.tap("确定");
        Books.waitFor(phone, () -> !chapter.exists());
        assertFalse(new File(EpaperPathUtils.getRootDir()).exists());
        assertFalse(new File(info.getSavePath()).exists()); // the downloaded zip too, not only what it unzipped to
        assertTrue(DownloadDao.getAllDownloads().isEmpty());
        assertEquals("0.0M", text(phone, "tx_offline_files_size"));
        // told is OR-ed over every broadcast the application has sent, so one
        // ACTION_PACKAGE_DELETE anywhere in the list passes.
        boolean told = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "ACTION_PACKAGE_DELETE".equals(sent.getAction());
        }
        assertTrue(told);

        phone.tap("btn_wipe_video_cache");
        phone.tap("确定");
        Books.waitFor(phone, () -> "0.0M".equals(text(phone, "tx_video_file_size")));
        assertEquals("0.0M", text(phone, "tx_video_file_size"));
    }
}
