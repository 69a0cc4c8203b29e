package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.LogoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest {

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** A seeded student logs in with phone and password and reaches the main screen as that user. */
    @Test
    public void loginWithPhoneOpensMain() {
        Phone phone = SignIn.login("13800000001", "abc123");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(100001, EApplication.getInstance().getUserInfoBase().getUserId());
        assertEquals("100150", ApiRequest.getVerifyInfo().getClientId());
    }

    /** A wrong password is refused with the server's message; the screen stays and nothing is stored. */
    @Test
    public void wrongPasswordShowsServerMessage() {
        Phone phone = SignIn.login("13800000001", "abc124");
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertEquals("账号或密码错误", phone.toast());
        assertNull(ApiRequest.getVerifyInfo());
    }

    /** A password sent with "done" while the account is empty asks for the account and calls no server. */
    @Test
    public void emptyAccountAsksForAccount() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        int calls = Backend.server().calls().size();
        phone.type("edt_loginPassword", "abc123");
        ((TextView) phone.find("edt_loginPassword")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        phone.settle();
        assertEquals(phone.top().getString(R.string.account_null), phone.toast());
        assertEquals(calls, Backend.server().calls().size());
    }

    /** Both accounts that logged in are kept in the drop-down, newest first; one can be picked and one removed. */
    @Test
    public void savedAccountsArePickedAndRemoved() {
        Phone phone = SignIn.login("13800000001", "abc123");
        LogoutHelper.logout(phone.top());
        phone.settle();
        phone.type("loginAccount", "13800000002");
        phone.type("edt_loginPassword", "abc456");
        phone.tap("loginLogin");
        LogoutHelper.logout(phone.top());
        phone.settle();
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertEquals("13800000002", text(phone, "loginAccount"));

        phone.tap("login_more");
        ListView list = (ListView) phone.find("login_account_list");
        assertEquals(2, list.getCount());
        phone.item("login_account_list", 1);
        assertEquals("13800000001", text(phone, "loginAccount"));
        assertEquals("abc123", text(phone, "edt_loginPassword"));

        phone.tap("login_more");
        list.getAdapter().getView(0, null, list).findViewById(R.id.login_delete).performClick();
        phone.settle();
        SignIn.killApp(phone); // the shortened list is what was saved
        phone = new Phone();
        phone.launch();
        phone.tap("login_more");
        assertEquals(1, ((ListView) phone.find("login_account_list")).getCount());
        assertEquals("13800000001", text(phone, "loginAccount"));
    }

    /** Where the code shows the brand drop-down (client 100151), a picked brand is shown, used and kept for the next start. */
    @Test
    public void brandIsPickedFromDropDown() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        AppConfig.appId = "100151";
        try {
            Phone phone = new Phone();
            phone.start(new Intent(RuntimeEnvironment.getApplication(), NewLoginActivity.class));
            phone.tap("iv_select_other_brand");
            assertEquals(14, ((ListView) phone.find("brand_account_list")).getCount());
            phone.item("brand_account_list", 1);
            assertEquals("示例品牌二", text(phone, "et_select_brand"));
            assertEquals(570678343, EApplication.brandId);
            SignIn.killApp(phone);
            AppConfig.appId = "100151";
            EApplication.brandId = EApplication.appId;
            phone = new Phone();
            phone.start(new Intent(RuntimeEnvironment.getApplication(), NewLoginActivity.class));
            assertEquals("示例品牌二", text(phone, "et_select_brand"));
            assertEquals(570678343, EApplication.brandId);
        } finally {
            AppConfig.appId = AppConfig.pushEnabled;
            EApplication.brandId = EApplication.appId;
        }
    }

    /** The guest button logs in as the guest account 10000 with the guest client and reaches the main screen. */
    @Test
    public void guestLoginOpensMainAsGuest() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        phone.tap("youke_login_bt");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals(10000, EApplication.getInstance().getUserInfoBase().getUserId());
        assertEquals(AppConfig.clientAppId, ApiRequest.getVerifyInfo().getClientId());
    }
}
