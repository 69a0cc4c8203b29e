/*
 * Shows an about screen: a description built from the app name, links to the bundled agreement and
 * declaration pages, a share dialog, and a QR code of the download address with the launcher icon
 * drawn into its centre. The base-class hooks divide the work: setView gives the layout, findViews
 * binds the fields, initEvent attaches one shared listener, and init fills the text and the QR
 * image. initEvent and init rely on findViews having already bound the fields. Activity results
 * with two specific request codes go to ShareManager.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.widget.ShareAppDialog;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.JumpManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class AboutActivity extends BaseActivity {

    private TextView descView;
    private ViewGroup agreementView;
    private ViewGroup declarationView;
    private Button shareButton;
    private ImageView appIcon;

    /**
     * One listener serves all three clickable views and branches on the clicked view's id; any
     * other id does nothing.
     */
    private RepeatClickListener clickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View v) {
            int vId = v.getId();
            if (vId == AppResources.IdRes.about_agreement) {// 服务协议
                // Opens a packaged asset page rather than a remote one, so the page shows without
                // a network connection.
                JumpManager.jumpToWeb(AboutActivity.this, AppResources.StringRes.go_back,
                        "file:///android_asset/agreement.html", null);
            } else if (vId == AppResources.IdRes.about_declaration) {// 声明
                JumpManager.jumpToWeb(AboutActivity.this, AppResources.StringRes.go_back,
                        "file:///android_asset/declaration.html", null);
            } else if (vId == AppResources.IdRes.tv_share) {
                new ShareAppDialog(
                        AboutActivity.this).show();
            }
        }
    };

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_about;
    }

    @Override
    protected void findViews() {
        // Each cast must match the view type in the layout, or a ClassCastException is thrown
        // here.
        descView = (TextView) findViewById(AppResources.IdRes.aboutDesc);
        agreementView = (ViewGroup) findViewById(AppResources.IdRes.about_agreement);
        declarationView = (ViewGroup) findViewById(AppResources.IdRes.about_declaration);
        shareButton = (Button) findViewById(AppResources.IdRes.tv_share);
        appIcon = (ImageView) findViewById(AppResources.IdRes.iv_app_icon);
    }

    @Override
    protected void initEvent() {
        agreementView.setOnClickListener(clickListener);
        declarationView.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void init() {
        setValideSource(false);
        setTitleText(AppResources.StringRes.about_app);
        try {
            // The description string takes the app name as its format argument; any failure is
            // printed and the screen still opens.
            descView.setText(getString(AppResources.StringRes.about_desc, getString(AppResources.StringRes.app_name)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Any exception in building the QR image is swallowed, so the image view keeps
            // whatever the layout gave it.
            String url = getString(AppResources.StringRes.download_url);
            Bitmap logo = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.ic_launcher);
            Bitmap bitmap = createQrCode(url, 800, logo);
            appIcon.setImageBitmap(bitmap);
        } catch (Exception e) {
        }
    }


    /**
     * Encodes straight at the target size with UTF-8, zero margin and the highest error
     * correction, so the code can still be read with its centre covered by the logo. A null logo
     * throws a NullPointerException, which is not caught here and reaches the caller.
     */
    public Bitmap createQrCode(String str, int widthAndHeight, Bitmap logo) {
        Bitmap mBitmap = null;
        try {
            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            // 内容所使用字符集编码,可以中文
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.MARGIN, 0);
            // 二维码的纠错级别(排错率),4个级别：
            // L (7%)、
            // M (15%)、
            // Q (25%)、
            // H (30%)
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,以防模糊导致识别失败
            BitMatrix matrix = writer.encode(str,
                    BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hst);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Centre of the module grid; for 800 it is 400.
            int halfW = width / 2;
            int halfH = height / 2;
            Matrix m = new Matrix();
            // Scales the logo to a square of 2 * logoSize on each side; a 192 px icon gets sx =
            // 240 / 192 = 1.25 and becomes 240 x 240.
            float sx = (float) 2 * logoSize / logo.getWidth();
            float sy = (float) 2 * logoSize / logo.getHeight();
            m.setScale(sx, sy);// 设置缩放信息 // 将logo图片按martix设置的信息缩放

            logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(),
                    logo.getHeight(), m, false);
            int[] pixels = new int[widthAndHeight * widthAndHeight];
            for (int y = 0; y < widthAndHeight; y++) {
                for (int x = 0; x < widthAndHeight; x++) {
                    // The bounds are exclusive: with centre 400 and logoSize 120, x runs from 281
                    // to 519 and the logo is sampled at columns 1 to 239.
                    if (x > halfW - logoSize && x < halfW + logoSize
                            && y > halfH - logoSize && y < halfH + logoSize) {
                        pixels[y * width + x] = logo.getPixel(x - halfW + logoSize, y
                                - halfH + logoSize);
                    } else {
                        if (matrix.get(x, y)) {
                            // Dark modules become opaque black; -1 is 0xffffffff, opaque white.
                            pixels[y * widthAndHeight + x] = 0xff000000;
                        } else {
                            pixels[y * widthAndHeight + x] = -1;
                        }
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            mBitmap = Bitmap.createBitmap(widthAndHeight, widthAndHeight, Bitmap.Config.ARGB_8888);
            mBitmap.setPixels(pixels, 0, widthAndHeight, 0, 0, widthAndHeight,
                    widthAndHeight);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }  //logoSize为二维码中心logo区域的半边长

    /**
     * Half the side of the logo square. With a value of 120 the logo covers 240 x 240 of an 800 x
     * 800 code, about 9% of the area, so raising it covers more modules.
     */
    private static int logoSize = 120;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 分享回调交给分享管理器处理
        if (requestCode == 10103 || requestCode == 10104) {
            ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        // The base class still gets every result, including the forwarded ones.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
