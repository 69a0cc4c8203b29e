package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.caldario.epaper.R;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Settings → About shows the app's QR code (made with zxing from the download address). */
    @Test
    public void aboutShowsQrCode() {
        Phone phone = MeTab.open();
        phone.tap("btn_go_to_setting");
        phone.tap("rl_setting_about");
        Bitmap qr = ((BitmapDrawable) ((ImageView) phone.find("iv_app_icon")).getDrawable()).getBitmap();
        assertEquals(800, qr.getWidth());
        int dark = 0;
        for (int i = 0; i < 400; i++) {
            dark += qr.getPixel(i, i) == Color.BLACK ? 1 : 0; // the top left finder pattern lies on this line
        }
        assertTrue(dark > 0);
    }

    /** Settings → network test uploads a file and downloads one from the server and shows both speeds. */
    @Test
    public void netTest() {
        Phone phone = MeTab.open();
        phone.tap("btn_go_to_setting");
        phone.tap("rl_setting_net_test");
        for (int i = 0; i < 10 && !phone.find("net_btn").isShown(); i++) {
            phone.settle();
        }
        assertTrue(MeTab.text(phone, "read_tv").endsWith("kb/s"));
        assertTrue(MeTab.text(phone, "down_tv").endsWith("b/s"));
    }

    /** FAQ → feedback: an empty or blank text is not sent; a text is kept by the server and the screen closes. */
    @Test
    public void feedback() {
        Phone phone = MeTab.open();
        phone.item("noscroll_listview", 3);
        assertEquals("file:///android_asset/faq.html", ((WebView) phone.find("browser_webview")).getUrl());
        phone.tap("意见反馈");
        assertFalse(phone.find("btn_submit_idea").isEnabled());
        phone.type("et_yijian", "   ");
        phone.tap("btn_submit_idea");
        assertEquals("提交内容不能全为空格", phone.toast());
        assertTrue(received().isEmpty());

        phone.type("et_yijian", "作业列表刷新有点慢");
        phone.tap("btn_submit_idea");
        assertEquals("提交成功", phone.toast());
        assertEquals("作业列表刷新有点慢", received().get(0).get("content").getAsString());
        phone.settle();
        assertEquals(FAQActivity.class, phone.top().getClass());
    }

    /** My grades and my points are web pages: each opens on its address with the user's client, id and brand. */
    @Test
    public void gradesAndPointsPages() {
        Phone phone = MeTab.open();
        String query = "?clientId=100150&userId=100001&brandId=524726977";
        phone.tap("btn_mine_grade");
        assertEquals(ApiConfig.HOST + "/h5/grade/index.html" + query, url(phone));
        phone.back();
        phone.tap("btn_my_point");
        assertEquals(ApiConfig.HOST + "/h5/point/index.html" + query, url(phone));
    }

    /** The reading settings screen (nothing in the app starts it) keeps its switches per user; tip colours shows. */
    @Test
    public void readingSettingsScreens() {
        Phone phone = MeTab.open();
        phone.start(intent(ReadSettingActivity.class));
        assertTrue(phone.find("iv_setting_listen_speak").isSelected());
        phone.tap("iv_setting_listen_speak");
        assertFalse(CWSys.getSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + MeTab.USER, true));
        phone.back();
        phone.start(intent(ReadTipColorActivity.class));
        assertEquals(phone.top().getString(R.string.tip_text_color), MeTab.text(phone, "title_center"));
    }

    /** The online service page (nothing in the app starts it) asks before leaving the chat. */
    @Test
    public void onlineServiceAsksBeforeLeaving() {
        Phone phone = MeTab.open();
        phone.start(intent(OnlineServiceActivity.class).putExtra("INTENT_STRING_URL", ApiConfig.HOST + "/chat")
                .putExtra("INTENT_STRING_TITLE", "在线客服"));
        phone.key("BACK");
        phone.find("\n确定结束在线客服会话吗？\n");
        phone.tap("cw_dialog_button_ok");
        assertNull(phone.openDialog());
        assertFalse(phone.top() instanceof OnlineServiceActivity);
    }

    private static String url(Phone phone) {
        return ((WebView) phone.find("cordovaWebView")).getUrl();
    }

    private static java.util.List<com.google.gson.JsonObject> received() {
        return Backend.server().area(server.MeApi.class).feedback();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("INTENT_FLAG_SOURCE", true)
                .putExtra("GO_BACK_ID", R.string.go_back);
    }
}
