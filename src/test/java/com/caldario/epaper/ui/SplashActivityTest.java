package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.libs.utils.volley.BaseRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** A start from the launcher with no stored login shows the login screen with its account and password fields. */
    @Test
    public void startWithoutLoginShowsLogin() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        Phone phone = new Phone();
        phone.launch();
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        assertEquals(View.VISIBLE, phone.find("loginAccount").getVisibility());
        assertTrue(phone.find("edt_loginPassword").isShown());
        assertEquals(phone.top().getString(R.string.login), ((android.widget.TextView) phone.find("loginLogin")).getText().toString());
    }

    /**
     * A cold start with a stored login swaps the saved tokens for new ones and opens the main screen without the
     * login screen; the new pair is what is saved and sent from then on.
     */
    @Test
    public void startWithStoredLoginRefreshesTokenAndOpensMain() {
        Phone phone = SignIn.login("13800000001", "abc123");
        assertEquals(MainActivity.class, phone.top().getClass());
        String oldToken = ApiRequest.getVerifyInfo().getAccessToken();
        SignIn.killApp(phone);

        phone = new Phone();
        phone.launch();
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(Backend.server().calls().contains("GET /v1/oauth/refreshToken"));
        BaseRequest.VerifyInfo now = ApiRequest.getVerifyInfo();
        assertNotEquals(oldToken, now.getAccessToken());
        assertEquals(100001, Backend.server().store().checkAccessToken(now.getAccessToken(), now.getClientId()).userId);
        SignIn.killApp(phone); // what the refresh saved is what the next start reads back
        assertEquals(now.getRefreshToken(), ApiRequest.getVerifyInfo().getRefreshToken());
    }

    /** When the server refuses the stored refresh token (the user's tokens were ended), the start goes to login. */
    @Test
    public void refusedRefreshSendsToLogin() {
        Phone phone = SignIn.login("13800000001", "abc123");
        assertEquals(MainActivity.class, phone.top().getClass());
        SignIn.killApp(phone);
        Backend.server().store().revokeTokens(100001);

        phone = new Phone();
        phone.launch();
        assertEquals(NewLoginActivity.class, phone.top().getClass());
    }

    /** The launcher's sign-in (what a launcher that signs users in for its apps would hold for 张小明). */
    public static class LauncherLogin extends ContentProvider {
        static String token;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[] {"token", "reftoken", "expresin", "userid", "avatar",
                    "nickname", "mobile", "realname"});
            c.addRow(new Object[] {token, "", "7200", "100001", "", "小明", "13800000001", "张小明"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** In launcher-login mode (loginType 1002) the start takes the session from the launcher's provider. */
    @Test
    public void launcherLoginModeStartsWithLauncherSession() {
        Backend.pointAppAtServer();
        SignIn.forgetMemory();
        LauncherLogin.token = Backend.server().store().issueToken(100001, "100150").accessToken;
        Robolectric.setupContentProvider(LauncherLogin.class, "com.caldario.launcher.login");
        EApplication.loginType = 1002;
        try {
            Phone phone = new Phone();
            phone.launch();
            assertEquals(MainActivity.class, phone.top().getClass());
            assertEquals(100001, EApplication.getInstance().getUserInfoBase().getUserId());
            assertEquals(LauncherLogin.token, ApiRequest.getVerifyInfo().getAccessToken());
        } finally {
            EApplication.loginType = 1001;
        }
    }
}
