/*
 * Runs the forgot-password flow against the test server. It launches the app with no remembered
 * sign-in and asks for an SMS code for a bound phone, then reads that code back from the server's
 * store and sets a new password. It checks that the login screen returns with the account filled
 * in, that the new password logs in, and that user 100002's stored password changed.
 */
package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.ui.NewLoginActivity;
import com.caldario.epaper.ui.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    /** Forgot password: the bound phone is verified by SMS code, a new password is set, and it logs in. */
    @Test
    public void newPasswordLogsIn() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        phone.tap("forgit_passwrd");
        phone.setPatience(2500); // the resend countdown ticks each second
        phone.type("et_phone_number", "13800000002");
        phone.tap("tv_get_verity_code");
        // The code comes from the server's store, so no real SMS is needed. It can only be read
        // after the tap above has asked the server to send it.
        phone.type("et_verity_code", Backend.server().store().lastSmsCode("13800000002"));
        phone.tap("btn_confirm");
        assertEquals(ResetPasswordActivity.class, phone.top().getClass());
        phone.type("et_new_password", "new789");
        phone.type("et_confirm_password", "new789");
        phone.tap("btn_reset_password");
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertEquals("13800000002", ((TextView) phone.find("loginAccount")).getText().toString());
        phone.tap("loginLogin");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("new789", Backend.server().store().user(100002).password);
    }
}
