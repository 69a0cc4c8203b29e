package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Microphone;
import phone.Phone;

/**
 * Sentence repeat-reading of a homework content ("Unit 1 课文句子", 3 sentences): the screen plays each sentence,
 * records the student and scores the recording with the oral-evaluation engine; playing all sentences; reading one
 * sentence again (the stress screen). The submission is SentenceResultActivityTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class SentenceRepeatActivityTest {

    static final String[] AUDIO = {"/media/hello.wav", "/media/friend.wav", "/media/meet.wav"};

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit(); // the screens of one test are not open in the next
        }
    }

    @Test
    public void eachSentenceIsPlayedRecordedAndScored() {
        phone = Reading.openHomework("Unit 1 课文句子", SentenceRepeatActivity.class);
        Microphone.hear(Reading.SENTENCES);
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 60, () -> Reading.shown(phone, "up_work_but"));

        List<Integer> scores = Reading.scores(phone, "tx_sentence_score");
        assertEquals(3, scores.size());
        for (int s : scores) {
            assertTrue("a clear reading scores well: " + scores, s >= 60 && s <= 100);
        }
        assertEquals(Arrays.asList(AUDIO), sentenceAudio(phone.played()));
        assertEquals(3, count(Backend.server().calls(), "PUT /v1/files/work/100001/")); // each recording uploaded
    }

    @Test
    public void playingAllSentencesPlaysThemInOrderWithoutRecording() {
        phone = Reading.openHomework("Unit 1 课文句子", SentenceRepeatActivity.class);
        phone.setPatience(1000);
        phone.tap("btn_i_know");
        phone.settle(3500); // the countdown
        int uploads = count(Backend.server().calls(), "PUT /v1/files/work/");
        int before = phone.played().size();
        phone.tap("paly_all");
        assertEquals(SentenceAllActivity.class, phone.top().getClass());
        Reading.waitFor(phone, 20, () -> phone.played().size() >= before + 3);
        phone.settle(4000);

        List<String> after = phone.played().subList(before, phone.played().size());
        assertEquals(after.toString(), Arrays.asList(AUDIO), sentenceAudio(after));
        assertEquals(after.toString(), 3, after.size()); // no record cue, no score sound
        assertEquals(uploads, count(Backend.server().calls(), "PUT /v1/files/work/"));
    }

    @Test
    public void aSentenceIsReadAgainFromItsScore() throws IOException {
        phone = Reading.openHomework("Unit 1 课文句子", SentenceRepeatActivity.class);
        File quiet = silence();
        Microphone.hear(quiet, quiet, quiet, Reading.SENTENCES[0]); // says nothing the first time
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 60, () -> Reading.shown(phone, "up_work_but"));
        assertEquals(Arrays.asList(0, 0, 0), Reading.scores(phone, "tx_sentence_score"));

        phone.tap("tx_sentence_score"); // the first sentence's score
        Reading.waitFor(phone, 30, () -> phone.top() instanceof SentenceRepeatActivity
                && Reading.scores(phone, "tx_sentence_score").get(0) > 0);
        List<Integer> scores = Reading.scores(phone, "tx_sentence_score");
        assertTrue(scores.toString(), scores.get(0) >= 60);
        assertEquals(Collections.nCopies(2, 0), scores.subList(1, 3));
    }

    /** The sentence sounds (not the record cue or score sounds) in the order played, as .../media/NAME. */
    static List<String> sentenceAudio(List<String> played) {
        List<String> out = new ArrayList<>();
        for (String p : played) {
            if (p.contains("/10001/100011/resource/media/")) {
                out.add(p.substring(p.lastIndexOf("/media/")));
            }
        }
        return out;
    }

    static int count(List<String> calls, String prefix) {
        int n = 0;
        for (String c : calls) {
            n += c.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** Half a second of silence (16-bit mono WAVE). */
    private static File silence() throws IOException {
        File f = File.createTempFile("silence", ".wav");
        int bytes = 8000;
        byte[] wav = new byte[44 + bytes];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(bytes);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(wav);
        }
        f.deleteOnExit();
        return f;
    }
}
