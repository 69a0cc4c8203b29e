package com.caldario.epaper.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.ui.AboutActivity;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.WebPage;

/** "Share the app" on the About screen: the app's download link goes to QQ when QQ is there, else nowhere. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppDialogTest {

    private Phone phone;

    @After
    public void quit() {
        Tencent.setQQInstalled(false);
        Tencent.lastShareParams = null;
        phone.quit();
    }

    @Test
    public void shareTheAppToQq() {
        phone = HomeworkTab.login("13800000001", "abc123");
        ActivityLauncher.startAbout(phone.top()); // as the settings screen opens it
        WebPage.waitFor(phone, AboutActivity.class);

        phone.tap("tv_share");
        assertTrue(phone.screen().contains("-- dialog " + ShareAppDialog.class.getName()));
        phone.tap("share_qq"); // QQ is not installed: nothing goes out
        assertNull(Tencent.lastShareParams);
        assertNull(phone.toast());

        Tencent.setQQInstalled(true);
        phone.tap("tv_share");
        phone.tap("share_qq");
        assertEquals(phone.top().getString(R.string.download_url), Tencent.lastShareParams.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals(phone.top().getString(R.string.share_success), phone.toast());
    }
}
