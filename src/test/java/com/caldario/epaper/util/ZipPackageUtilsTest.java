package com.caldario.epaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.mobilelib.callback.RequestCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

/** The H5 packages: built into the app's assets, unpacked on the first run, updated from the server. */
@RunWith(RobolectricTestRunner.class)
public class ZipPackageUtilsTest {

    private static final String[] PAGES = {"signUp/signUp.html", "onlinePaper/paper.html", "newVideo/newVideo.html",
            "lsReform/lsReform.html", "interact/itPaper.html", "ListenSpeak/preview.html", "ListenSpeak/result.html"};

    /** What the start flows of the H5 screens wait for. */
    private static class Answer extends RequestCallback {
        final List<String> got = new ArrayList<>();

        @Override
        public void success(Object data) {
            got.add("success");
        }

        @Override
        public void failed(int code, Object data) {
            got.add("failed " + data);
        }

        @Override
        public void failed(Object data) {
            got.add("failed " + data);
        }
    }

    private static int listCalls() {
        int n = 0;
        for (String call : Backend.server().calls()) {
            n += call.contains("/v1/repos/hybrid/") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theFirstRunUnpacksThePagesAndCallsBackAndAMissingPageComesFromTheServer() {
        Backend.pointAppAtServer();
        Phone phone = new Phone(); // runs FileDownloader's service
        File root = new File(EpaperPathUtils.getRootDir());

        Answer first = new Answer();
        ZipPackageUtils.checkLocalPackages(RuntimeEnvironment.getApplication(), first);
        Books.waitFor(phone, () -> !first.got.isEmpty());
        assertEquals("[success]", first.got.toString());
        for (String page : PAGES) {
            assertTrue(page, new File(root, page).isFile());
        }
        assertTrue(new File(root, "onlinePaper/cordova.js").isFile()); // the server's packages are the built-in ones
        assertEquals(1, listCalls());

        // the next time the pages are there: at once, without the server
        Answer second = new Answer();
        ZipPackageUtils.checkLocalPackages(RuntimeEnvironment.getApplication(), second);
        Books.waitFor(phone, () -> !second.got.isEmpty());
        assertEquals("[success]", second.got.toString());
        assertEquals(1, listCalls());

        // a page gone: the packages come again from the server
        assertTrue(new File(root, "signUp/signUp.html").delete());
        Answer third = new Answer();
        ZipPackageUtils.checkLocalPackages(RuntimeEnvironment.getApplication(), third);
        Books.waitFor(phone, () -> !third.got.isEmpty());
        assertEquals("[success]", third.got.toString());
        assertTrue(new File(root, "signUp/signUp.html").isFile());
        assertEquals(2, listCalls());
    }
}
