package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilepay.ui.EMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * The mall's services: one whose free trial the user never took offers it (a trial row before the prices, the
     * "free trial" button); taking it puts the service in trial. One tried before offers only its prices.
     */
    @Test
    public void trialOfferedOnlyOnce() {
        Phone phone = MeTab.open();
        phone.tap("btn_micro_mall");
        phone.item("lv_services", 2); // 单元测评: its trial ran out in 2024
        assertEquals("服务已于2024-03-01过期", MeTab.text(phone, "tv_buy_service_expire"));
        assertEquals("立即购买", MeTab.text(phone, "btn_buy_service"));
        assertEquals(1, prices(phone));
        phone.back();

        phone.item("lv_services", 1); // 同步听说训练: never tried
        assertEquals("未购买", MeTab.text(phone, "tv_buy_service_expire"));
        assertEquals("免费体验", MeTab.text(phone, "btn_buy_service"));
        assertEquals(2, prices(phone));
        assertEquals("天", MeTab.text(phone, "price_data_type_view")); // the trial row: 7 days
        phone.tap("btn_buy_service");
        assertEquals("获取成功! 您可以享受7天免费体验", phone.toast());
        assertTrue(Backend.server().store().hasServiceRight(MeTab.USER, 2002));
        assertEquals(1, checkValid(phone, 2002));
    }

    /**
     * From my services, buying an expired service: the billing stand-in answers unpaid, so the purchase fails and the
     * service stays locked. A payment a test lets through (and whose notice reaches the server) unlocks it; the
     * result (request 22) goes back through my services to the main screen, which shows the VIP mark.
     */
    @Test
    public void unpaidPurchaseKeepsTheLock() {
        Phone phone = MeTab.open();
        phone.tap("btn_mine_order");
        phone.tap("单元测评"); // expired
        assertEquals(BuyServiceActivity.class, phone.top().getClass());
        phone.tap("btn_buy_service");
        assertEquals(EMainActivity.class, phone.top().getClass());
        phone.tap("确认支付");
        assertEquals("购买失败，请稍后重试", phone.toast());
        assertEquals("服务已于2024-03-01过期", MeTab.text(phone, "tv_buy_service_expire"));
        assertEquals(0, checkValid(phone, 2003));

        phone.tap("btn_buy_service");
        EMainActivity.setPaidForTest(true);
        Backend.server().store().setServiceBought(MeTab.USER, 2003, true); // the payment's notice to the server
        phone.tap("确认支付");
        assertEquals("购买成功", phone.toast());
        for (int i = 0; i < 5 && phone.top() instanceof BuyServiceActivity; i++) {
            phone.settle();
        }
        assertEquals(MyServicesActivity.class, phone.top().getClass());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(phone.top()).getResultCode()); // it got request 22's result
        assertEquals(1, checkValid(phone, 2003));
        phone.back();
        assertEquals("VIP", MeTab.text(phone, "tx_service_status"));
    }

    /** My services' rows are parted by a line under each row, in the gap that the list keeps there. */
    @Test
    public void myServicesRowsArePartedByALineUnderEach() {
        Phone phone = MeTab.open();
        phone.tap("btn_mine_order");
        RecyclerView list = (RecyclerView) phone.find("my_services_rv");
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        list.getItemDecorationAt(0).onDraw(canvas, list, null);
        ShadowCanvas.RectPaintHistoryEvent line = Shadows.shadowOf(canvas).getDrawnRect(0);
        assertEquals(list.getChildAt(0).getBottom(), (int) line.top);
        assertEquals(list.getWidth(), (int) (line.right - line.left));
    }

    private static int prices(Phone phone) {
        return ((RecyclerView) phone.find("nllv_price_list")).getAdapter().getItemCount();
    }

    /** What CHECK_VALID answers the app for the service (the gate before a module opens): isValid. */
    private static int checkValid(Phone phone, int serviceType) {
        final CheckValidBean[] got = new CheckValidBean[1];
        String brand = EApplication.appId + "";
        EpaperApi.checkValidity(brand, serviceType + "", null, null, null, null, new RequestCallback() {
            @Override
            public void success(Object result) {
                got[0] = (CheckValidBean) result;
            }

            @Override
            public void failed(int code, Object error) {
                throw new AssertionError("checkValid failed: " + code + " " + error);
            }

            @Override
            public void failed(Object error) {
                throw new AssertionError("checkValid failed: " + error);
            }
        });
        phone.settle();
        return got[0].isValid;
    }
}
