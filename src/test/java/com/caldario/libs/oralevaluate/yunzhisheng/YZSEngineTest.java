/*
 * Runs YZSEngine over a prepared voice file, over silence and over a failing microphone. Each
 * listener callback is recorded as a short event string, and each reported result is kept. The
 * first test checks a sentence's per-word scores and then scores silence. The second cancels a
 * recording and then breaks the microphone. The engine helper gives each engine its text and a
 * fresh temporary record path.
 */
package com.caldario.libs.oralevaluate.yunzhisheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldario.libs.oralevaluate.OnEvaluateListener;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.Word;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import phone.Microphone;
import phone.Phone;

/**
 * The oral-evaluation engine: it records the microphone until stop() and reports one result with the words of the
 * text scored from the recording; cancel() reports nothing; a microphone that fails is error 7.
 */
@RunWith(RobolectricTestRunner.class)
public class YZSEngineTest {

    private final List<String> events = new ArrayList<>();
    private final List<EvaluateResult> results = new ArrayList<>();
    private final OnEvaluateListener listener = new OnEvaluateListener() {
        public void onInit(int status) {
        }

        public void onStart() {
            events.add("start");
        }

        public void onStartOralEval() {
            events.add("recording");
        }

        // Only the first volume report is kept, because how many arrive depends on timing; this
        // keeps the expected event lists fixed.
        public void onVolume(int volume) {
            if (!events.contains("volume")) {
                events.add("volume");
            }
        }

        public void onStop(int code, EvaluateResult result) {
            events.add("stop " + code);
            results.add(result);
        }

        public void onError(int code) {
            events.add("error " + code);
        }

        public void onError(IOralEvalSDK sdk, SDKError error, IOralEvalSDK.OfflineSDKError offline) {
            events.add("sdk error");
        }
    };

    private YZSEngine engine(Phone phone, String text) throws Exception {
        YZSEngine engine = new YZSEngine(RuntimeEnvironment.getApplication());
        engine.setEvaluateListener(listener);
        engine.setText(text);
        engine.setRecordPath(File.createTempFile("reading", ".mp3").getAbsolutePath());
        return engine;
    }

    @Test
    public void aReadingIsScoredWordByWordOnceItStops() throws Exception {
        Phone phone = new Phone();
        Microphone.hear(new File("stubs/device/voice/hello_im_tom.wav"));
        YZSEngine engine = engine(phone, "Hello I'm Tom");
        engine.start();
        phone.settle(2500);
        engine.stop();
        // A stop right after the first must not call onStop again; the list below expects a single
        // "stop 0".
        engine.stop(); // a second stop makes no second result
        phone.settle(1500);
        assertEquals("[start, recording, volume, stop 0]", events.toString());
        EvaluateResult read = results.get(0);
        List<String> words = new ArrayList<>();
        for (Word w : read.getWords()) {
            words.add(w.getText());
            // Each word must score above 6 and at most 10; for example, 8 passes and 6 fails.
            assertTrue(w.getText() + " " + w.getScore(), w.getScore() > 6 && w.getScore() <= 10);
        }
        assertEquals("[Hello, I'm, Tom]", words.toString());
        assertTrue("score " + read.getScore(), read.getScore() >= 60);

        // the same text said with nothing: 0
        events.clear();
        results.clear();
        // hear() with no file leaves the microphone silent, so the same text is scored from
        // nothing.
        Microphone.hear();
        engine.start();
        phone.settle(2000);
        engine.stop();
        phone.settle(1500);
        // The delta of 0 makes the score comparison exact, so anything but 0 fails.
        assertEquals(0, results.get(0).getScore(), 0);
    }

    @Test
    public void cancelReportsNothingAndABrokenMicrophoneIsError7() throws Exception {
        Phone phone = new Phone();
        YZSEngine engine = engine(phone, "cat");
        engine.start();
        phone.settle(1000);
        engine.cancel();
        phone.settle(1500);
        // Removing ", volume" lets this hold whether or not a volume report came before the
        // cancel; nothing may follow "recording".
        assertEquals("[start, recording]", events.toString().replace(", volume", ""));

        events.clear();
        // AudioRecord instances made after this read from a source whose every read fails.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return -3; // AudioRecord.ERROR_INVALID_OPERATION
            }
        });
        engine.start();
        phone.settle(1500);
        engine.stop();
        phone.settle(1000);
        // The failed reads are reported as onError(7), and no stop event follows, even though
        // stop() was called.
        assertEquals("[start, recording, error 7]", events.toString());
    }
}
