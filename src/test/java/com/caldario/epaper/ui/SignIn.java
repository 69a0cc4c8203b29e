package com.caldario.epaper.ui;

import static org.robolectric.Shadows.shadowOf;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.util.AppConfig;
import com.caldario.libs.utils.volley.HttpRequest;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

/** Signing in for the tests of the start-up and account screens: the app from its launcher, a seeded account. */
public final class SignIn {

    private SignIn() {
    }

    /** Launches the app as just installed (no stored login: the login screen) and logs in there. */
    public static Phone login(String account, String password) {
        Backend.pointAppAtServer();
        forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        phone.type("loginAccount", account);
        phone.type("edt_loginPassword", password);
        phone.tap("loginLogin");
        return phone;
    }

    /**
     * Ends the app's process as the system does: its screens close and what it held in memory (the token store,
     * the current user, the client settings) is gone; what it saved stays. Then the next launch is a cold start.
     */
    public static void killApp(Phone phone) {
        phone.quit();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // starts that the closed screens had asked for die with the process
        }
        forgetMemory();
    }

    /**
     * Empties what the app process keeps in memory about the signed-in user. The test methods of a class share one
     * process; each starts with this (through {@link #login}) so that none sees the user of the one before.
     */
    public static void forgetMemory() {
        for (String name : new String[] {"verifyInfo", "verifyInfoLoaded"}) {
            try {
                Field f = HttpRequest.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        ((EApplication) RuntimeEnvironment.getApplication()).setUserInfoBase(null);
        EApplication.appTag = null;
        AppConfig.isDebugMode = false;
        AppConfig.appId = AppConfig.pushEnabled;
        AppConfig.secretKey = AppConfig.channelName;
    }
}
