package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Part of the phone stand-in: the phone's other apps, which answer what this app hands "an outside app" with
 * startActivityForResult (Robolectric has none of them):
 * <ul>
 * <li>the permission dialog (PackageManager's REQUEST_PERMISSIONS, which Activity.requestPermissions starts): the
 * user taps "allow" for each permission that the app's manifest asks for (granted from then on; one the manifest does
 * not ask for is denied), and the activity gets onRequestPermissionsResult;</li>
 * <li>the camera (MediaStore.ACTION_IMAGE_CAPTURE): it photographs what {@link StillCamera} sees (the console's
 * {@code camera FILE}) and writes the photo, a JPEG, to EXTRA_OUTPUT (a file:// or a media store content://
 * address); with no EXTRA_OUTPUT it returns a small bitmap in "data". With nothing in front of it the user backs
 * out (RESULT_CANCELED);</li>
 * <li>the gallery (ACTION_PICK or ACTION_GET_CONTENT of images): its newest picture is the one the camera sees,
 * which the user picks: its item in the phone's media store ({@link MediaProvider}) is returned. With none, the user
 * backs out;</li>
 * <li>the gallery's crop screen (com.android.camera.action.CROP): it crops the picture at the intent's data to
 * aspectX:aspectY around its centre, scales it to outputX x outputY and writes it in outputFormat (JPEG unless PNG)
 * to EXTRA_OUTPUT; with return-data, or no EXTRA_OUTPUT, the bitmap comes back in "data" too.</li>
 * </ul>
 * While another app is up the caller is in the background (a dialog only pauses it); then the result is handed to it
 * as a phone hands it: onRestart and onStart, onActivityResult (or onRequestPermissionsResult), onResume.
 * {@link Phone} asks {@link #answer} about each start that no activity of the app takes.
 */
final class OtherApps {

    private static final String CROP = "com.android.camera.action.CROP";
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /** The size of the camera's bitmap when it is given nowhere to write its photo. */
    private static final int THUMBNAIL = 160;

    private OtherApps() {
    }

    /** What an app did: its result and whether it was only a dialog over the caller. */
    private static final class Result {
        final int code;
        final Intent data;
        final boolean dialog;

        Result(int code, Intent data, boolean dialog) {
            this.code = code;
            this.data = data;
            this.dialog = dialog;
        }
    }

    /**
     * Lets the app of the phone that takes this intent handle it, and hands its result to the caller (the top
     * activity, which started it). False when no app here takes it (or no activity started it).
     */
    static boolean answer(ActivityController<? extends Activity> caller, Intent intent) {
        if (caller == null || intent == null || intent.getAction() == null) {
            return false;
        }
        Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        Activity a = caller.get();
        Result r;
        switch (asked.getAction()) {
            case REQUEST_PERMISSIONS:
                r = permissionDialog(asked);
                break;
            case MediaStore.ACTION_IMAGE_CAPTURE:
                r = camera(asked);
                break;
            case Intent.ACTION_PICK:
            case Intent.ACTION_GET_CONTENT:
                if (!isImages(asked)) {
                    return false;
                }
                r = gallery();
                break;
            case CROP:
                r = crop(asked);
                break;
            default:
                return false;
        }
        if (a.isFinishing() || a.isDestroyed()) {
            return true; // the caller went meanwhile: no one gets the result
        }
        // the other app covers the caller (a dialog only pauses it) until it hands its result back
        if (a.isResumed()) {
            caller.pause();
        }
        if (!r.dialog) {
            caller.stop();
            caller.restart();
        }
        shadowOf(a).receiveResult(intent, r.code, r.data);
        caller.resume();
        if (!r.dialog) {
            caller.visible();
        }
        return true;
    }

    // ---- the permission dialog ----

    private static Result permissionDialog(Intent intent) {
        String[] names = intent.getStringArrayExtra(PERMISSION_NAMES);
        if (names == null) {
            names = new String[0];
        }
        android.app.Application app = RuntimeEnvironment.getApplication();
        List<String> declared = new ArrayList<>();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // an app the phone does not know asks for nothing
        }
        int[] results = new int[names.length];
        List<String> allowed = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            boolean ok = declared.contains(names[i]);
            results[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (ok) {
                allowed.add(names[i]);
            }
        }
        shadowOf(app).grantPermissions(allowed.toArray(new String[0]));
        System.out.println("(the permission dialog: allowed " + (allowed.isEmpty() ? "nothing" : String.join(", ", allowed))
                + (allowed.size() < names.length ? "; the manifest does not ask for the rest" : "") + ")");
        Intent data = new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results);
        return new Result(Activity.RESULT_OK, data, true);
    }

    // ---- the camera ----

    private static Result camera(Intent intent) {
        File seen = StillCamera.picture();
        BufferedImage photo = seen == null ? null : read(seen);
        if (photo == null) {
            System.out.println("(the camera app: nothing in front of the camera, the user backs out)");
            return new Result(Activity.RESULT_CANCELED, null, false);
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            if (output != null) {
                write(photo, "jpg", output);
                System.out.println("(the camera app: a photo of " + seen.getName() + " into " + output + ")");
                return new Result(Activity.RESULT_OK, new Intent().setData(output), false);
            }
            Bitmap small = bitmap(scaled(photo, THUMBNAIL, THUMBNAIL * photo.getHeight() / Math.max(1, photo.getWidth())));
            System.out.println("(the camera app: a photo of " + seen.getName() + ", handed back as a bitmap)");
            return new Result(Activity.RESULT_OK, new Intent().putExtra("data", small), false);
        } catch (IOException e) {
            System.out.println("(the camera app: the photo could not be saved to " + output + ": " + e.getMessage() + ")");
            return new Result(Activity.RESULT_CANCELED, null, false);
        }
    }

    // ---- the gallery ----

    private static boolean isImages(Intent intent) {
        String type = intent.getType() != null ? intent.getType()
                : intent.getData() != null ? RuntimeEnvironment.getApplication().getContentResolver().getType(intent.getData()) : null;
        Uri data = intent.getData();
        return type != null && (type.startsWith("image/") || type.equals("*/*") || type.endsWith("/image"))
                || data != null && MediaProvider.AUTHORITY.equals(data.getAuthority()) && data.getPath() != null
                && data.getPath().contains("/images/");
    }

    private static Result gallery() {
        File newest = StillCamera.picture();
        MediaProvider store = MediaProvider.get();
        if (newest == null || !newest.isFile() || store == null) {
            System.out.println("(the gallery: no pictures, the user backs out)");
            return new Result(Activity.RESULT_CANCELED, null, false);
        }
        Uri item = store.add(newest);
        System.out.println("(the gallery: picked " + newest.getName() + ", " + item + ")");
        return new Result(Activity.RESULT_OK, new Intent().setData(item).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), false);
    }

    // ---- the crop screen ----

    private static Result crop(Intent intent) {
        Uri source = intent.getData();
        BufferedImage image = null;
        if (source != null) {
            try (InputStream in = open(source)) {
                image = in == null ? null : ImageIO.read(in);
            } catch (IOException | RuntimeException e) {
                image = null;
            }
        }
        if (image == null) {
            System.out.println("(the crop screen: no picture at " + source + ", the user backs out)");
            return new Result(Activity.RESULT_CANCELED, null, false);
        }
        int ax = intent.getIntExtra("aspectX", 0);
        int ay = intent.getIntExtra("aspectY", 0);
        int w = image.getWidth();
        int h = image.getHeight();
        if (ax > 0 && ay > 0) { // the largest frame of that aspect, around the centre
            if ((long) w * ay > (long) h * ax) {
                w = (int) ((long) h * ax / ay);
            } else {
                h = (int) ((long) w * ay / ax);
            }
        }
        BufferedImage cropped = image.getSubimage((image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
        int ox = intent.getIntExtra("outputX", 0);
        int oy = intent.getIntExtra("outputY", 0);
        BufferedImage out = scaled(cropped, ox > 0 ? ox : w, oy > 0 ? oy : h);
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String format = "PNG".equalsIgnoreCase(intent.getStringExtra("outputFormat")) ? "png" : "jpg";
        Intent data = new Intent();
        try {
            if (output != null) {
                write(out, format, output);
                data.setData(output);
            }
            if (output == null || intent.getBooleanExtra("return-data", false)) {
                data.putExtra("data", bitmap(out));
            }
        } catch (IOException e) {
            System.out.println("(the crop screen: could not save to " + output + ": " + e.getMessage() + ")");
            return new Result(Activity.RESULT_CANCELED, null, false);
        }
        System.out.println("(the crop screen: " + out.getWidth() + "x" + out.getHeight() + " " + format.toUpperCase()
                + (output != null ? " into " + output : "") + ")");
        return new Result(Activity.RESULT_OK, data, false);
    }

    // ---- pictures ----

    /** A picture file as an opaque image (transparent parts on white), or null if it is no picture. */
    private static BufferedImage read(File f) {
        try {
            BufferedImage image = ImageIO.read(f);
            return image == null ? null : scaled(image, image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return null;
        }
    }

    /** The image drawn at w x h on white, without alpha (as JPEG wants it). */
    private static BufferedImage scaled(BufferedImage image, int w, int h) {
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /** Writes the image in format ("jpg" or "png") to a file:// or content:// address, as an app writes a Uri (a file:// one directly, see open). */
    private static void write(BufferedImage image, String format, Uri to) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, bytes)) {
            throw new IOException("no " + format + " writer");
        }
        try (OutputStream out = ContentResolver.SCHEME_FILE.equals(to.getScheme()) ? new FileOutputStream(to.getPath())
                : RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(to, "wt")) {
            if (out == null) {
                throw new IOException("cannot open " + to);
            }
            out.write(bytes.toByteArray());
        }
    }

    /**
     * Reads a file:// or content:// address as an app reads a Uri (a file:// one directly: Robolectric's
     * ParcelFileDescriptor, which the resolver would open it with, cannot open files on this JVM).
     */
    private static InputStream open(Uri from) throws IOException {
        return ContentResolver.SCHEME_FILE.equals(from.getScheme()) ? new FileInputStream(from.getPath())
                : RuntimeEnvironment.getApplication().getContentResolver().openInputStream(from);
    }

    private static Bitmap bitmap(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
    }
}
