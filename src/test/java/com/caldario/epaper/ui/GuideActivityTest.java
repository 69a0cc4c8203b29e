package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /** Opened by intent, the guide shows its one page with the enter button, which leads to login when signed out. */
    @Test
    public void guideEntersLoginWhenSignedOut() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.start(new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class));
        assertEquals(1, ((ViewPager) phone.find("view_pager")).getAdapter().getCount());
        assertTrue(phone.find("btn_gotomain").isShown());
        phone.tap("btn_gotomain");
        assertEquals(NewLoginActivity.class, phone.top().getClass());
    }
}
