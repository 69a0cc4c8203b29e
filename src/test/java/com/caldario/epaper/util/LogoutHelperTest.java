/*
 * Signs a user in, then logs out through the Me tab, settings and the confirmation dialog. It
 * checks that the in-memory token store and the saved token are cleared, that the saved
 * current-user id is reset, and that a cold start afterwards opens the login screen instead of
 * restoring the session.
 */
package com.caldario.epaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.ui.NewLoginActivity;
import com.caldario.epaper.ui.SignIn;
import com.caldario.libs.utils.CWSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LogoutHelperTest {

    /** Logout from Me → settings clears the signed-in user and shows login; the next start stays signed out. */
    @Test
    public void logoutFromSettingsShowsLoginAndForgetsTokens() throws Exception {
        Phone phone = SignIn.login("13800000001", "abc123");
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.tap("main_tab4");
        phone.tap("btn_go_to_setting");
        phone.tap("btn_logout");
        phone.tap("cw_dialog_button_ok");
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertNull(ApiRequest.getVerifyInfo());
        assertNull(CWSys.getSharedSerializable("SHARE_KEY_VERITIFY_INFO"));
        // The -1 default separates a missing key from a stored value, so this passes only if
        // logout wrote 0.
        assertEquals(0, CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", -1));

        SignIn.killApp(phone);
        phone = new Phone();
        phone.launch();
        assertEquals(NewLoginActivity.class, phone.top().getClass());
    }
}
