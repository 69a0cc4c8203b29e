/*
 * Robolectric test that leaves one chapter download paused, then checks that the offline-books
 * screens list it and resume it. It slows the catalog server, starts the task through
 * DownloadManager and waits for progress. It then pauses the task and watches the statuses posted
 * to an event-bus listener. Last, it opens OfflineBookActivity, follows its right button to
 * LoadingFileActivity and taps the listed row until the chapter is done.
 */
package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.eventbus.EventBusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;
import server.CatalogApi;

/** The offline books' list of unfinished downloads (LoadingFileActivity with DownloadFileAdapter). */
@RunWith(RobolectricTestRunner.class)
public class LoadingFileActivityTest {

    @Test
    public void aPausedDownloadIsListedAndResumesFromTheList() throws Exception {
        Backend.pointAppAtServer();
        Phone phone = new Phone();
        CatalogApi catalog = Backend.server().area(CatalogApi.class);
        Books.Statuses statuses = new Books.Statuses();
        EventBusManager.getDefault().register(statuses);
        // A 4000 ms pace keeps the download slow enough to pause midway. The pace is set back to
        // zero before the resume so the resume finishes quickly.
        catalog.setPaceMillis(4000);
        DownLoadInfo info = Books.chapterRecord("10001", "100011");
        info.setBookName("三年级英语(上)同步听说");
        info.setChapterName("Lesson 1 Hello");
        DownloadManager.getInstance().addTask(info);
        // The test waits for status 2 with nonzero progress, so the pause hits a task that has
        // started.
        Books.waitFor(phone, () -> info.getStatus() == 2 && info.getProgress() > 0);
        DownloadManager.getInstance().pauseTask(info);
        // indexOf differs from lastIndexOf only when 4 has been seen at least twice. For example,
        // seen [2, 4, 2, 4] gives 1 and 3.
        Books.waitFor(phone, () -> statuses.seen.indexOf(4) != statuses.seen.lastIndexOf(4));
        catalog.setPaceMillis(0);

        // the offline books show one download unfinished; the list of them shows it paused
        phone.start(new Intent(RuntimeEnvironment.getApplication(), OfflineBookActivity.class)
                .putExtra("INTENT_FLAG_SOURCE", true));
        Books.waitFor(phone, () -> phone.screen().contains("[right_indicate_text] IndicateText \"1\""));
        assertTrue(phone.screen().contains("[right_indicate_text] IndicateText \"1\""));
        phone.tap("tv_right");
        // The test also waits for the adapter, which is set after the screen is on top.
        Books.waitFor(phone, () -> phone.top() instanceof LoadingFileActivity
                && ((ListView) phone.find("loading_files_lv")).getAdapter() != null);
        assertEquals(1, ((ListView) phone.find("loading_files_lv")).getAdapter().getCount());
        assertTrue(phone.screen(), phone.screen().contains("Lesson 1 Hello | 已暂停"));

        // Tapping the paused row resumes the task, so the test waits for the done label.
        phone.item("loading_files_lv", 0);
        Books.waitFor(phone, () -> phone.screen().contains("已完成"));
        assertTrue(phone.screen(), phone.screen().contains("Lesson 1 Hello | 已完成"));
        // The status is read from the same DownLoadInfo object that was handed to addTask.
        assertEquals(3, info.getStatus());
    }
}
