package com.caldario.libs.audio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/**
 * The app's audio player over a real sound file (a package's 0.889 s WAVE file): the order of its callbacks, one
 * listener for every sound, and a failure reported once, as onError only.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private static final File HELLO = new File("stubs/server/data/packages/10001/100011/resource/media/hello.wav");

    private final List<String> events = new ArrayList<>();
    private final OnPlayListener listener = new OnPlayListener() {
        public void onPlayStart(Object tag) {
            events.add("start " + tag);
        }

        public void onReadPlayer(long duration, Object tag) {
            events.add("ready " + duration + " " + tag);
        }

        public void onPlaying(long duration, long current) {
            if (!events.get(events.size() - 1).startsWith("playing")) {
                events.add("playing " + duration);
            }
        }

        public void onBuffer(Object tag, long current, long total) {
        }

        public void stop(Object tag) {
            events.add("stop " + tag);
        }

        public void onError(int code, Object tag) {
            events.add("error " + tag);
        }
    };

    @Test
    public void aFileStartsIsReadyPlaysAndStopsThenAMissingOneFailsOnce() {
        Phone phone = new Phone(); // its media player knows how long a file plays
        AudioPlayer.getInstance().setOnPlayListener(listener).play("file://" + HELLO.getAbsolutePath(), true);
        phone.settle(2000);
        assertEquals("[start true, ready 889 true, playing 889, stop true]", events.toString());

        events.clear();
        AudioPlayer.getInstance().play(new File("no-such-file.wav").getAbsolutePath(), "mine"); // the same listener
        phone.settle(1000);
        assertEquals("[start mine, error mine]", events.toString());

        events.clear();
        AudioPlayer.getInstance().play("file://" + HELLO.getAbsolutePath(), "cut");
        phone.settle(300);
        AudioPlayer.getInstance().stop(); // no callback for a sound stopped on purpose
        phone.settle(1500);
        assertTrue(events.toString(), events.get(0).equals("start cut") && !events.contains("stop cut")
                && !events.contains("error cut"));
    }
}
