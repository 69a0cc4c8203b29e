package phone;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media player knows its files: Robolectric's MediaPlayer fails every data source it was told nothing
 * about, so the phone tells it how long each one plays. A local file plays for as long as its WAVE header (or an MP4's
 * movie header) says (any other local file: 1 s); a file that does not exist fails as on a phone; a file descriptor
 * (the app's raw resources: short prompt tones) plays 0.4 s. A network address (http, https) is fetched as a phone's
 * player streams it: what the server sends plays for as long as its header says (1 s if it names no length); when it
 * cannot be had (HTTP error, no connection) the player reports it as a phone's does, onError(MEDIA_ERROR_UNKNOWN,
 * MEDIA_ERROR_IO) after prepareAsync(), an IOException from prepare(). Playing then runs on the main looper's clock.
 * <p>
 * This class is also the shadow of MediaPlayer (registered in robolectric.properties): Robolectric's, which fails
 * the sources found unplayable when they are prepared. {@link #install()} also gives the phone its media store
 * ({@link MediaProvider}).
 */
@Implements(MediaPlayer.class)
public class Media extends ShadowMediaPlayer {

    /** How much of a stream the player takes at most (the rest is not fetched). */
    private static final long MAX_STREAM = 64L << 20;

    /** What a source that cannot be played reports: MediaPlayer's onError(what, extra). */
    static final class Unplayable extends ShadowMediaPlayer.MediaInfo {
        final int what;
        final int extra;
        final String why;

        Unplayable(int what, int extra, String why) {
            super(0, -1); // never prepared by Robolectric itself
            this.what = what;
            this.extra = extra;
            this.why = why;
        }
    }

    /** What the app gave its media players to play, oldest first (a raw resource shows as "java.io.FileDescriptor..."). */
    static final java.util.List<String> played = new java.util.concurrent.CopyOnWriteArrayList<>();

    static void install() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(Media::info);
        MediaProvider.install(); // and the phone's media store, which the camera and the gallery write to
    }

    // ---- the player: a source found unplayable fails when it is prepared ----

    @Implementation
    @Override
    protected void prepareAsync() {
        super.prepareAsync();
        MediaInfo info = getMediaInfo();
        if (info instanceof Unplayable) {
            Unplayable u = (Unplayable) info;
            postEvent((mp, smp) -> {
                if (smp.getState() == State.PREPARING) { // not reset or released meanwhile
                    smp.invokeErrorListener(u.what, u.extra);
                }
            });
        }
    }

    @Implementation
    @Override
    protected void prepare() {
        MediaInfo info = getMediaInfo();
        if (info instanceof Unplayable) {
            setState(State.ERROR);
            Media.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1 (" + ((Unplayable) info).why + ")"));
        }
        super.prepare();
    }

    /** Throws a checked exception where the shadowed method (MediaPlayer.prepare) declares it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource ds) {
        String source = sourceOf(ds);
        played.add(String.valueOf(source));
        if (source == null || source.startsWith("fd:") || source.startsWith("fd ") || source.startsWith("java.io.FileDescriptor")) {
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        }
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return stream(source);
        }
        File f = new File(source.startsWith("file://") ? source.substring(7) : source);
        if (!f.isFile()) {
            return null; // the player fails: no such file
        }
        int ms = playMillis(f);
        return new ShadowMediaPlayer.MediaInfo(ms > 0 ? ms : 1000, 0);
    }

    /** Fetches a network source into the player's buffer (a temporary file) and reads its length from it. */
    private static ShadowMediaPlayer.MediaInfo stream(String url) {
        File buffer = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            int status = c.getResponseCode();
            if (status >= 400) {
                c.disconnect();
                System.out.println("(the media player: " + url + " answers HTTP " + status + ")");
                return new Unplayable(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, "HTTP " + status);
            }
            buffer = File.createTempFile("stream", ".media");
            long got = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(buffer)) {
                byte[] b = new byte[16384];
                int n;
                while (got < MAX_STREAM && (n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    got += n;
                }
            } finally {
                c.disconnect();
            }
            if (got == 0) {
                return new Unplayable(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, "empty stream");
            }
            int ms = playMillis(buffer);
            return new ShadowMediaPlayer.MediaInfo(ms > 0 ? ms : 1000, 0);
        } catch (IOException | RuntimeException e) {
            System.out.println("(the media player: " + url + " cannot be had: " + e + ")");
            return new Unplayable(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, String.valueOf(e));
        } finally {
            if (buffer != null) {
                buffer.delete();
            }
        }
    }

    /** How long a media file plays by its header (WAVE or MP4), or -1. */
    private static int playMillis(File f) {
        int ms = wavMillis(f);
        return ms > 0 ? ms : mp4Millis(f);
    }

    /** The play time of an MP4 (ISO base media) file: the duration / time scale of its movie header, or -1. */
    private static int mp4Millis(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long end = in.length();
            long at = 0;
            while (at + 8 <= end) {
                in.seek(at);
                long size = in.readInt() & 0xffffffffL;
                String type = type(in);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - at;
                }
                if (size < header) {
                    return -1;
                }
                if (type.equals("moov")) {
                    at += header; // into the movie box: its movie header is one of its boxes
                    end = Math.min(end, at - header + size);
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8)); // flags, creation and modification times
                    long scale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return scale > 0 ? (int) (duration * 1000 / scale) : -1;
                }
                at += size;
            }
        } catch (IOException e) {
            // not an MP4 file
        }
        return -1;
    }

    private static String type(RandomAccessFile in) throws IOException {
        byte[] t = new byte[4];
        in.readFully(t);
        return new String(t, "ISO-8859-1");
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
