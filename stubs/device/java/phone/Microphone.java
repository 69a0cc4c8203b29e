package phone;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Part of the phone stand-in: the phone's microphone (android.media.AudioRecord), which can't be had here. It hears
 * what the user says: sound files given to {@link #hear(File...)} (the device console's {@code mic FILE...}), RIFF/WAVE
 * files of 16-bit PCM, mono or stereo, any sample rate. Each recording the app starts (each new AudioRecord) hears
 * the next file once from its beginning, at the recording's sample rate, and silence after it, as a user who speaks
 * once each time the app listens; after the last file it hears the last one again. With no file the microphone
 * hears silence (Robolectric's default).
 */
public final class Microphone {

    private static final List<short[]> voices = new ArrayList<>();
    private static final List<Integer> rates = new ArrayList<>();
    private static int next;
    private static final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new WeakHashMap<>();

    private Microphone() {
    }

    /** What the user says from now on, one WAVE file a recording (the last one again after the last); none: silence. */
    public static synchronized void hear(File... wavs) {
        voices.clear();
        rates.clear();
        sources.clear();
        next = 0;
        if (wavs == null || wavs.length == 0) {
            ShadowAudioRecord.clearSource();
            return;
        }
        for (File wav : wavs) {
            try {
                read(wav);
            } catch (IOException e) {
                throw new IllegalArgumentException("not a 16-bit PCM WAVE file: " + wav, e);
            }
        }
        ShadowAudioRecord.setSourceProvider(Microphone::source);
    }

    /** Robolectric asks at every read: each AudioRecord keeps the source it got at its first read. */
    private static synchronized ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        ShadowAudioRecord.AudioRecordSource s = sources.get(record);
        if (s == null) {
            s = newSource(record);
            sources.put(record, s);
        }
        return s;
    }

    private static ShadowAudioRecord.AudioRecordSource newSource(AudioRecord record) {
        int i = Math.min(next++, voices.size() - 1);
        final short[] said = i < 0 ? null : voices.get(i);
        final double step = said == null ? 0 : rates.get(i) / (double) Math.max(1, record.getSampleRate());
        return new ShadowAudioRecord.AudioRecordSource() {
            private long at;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, at++) {
                    int from = (int) (at * step);
                    audioData[offsetInShorts + i] = said != null && from < said.length ? said[from] : 0;
                }
                return sizeInShorts;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                short[] s = new short[sizeInBytes / 2];
                int n = readInShortArray(s, 0, s.length, isBlocking);
                for (int i = 0; i < n; i++) {
                    audioData[offsetInBytes + 2 * i] = (byte) s[i];
                    audioData[offsetInBytes + 2 * i + 1] = (byte) (s[i] >> 8);
                }
                return n * 2;
            }
        };
    }

    /** Adds the samples of a WAVE file (channels mixed) and its rate. */
    private static void read(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("no RIFF/WAVE header");
            }
            int channels = 1;
            int rate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] chunk = new byte[8];
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = (chunk[4] & 0xff) | (chunk[5] & 0xff) << 8 | (chunk[6] & 0xff) << 16 | (long) (chunk[7] & 0xff) << 24;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    channels = Math.max(1, (fmt[2] & 0xff) | (fmt[3] & 0xff) << 8);
                    rate = (fmt[4] & 0xff) | (fmt[5] & 0xff) << 8 | (fmt[6] & 0xff) << 16 | (fmt[7] & 0xff) << 24;
                    if (((fmt[14] & 0xff) | (fmt[15] & 0xff) << 8) != 16) {
                        throw new IOException("not 16-bit");
                    }
                    in.seek(in.getFilePointer() + size - 16 + (size & 1));
                } else if (id.equals("data")) {
                    byte[] data = new byte[(int) Math.min(size, in.length() - in.getFilePointer())];
                    in.readFully(data);
                    short[] s = new short[data.length / (2 * channels)];
                    for (int i = 0; i < s.length; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            int off = (i * channels + c) * 2;
                            sum += (short) ((data[off] & 0xff) | data[off + 1] << 8);
                        }
                        s[i] = (short) (sum / channels);
                    }
                    if (rate <= 0) {
                        throw new IOException("no fmt chunk before the data");
                    }
                    voices.add(s);
                    rates.add(rate);
                    return;
                } else {
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
            throw new IOException("no data chunk");
        }
    }
}
