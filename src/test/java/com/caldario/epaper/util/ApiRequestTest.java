package com.caldario.epaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caldario.epaper.bean.LoginInfo;
import com.caldario.epaper.modules.login.UserLoginHandler;
import com.caldario.epaper.ui.SignIn;
import com.caldario.libs.utils.volley.BaseRequest;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /** The token store is empty on a fresh install, and after a restart it holds what the login saved. */
    @Test
    public void tokensSavedAtLoginAreReadBackAfterRestart() {
        SignIn.forgetMemory();
        assertNull(ApiRequest.getVerifyInfo());
        LoginInfo login = new Gson().fromJson("{userId:'100001',accessToken:'a1b2',refreshToken:'r3d4',expiresIn:'7200'}",
                LoginInfo.class);
        new UserLoginHandler().saveVerifyInfo(login);

        SignIn.forgetMemory(); // the app process ends; a new one starts
        BaseRequest.VerifyInfo restored = ApiRequest.getVerifyInfo();
        assertEquals("a1b2", restored.getAccessToken());
        assertEquals("r3d4", restored.getRefreshToken());
        assertEquals(AppConfig.appId, restored.getClientId());
    }
}
