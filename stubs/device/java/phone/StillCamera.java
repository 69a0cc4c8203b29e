package phone;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Part of the phone stand-in: the phone's back camera (android.hardware.Camera), which can't be had here. It sees a
 * still picture, an image file given to {@link #show(File)} (the device console's {@code camera FILE}), held upright
 * in front of the portrait phone and filling its view (fitted, centred, on white). While the app previews with a
 * preview callback, it gets that picture as preview frames (NV21 in the preview size of the camera's parameters,
 * in the sensor's landscape orientation, mounted at 90 degrees as back cameras are), a frame every 100 ms. With no
 * picture the camera delivers nothing. Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class StillCamera extends ShadowCamera {

    private static final long FRAME_MS = 100;
    private static final List<StillCamera> opened = new ArrayList<>();
    private static File picture;

    @RealObject
    private Camera camera;
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean scheduled;
    private Handler handler;

    /** What the camera sees from now on: an image file, or null for nothing. */
    public static void show(File image) {
        picture = image;
        for (StillCamera c : new ArrayList<>(opened)) {
            c.schedule();
        }
    }

    /** What the camera sees: the image file given to {@link #show(File)}, or null. */
    static File picture() {
        return picture;
    }

    /** A new test starts with nothing in front of the camera. */
    @Resetter
    public static void reset() {
        picture = null;
        opened.clear();
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        take(cb, false);
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        take(cb, true);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (!opened.contains(this)) {
            opened.add(this);
        }
        schedule();
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        opened.remove(this);
    }

    private void take(Camera.PreviewCallback cb, boolean once) {
        callback = cb;
        oneShot = once;
        schedule();
    }

    private void schedule() {
        if (scheduled || callback == null || picture == null || !isPreviewing() || isReleased()) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        scheduled = true;
        handler.postDelayed(this::deliver, FRAME_MS);
    }

    private void deliver() {
        scheduled = false;
        Camera.PreviewCallback cb = callback;
        if (cb == null || picture == null || !isPreviewing() || isReleased()) {
            return;
        }
        if (oneShot) {
            callback = null;
            super.setOneShotPreviewCallback(null);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        cb.onPreviewFrame(frame(picture, size.width, size.height), camera);
        schedule();
    }

    /**
     * The picture as a sensor frame of width x height: NV21 with the picture's luma, grey chroma. The upright
     * picture is height wide and width tall; sensor pixel (x, y) shows upright pixel (height - 1 - y, x).
     */
    static byte[] frame(File file, int width, int height) {
        BufferedImage upright = new BufferedImage(height, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = upright.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, height, width);
        try {
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                double scale = Math.min((double) height / image.getWidth(), (double) width / image.getHeight());
                int w = (int) Math.round(image.getWidth() * scale);
                int h = (int) Math.round(image.getHeight() * scale);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, (height - w) / 2, (width - h) / 2, w, h, null);
            }
        } catch (IOException e) {
            // an unreadable file looks like a blank page
        }
        g.dispose();
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = upright.getRGB(height - 1 - y, x);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                nv21[y * width + x] = (byte) luma;
            }
        }
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
