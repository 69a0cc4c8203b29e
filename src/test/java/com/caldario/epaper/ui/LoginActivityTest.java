package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.caldario.epaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The old login screen (nothing in the app starts it) opens by intent with its account field and login button. */
    @Test
    public void oldLoginOpensByIntent() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals(LoginActivity.class, phone.top().getClass());
        assertTrue(phone.find("loginAccount").isShown());
        assertEquals(phone.top().getString(R.string.login), ((TextView) phone.find("loginLogin")).getText().toString());
    }
}
