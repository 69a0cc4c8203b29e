package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.caldario.epaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** A start from the launcher with no stored login shows the login screen with its account and password fields. */
    @Test
    public void startWithoutLoginShowsLogin() {
        Backend.pointAppAtServer();
        Phone phone = new Phone();
        phone.launch();
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertEquals(View.VISIBLE, phone.find("loginAccount").getVisibility());
        assertTrue(phone.find("edt_loginPassword").isShown());
        assertEquals(phone.top().getString(R.string.login), ((android.widget.TextView) phone.find("loginLogin")).getText().toString());
    }
}
