package phone;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media player knows its files: Robolectric's MediaPlayer fails every data source it was told nothing
 * about, so the phone tells it how long each one plays. A local file plays for as long as its WAVE header says (any
 * other local file: 1 s); a file that does not exist fails as on a phone; a network URL plays 1 s; a file descriptor
 * (the app's raw resources: short prompt tones) plays 0.4 s. Playing then runs on the main looper's clock.
 */
final class Media {

    private Media() {
    }

    /** What the app gave its media players to play, oldest first (a raw resource shows as "java.io.FileDescriptor..."). */
    static final java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();

    static void install() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(Media::info);
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource ds) {
        String source = sourceOf(ds);
        played.add(String.valueOf(source));
        if (source == null || source.startsWith("fd:") || source.startsWith("fd ") || source.startsWith("java.io.FileDescriptor")) {
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        }
        File f = new File(source.startsWith("file://") ? source.substring(7) : source);
        if (!f.isFile()) {
            return null; // the player fails: no such file
        }
        int ms = wavMillis(f);
        return new ShadowMediaPlayer.MediaInfo(ms > 0 ? ms : 1000, 0);
    }

    private static String sourceOf(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The play time of a RIFF/WAVE file (data bytes / bytes per second), or -1. */
    private static int wavMillis(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                return -1;
            }
            long byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] chunk = new byte[8];
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = (chunk[4] & 0xff) | (chunk[5] & 0xff) << 8 | (chunk[6] & 0xff) << 16 | (long) (chunk[7] & 0xff) << 24;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = (fmt[8] & 0xff) | (fmt[9] & 0xff) << 8 | (fmt[10] & 0xff) << 16 | (long) (fmt[11] & 0xff) << 24;
                    in.seek(in.getFilePointer() + size - 16 + (size & 1));
                } else if (id.equals("data")) {
                    long bytes = Math.min(size, in.length() - in.getFilePointer());
                    return byteRate > 0 ? (int) (bytes * 1000 / byteRate) : -1;
                } else {
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
        } catch (Exception e) {
            // not a WAVE file
        }
        return -1;
    }
}
