/*
 * Robolectric tests of the phone-binding screen that a login reaches when the account has no
 * mobile number. Both tests drive the app through the Phone helper. Both read the SMS code that
 * the test backend stored for the typed number, so the code entered is the one the server issued.
 * One test enters that code and expects the main screen and a stored mobile. The other alters the
 * code and expects to stay on the screen with its error tip.
 */
package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.ui.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneActivityTest {

    /** A student without a phone is asked to bind one after login; with the SMS code it is bound and main opens. */
    @Test
    public void loginWithoutPhoneBindsPhoneThenOpensMain() {
        Phone phone = SignIn.login("100003", "abc789");
        // The login stops on the binding screen instead of going on to main.
        assertEquals(BindPhoneActivity.class, phone.top().getClass());
        // The hint must name the student of this account.
        assertTrue(((TextView) phone.find("hint_tv_bind_phone")).getText().toString().contains("王小刚"));
        phone.setPatience(2500); // the resend countdown ticks each second
        phone.type("et_phone_number", "13900000003");
        phone.tap("tv_get_verity_code");
        // The code exists in the store only after the get-code tap, so this line must follow that
        // tap.
        phone.type("et_verity_code", Backend.server().store().lastSmsCode("13900000003"));
        phone.tap("btn_confirm");
        // Settling lets the confirm request and the screen change finish before the top activity
        // is checked.
        phone.settle();
        assertEquals(MainActivity.class, phone.top().getClass());
        // The binding is checked on the server's copy of user 100003, not only in the UI.
        assertEquals("13900000003", Backend.server().store().user(100003).mobile);
    }

    /** A wrong SMS code is refused with the screen's tip and leads nowhere. */
    @Test
    public void wrongSmsCodeIsRefused() {
        // Without the SignIn helper, this test points the app at the test server itself and clears
        // what SignIn remembers before a fresh Phone launches.
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        phone.tap("login_register");
        phone.setPatience(2500);
        phone.type("et_phone_number", "13900000008");
        phone.tap("tv_get_verity_code");
        String code = Backend.server().store().lastSmsCode("13900000008");
        // Only the first character is swapped: "123456" becomes "923456" and "987654" becomes
        // "087654". The typed code therefore keeps its length but never matches.
        phone.type("et_verity_code", (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        phone.tap("btn_confirm");
        // No settle is run here, because the refusal is checked at once.
        assertEquals(BindPhoneActivity.class, phone.top().getClass());
        TextView tip = (TextView) phone.find("err_tips_tv");
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("验证码不正确，请重新输入!", tip.getText().toString());
    }
}
