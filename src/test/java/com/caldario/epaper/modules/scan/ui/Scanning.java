package com.caldario.epaper.modules.scan.ui;

import static org.junit.Assert.assertEquals;

import com.caldario.epaper.modules.viedoexplantion.player.VodPlayActivity;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.libs.utils.volley.HttpRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import phone.Backend;
import phone.Phone;
import phone.StillCamera;

/** The scan tests start here: signed in as 13800000001 (张小明, class 3001), on the scanner of the Me tab. */
public final class Scanning {

    private Scanning() {
    }

    /** Launches the app signed out, logs in and opens the scanner from the Me tab's list (扫一扫). */
    public static Phone openScanner() {
        Backend.pointAppAtServer();
        HttpRequest.setVerifyInfo(null); // the token a test before this one kept (statics outlive a test)
        StillCamera.show(null);
        Phone phone = new Phone();
        phone.launch();
        phone.type("loginAccount", "13800000001");
        phone.type("edt_loginPassword", "abc123");
        phone.tap("loginLogin");
        for (int i = 0; i < 20 && !(phone.top() instanceof MainActivity); i++) {
            phone.settle();
        }
        phone.tap("main_tab4");
        phone.item("noscroll_listview", 2);
        assertEquals(CaptureActivity.class, phone.top().getClass());
        return phone;
    }

    /** The scanner, then the video code of a resource (Unit 1 视频讲解): its package is downloaded and the player opens. */
    public static Phone openVideo() throws IOException, WriterException {
        Phone phone = openScanner();
        StillCamera.show(page("http://ew.scanhost.example/qr/r/1230111"));
        phone.settle();
        phone.item("list_view", 0);
        phone.tap("继续下载"); // the phone is on a mobile network
        for (int i = 0; i < 5 && !(phone.top() instanceof VodPlayActivity); i++) {
            phone.settle();
        }
        assertEquals(VodPlayActivity.class, phone.top().getClass());
        return phone;
    }

    /** A page as the camera sees it (240 x 320, white) with a QR code of the text in its middle, or none. */
    public static File page(String text) throws IOException, WriterException {
        BufferedImage page = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                page.setRGB(x, y, 0xffffff);
            }
        }
        if (text != null) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 110, 110, hints);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    page.setRGB(65 + x, 105 + y, m.get(x, y) ? 0 : 0xffffff);
                }
            }
        }
        File f = File.createTempFile("page", ".png");
        f.deleteOnExit();
        ImageIO.write(page, "png", f);
        return f;
    }
}
