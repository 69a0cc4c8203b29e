/*
 * Pins the scoring rules through the app's own classes: the colour a word piece or a read sentence
 * takes from its score, the score sound each of three evaluators plays, and what the word
 * evaluator and the sentence controller report on engine errors. The sound test hooks
 * Robolectric's media player so each prepared source is logged under a name built from its raw
 * resource offset, then maps those names back to resource names. Three subclasses at the end open
 * protected members to the tests and record callbacks, built on a plain activity.
 */
package com.caldario.epaper.modules.evaluate.repeatread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.evaluate.bean.Sentence;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.ui.SpeechPlayController;
import com.caldario.epaper.modules.wordlist.WordEvaluator;
import com.caldario.epaper.widget.evaluate.SpeechTextView;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.SubWord;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules oral scoring rests on: the colour bands of scores, the score sound of each band (the same in the three
 * evaluators: sentences, words, word book), and what an engine error leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class EvaluateRulesTest {

    @Test
    public void thePiecesOfAWordAreColouredByTheirScore() {
        // 0-10 a piece: up to 6 red, up to 8 orange, above green
        assertEquals(0xFFE5220E, EvaluateTextUtils.getScoreColorSpan(new SubWord("ap", 6f)).getForegroundColor());
        // Just above 6 is already orange, so the red band includes 6 itself; likewise 8 is still
        // orange and 8.1 green.
        assertEquals(0xFFFFA800, EvaluateTextUtils.getScoreColorSpan(new SubWord("ap", 6.1f)).getForegroundColor());
        assertEquals(0xFFFFA800, EvaluateTextUtils.getScoreColorSpan(new SubWord("ap", 8f)).getForegroundColor());
        assertEquals(0xFF1BC423, EvaluateTextUtils.getScoreColorSpan(new SubWord("ap", 8.1f)).getForegroundColor());
    }

    @Test
    public void aReadSentenceIsColouredByItsScore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SpeechTextView view = new SpeechTextView(activity);
        // Each pair is a sentence score and the colour resource expected for it, placed on both
        // sides of the 60 and 80 boundaries, which belong to the lower band.
        int[][] bands = {{60, R.color.score_red}, {61, R.color.score_yellow}, {80, R.color.score_yellow},
                {81, R.color.score_green_word}};
        for (int[] band : bands) {
            Sentence sentence = new Sentence();
            sentence.setText("Nice to meet you.");
            List<WordDetail> words = new ArrayList<>();
            for (String w : new String[] {"Nice", "to", "meet", "you"}) {
                WordDetail d = new WordDetail();
                d.setText(w);
                // Every word starts black, so the colour found at the end can only come from the
                // sentence's score.
                d.setColor(0xFF000000);
                words.add(d);
            }
            sentence.setWordDetails(words);
            sentence.setHasGrade(true);
            sentence.setScore(band[0]);
            view.setSentence(sentence);
            Spanned text = (Spanned) view.getText();
            // Only spans over the last character are read, and the last of them is the one
            // compared with the band's colour.
            ForegroundColorSpan[] spans = text.getSpans(text.length() - 1, text.length(), ForegroundColorSpan.class);
            assertEquals("score " + band[0], activity.getResources().getColor(band[1]),
                    spans[spans.length - 1].getForegroundColor());
        }
    }

    @Test
    public void theThreeEvaluatorsPlayTheScoreSoundOfTheSameBand() {
        Context context = Robolectric.setupActivity(Activity.class);
        // raw resources are played from the app's package at their own offsets: name them by offset
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        List<String> played = new ArrayList<>();
        // Called for each source the player is given; it logs the source and reports a 100 ms clip
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(source(ds));
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        Map<String, String> names = new HashMap<>();
        for (String level : new String[] {"b", "c", "d", "e"}) {
            for (int i = 1; i <= 5; i++) {
                // Builds offset-name to resource-name entries for levels b to e, sounds 1 to 5.
                int id = context.getResources().getIdentifier(level + "_level" + i, "raw", context.getPackageName());
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(id);
                names.put("raw@" + afd.getStartOffset(), level + "_level" + i);
            }
        }
        // Twenty entries prove no two of the twenty sounds share an offset, so each logged name
        // maps back to exactly one resource.
        assertEquals(20, names.size());

        Sentences sentences = new Sentences(context);
        Words words = new Words(context);
        Book book = new Book(context);
        // below 20: b_level3; 20-59: b; 60-69: c; 70-79: d; 80 and more: e
        Object[][] bands = {{10f, "b_level3"}, {19.9f, "b_level3"}, {20f, "b_"}, {59.9f, "b_"}, {60f, "c_"},
                {69f, "c_"}, {70f, "d_"}, {79.5f, "d_"}, {80f, "e_"}, {100f, "e_"}};
        // Each score is played by all three evaluators and must land in the same band; below 20
        // only b_level3 is accepted, elsewhere any sound of the band's letter.
        for (Object[] band : bands) {
            float score = (Float) band[0];
            for (Runnable play : new Runnable[] {() -> sentences.sound(score), () -> words.sound(score), () -> book.sound(score)}) {
                played.clear();
                play.run();
                // Playback may be posted to the main looper, so it is drained before the log is
                // read.
                shadowOf(Looper.getMainLooper()).idle();
                // Exactly one sound per call: a second source would mean two sounds played.
                assertEquals(1, played.size());
                String name = names.get(played.get(0));
                assertTrue("score " + score + " played " + name, name != null && name.startsWith((String) band[1]));
            }
        }
    }

    @Test
    public void anEngineErrorGivesAFallbackScoreButAMissingMicrophoneStops() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Words words = new Words(activity);
        for (int code : new int[] {1, 3, 6, -1, -100}) {
            // Only stops is cleared; codes keeps growing, so the newest entry is read from its
            // end.
            words.stops.clear();
            words.onError(code);
            assertEquals(1, words.stops.size());
            // Codes 1, 3, 6, -1 and -100 all end in one stop with code -2 and a fallback result of
            // 50 to under 80 with no words.
            assertEquals(-2, words.codes.get(words.codes.size() - 1).intValue());
            EvaluateResult r = words.stops.get(0);
            assertTrue("fallback score " + r.getScore(), r.getScore() >= 50 && r.getScore() < 80);
            assertTrue(r.getWords().isEmpty());
        }
        words.stops.clear();
        words.onError(7); // the microphone could not be opened
        // Lets the permission dialog, if posted, be shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-3, words.codes.get(words.codes.size() - 1).intValue());
        // stops was cleared at 306, so index 0 is the result of code 7, which is null.
        assertNull(words.stops.get(0));
        assertNotNull(ShadowDialog.getLatestDialog()); // asks for the recording permission
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the sentence flow reports a result that never came
        List<Integer> errors = new ArrayList<>();
        SpeechPlayController sentences = new SpeechPlayController();
        sentences.setCallback(new SpeechPlayController.SpeechPlayListener() {
            public void onScore(int score) {
            }

            public void onProgress(int left, int total) {
            }

            public void onAnswerRecorded(com.caldario.epaper.modules.evaluate.bean.SentenceAnswerBean a, int i) {
            }

            public void onErrorCode(int code) {
                errors.add(code);
            }

            public void onSentenceIndexChanged(int id, int count) {
            }

            public void onRecordStart() {
            }

            public void onRecordStop() {
            }
        });
        // A stop with no result followed by an unreadable-audio error must report exactly -100
        // then 0, in that order, and store no answer.
        sentences.onStop(0, null);
        sentences.onError(null, new SDKError(SDKError.AUDIO_UNREADABLE, "x"), IOralEvalSDK.OfflineSDKError.NOERROR);
        assertEquals("[-100, 0]", errors.toString());
        assertTrue(sentences.getAnswers().isEmpty());
    }

    /**
     * Reads the private string the transform at 258 gave the source; reflection failures are
     * rethrown unchecked so the provider lambda can call this.
     */
    private static String source(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sentence flow's evaluator. */
    static class Sentences extends SpeechPlayController {
        /**
         * Assigns the inherited context field directly, as the controller is built without one.
         */
        Sentences(Context context) {
            this.context = context;
        }

        /**
         * Gives the protected score-sound method the same name in all three subclasses so one loop
         * can call them alike.
         */
        void sound(float score) {
            playScoreFeedback(score);
        }
    }

    /** The word flow's evaluator (EvaluateController's base), its stops recorded. */
    static class Words extends AbstractOralEvaluator {
        /**
         * Filled by onStop in step, so an index in one list matches the same call in the other.
         */
        final List<EvaluateResult> stops = new ArrayList<>();
        final List<Integer> codes = new ArrayList<>();

        Words(Context context) {
            super(context);
        }

        void sound(float score) {
            playScoreSound(score);
        }

        public void onStart() {
        }

        public void onStartOralEval() {
        }

        public void onVolume(int volume) {
        }

        public void onStop(int code, EvaluateResult result) {
            codes.add(code);
            stops.add(result);
        }

        /**
         * The SDK-error overload is empty; the test drives onError with a bare code instead.
         */
        public void onError(IOralEvalSDK sdk, SDKError error, IOralEvalSDK.OfflineSDKError offline) {
        }
    }

    /** The word book's evaluator (WordSpeechController's base). */
    static class Book extends WordEvaluator {
        Book(Context context) {
            super(context);
        }

        /**
         * Exposes the word book's score-sound method as sound, like the two classes above.
         */
        void sound(float score) {
            playScoreAudio(score);
        }

        public void onStart() {
        }

        public void onStartOralEval() {
        }

        public void onVolume(int volume) {
        }

        public void onStop(int code, EvaluateResult result) {
        }

        public void onError(IOralEvalSDK sdk, SDKError error, IOralEvalSDK.OfflineSDKError offline) {
        }
    }
}
