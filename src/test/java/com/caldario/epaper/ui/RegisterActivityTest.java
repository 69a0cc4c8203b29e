package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldario.mobilelib.ui.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * A new user verifies a phone by SMS code, reads the rules, registers with name and password and lands signed
     * in on the main screen; the server keeps the new account.
     */
    @Test
    public void registerWithSmsCodeSignsIn() throws Exception {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        phone.tap("login_register");
        phone.setPatience(2500); // the resend countdown ticks each second
        phone.type("et_phone_number", "13900000009");
        phone.tap("tv_get_verity_code");
        phone.type("et_verity_code", Backend.server().store().lastSmsCode("13900000009"));
        phone.tap("btn_confirm");
        assertEquals(RegisterActivity.class, phone.top().getClass());

        phone.tap("tv_caldario_rule");
        assertEquals(BrowserActivity.class, phone.top().getClass());
        phone.top().getAssets().open("rule.html").close(); // the page it shows is there
        phone.back();

        phone.type("reg_name", "赵小新");
        phone.type("reg_pass", "abc999");
        phone.type("reg_pass1", "abc999");
        phone.tap("cb_is_agree");
        phone.tap("btn_reg");
        phone.settle();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("赵小新", Backend.server().store().userByMobile("13900000009").realName);
        assertTrue(Backend.server().calls().contains("GET /v1/oauth/getUserToken"));
    }
}
