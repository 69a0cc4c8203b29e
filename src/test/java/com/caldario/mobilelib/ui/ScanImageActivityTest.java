/*
 * Opens ScanImageActivity in three ways: through JumpManager on two generated images, directly
 * with its bottom bar and a start page, and in camera mode with a camera that returns a prepared
 * photo. The image helper writes a small solid-color PNG to the cache dir and returns its path.
 * The open helper builds the activity from an intent and runs its setup lifecycle. Results are
 * read from the activity's shadow after it finishes.
 */
package com.caldario.mobilelib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.mobilelib.utils.JumpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.StillCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanImageActivityTest {

    private static String image(String name, int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    private static ScanImageActivity open(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the views and the page
        // counter are ready when this returns.
        return Robolectric.buildActivity(ScanImageActivity.class, intent).setup().get();
    }

    /** Opened the way the app opens it, on two images: it pages with its counter, and close ends it without a result. */
    @Test
    public void pagesTwoImagesAndCloses() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> images = new ArrayList<>(Arrays.asList(image("a.png", 0xffcc0000), image("b.png", 0xff0000cc)));
        // The host activity only records the start request; its intent is read back below and
        // launched by hand.
        JumpManager.openImageBrowser(host, R.string.go_back, images, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ScanImageActivity.class.getName(), started.getComponent().getClassName());

        ScanImageActivity viewer = open(started);
        TextView tip = viewer.findViewById(R.id.scan_img_tip);
        ViewPager pager = viewer.findViewById(R.id.viewer);
        // The counter is one-based: index 0 of 2 images shows "1/2".
        assertEquals("1/2", tip.getText().toString());
        assertEquals(2, pager.getAdapter().getCount());

        pager.setCurrentItem(1);
        assertEquals("2/2", tip.getText().toString());

        viewer.findViewById(R.id.scan_img_close).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    /** With its bottom bar shown, send returns the image on the current page. */
    @Test
    public void sendReturnsTheShownImage() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList(image("a.png", 0xffcc0000), image("b.png", 0xff0000cc)));
        // The extras ask for the bottom-bar mode with type 0 and start on index 1, the second
        // image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanImageActivity.class)
                .putExtra("INTENT_FLAG_SOURCE", true).putExtra("INTENT_FLAG_TYPE", 0)
                .putStringArrayListExtra("IMAGE_URLS", images).putExtra("CURRENT_INDEX", 1);
        ScanImageActivity viewer = open(intent);

        viewer.findViewById(R.id.scan_img_send).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Only the shown image comes back, as one string under the same IMAGE_URLS key that
        // carried the list in.
        assertEquals(images.get(1), shadowOf(viewer).getResultIntent().getStringExtra("IMAGE_URLS"));
        // The type returns as 1 even though the request used 0, so getIntExtra's default of 0
        // would fail here.
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("type", 0));
    }

    /** Opened to take a photo: the camera's result names no path, and the photo it wrote is added to the pages. */
    @Test
    public void photoTakenWithTheCameraIsAdded() throws Exception {
        // The camera is prepared before the activity starts, so the capture it triggers returns
        // this green image.
        StillCamera.show(new File(image("c.png", 0xff00cc00)));
        ScanImageActivity viewer = (ScanImageActivity) new Phone().start(new Intent(RuntimeEnvironment.getApplication(),
                ScanImageActivity.class).putExtra("INTENT_FLAG_SOURCE", true).putExtra("JUMP_CODE", 1));

        assertEquals(1, viewer.imageUrls.size());
        // A nonzero length shows the added path holds the camera's image rather than an empty
        // file.
        assertTrue(new File(viewer.imageUrls.get(0)).length() > 0);
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewer)).getAdapter().getCount());
    }
}
