package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.caldario.epaper.event.download.DownloadEvent;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.volley.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import phone.Backend;
import phone.Phone;
import server.CatalogApi;

/** The catalogue tests start here: the app from its launcher, signed in as 张小明 (13800000001), a book opened from the desk. */
public final class Books {

    private Books() {
    }

    public static Phone login() {
        Backend.pointAppAtServer();
        HttpRequest.setVerifyInfo(null); // no session kept from an earlier test of the class

        Phone phone = new Phone();
        phone.launch();
        phone.type("loginAccount", "13800000001");
        phone.type("edt_loginPassword", "abc123");
        phone.tap("loginLogin");
        waitFor(phone, () -> phone.top() instanceof MainActivity);
        assertEquals(MainActivity.class, phone.top().getClass());
        return phone;
    }

    /** Taps the book desk tab and the desk's n-th book (the desk of 13800000001: 0 = 10001, 1 = 10004). */
    public static CatalogNewActivity openFromDesk(Phone phone, int n) {
        phone.tap("main_tab2");
        waitFor(phone, () -> ((RecyclerView) phone.find("swipe_target")).getAdapter().getItemCount() > n);
        phone.item("swipe_target", n);
        waitFor(phone, () -> phone.top() instanceof CatalogNewActivity);
        return (CatalogNewActivity) phone.top();
    }

    /** The download record CatalogNewActivity makes for a chapter, with the package URL the server's catalogue gives. */
    public static DownLoadInfo chapterRecord(String bookId, String chapterId) throws Exception {
        String url = Backend.server().area(CatalogApi.class).chapterUrl(Backend.server(), bookId, chapterId);
        DownLoadInfo info = new DownLoadInfo();
        info.setBookId(bookId);
        info.setBookName(bookId);
        info.setChapterId(chapterId);
        info.setChapterName(chapterId);
        info.setUrl(url);
        info.setSavePath(ShareImageUtil.toSavePath(url));
        return info;
    }

    /** Records the status of each download event, as the screens receive them (register it on EventBusManager). */
    public static class Statuses {
        public final List<Integer> seen = new ArrayList<>();

        public void onEventMainThread(DownloadEvent event) {
            seen.add(event.getDownLoadInfo().getStatus());
        }

        public int last() {
            return seen.isEmpty() ? -1 : seen.get(seen.size() - 1);
        }
    }

    /** Runs the phone until the condition holds (at most about 30 s of settling). */
    public static void waitFor(Phone phone, BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            phone.settle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
