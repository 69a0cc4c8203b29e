package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.widget.BottomMenuDialog;
import com.caldario.libs.utils.CWSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /**
     * The Me tab shows the user's name and id, level, school and class from the server; the learning settings
     * dialog stores its switches per user and its close button closes it; the background opens its picture menu.
     */
    @Test
    public void profileAndSettingsDialog() {
        Phone phone = MeTab.open();
        assertEquals("张小明  100001 ", MeTab.text(phone, "user_name_account"));
        assertEquals("Lv.3", MeTab.text(phone, "tv_point_rank"));
        assertEquals("示例实验小学  三年级(1)班", MeTab.text(phone, "tx_school_class"));

        phone.item("noscroll_listview", 0);
        assertTrue(phone.openDialog() != null);
        assertFalse(CWSys.getSharedBoolean("SHARE_KEY_IS_ASSESS" + MeTab.USER, false));
        phone.tap("iv_setting_assess");
        assertTrue(CWSys.getSharedBoolean("SHARE_KEY_IS_ASSESS" + MeTab.USER, false));
        phone.tap("btn_close_setting");
        assertNull(phone.openDialog());

        phone.tap("img_personal_page_top"); // the background picture: a menu of where to take one from
        assertTrue(phone.openDialog() instanceof BottomMenuDialog);
        phone.item("list_view", 0); // 从相册中选择: the gallery, another app
        assertNull(phone.openDialog());
    }

    /** A guest who taps the avatar is asked to log in instead of getting the profile screen. */
    @Test
    public void guestIsAskedToLogIn() {
        Phone phone = MeTab.launch();
        phone.tap("youke_login_bt");
        MeTab.awaitMain(phone);
        phone.tap("main_tab4");
        phone.tap("img_user_avatar");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertTrue(phone.openDialog() != null);
        phone.find("\n你现在是游客账号,需登录后才可使用该功能。\n");
    }

    /** Pulling the Me tab down past its header asks the server for the user's services again, once. */
    @Test
    public void pullingDownRefreshesTheServices() {
        Phone phone = MeTab.open();
        long before = serviceStateCalls();
        phone.swipe("dampScrollView", "down");
        phone.settle();
        assertEquals(before + 1, serviceStateCalls());
    }

    private static long serviceStateCalls() {
        return Backend.server().calls().stream().filter(c -> c.endsWith("/v1/jfyservice/getServiceState")).count();
    }
}
