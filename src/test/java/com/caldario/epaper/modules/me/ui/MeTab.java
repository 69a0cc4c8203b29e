package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.caldario.epaper.ui.MainActivity;
import com.caldario.libs.utils.volley.HttpRequest;

import phone.Backend;
import phone.Phone;

/** The Me tab's tests start here: the app from its launcher, signed in as a seeded student, on the Me tab. */
final class MeTab {

    static final long USER = 100001;

    private MeTab() {
    }

    /** Launches the app, logs in as 13800000001/abc123 (张小明, class 3001) and opens the Me tab. */
    static Phone open() {
        return open("13800000001", "abc123");
    }

    /** Launches the app, logs in with this account and opens the Me tab. */
    static Phone open(String account, String password) {
        Phone phone = launch();
        phone.type("loginAccount", account);
        phone.type("edt_loginPassword", password);
        phone.tap("loginLogin");
        awaitMain(phone);
        phone.tap("main_tab4");
        return phone;
    }

    /** Launches the app from its launcher with no session (an earlier test's session is static: it is dropped). */
    static Phone launch() {
        Backend.pointAppAtServer();
        HttpRequest.setVerifyInfo(null);
        Phone phone = new Phone();
        phone.launch();
        return phone;
    }

    /** Waits until the main screen is up. */
    static void awaitMain(Phone phone) {
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle();
        }
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }
}
