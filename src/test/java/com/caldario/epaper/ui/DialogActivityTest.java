package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.util.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /** A call refused for an expired token opens the "login expired" dialog; its OK logs out to the login screen. */
    @Test
    public void expiredTokenLeadsToLogin() {
        Phone phone = SignIn.login("13800000001", "abc123");
        assertEquals(MainActivity.class, phone.top().getClass());
        Backend.server().store().expireAccessTokens(100001);
        phone.tap("main_tab4");
        phone.tap("img_user_avatar"); // the profile loads the user's classes and phone binding
        assertEquals(DialogActivity.class, phone.top().getClass());
        TextView message = (TextView) ((ViewGroup) phone.find("cw_dialog_container")).getChildAt(0);
        assertEquals(phone.top().getString(R.string.token_expire), message.getText().toString().trim());

        phone.tap("cw_dialog_button_ok");
        phone.settle();
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertNull(ApiRequest.getVerifyInfo());
    }
}
