/*
 * Reads the three sentences in silence so every score is 0, then taps the first score to read that
 * sentence again. The Microphone queue gives one file per recording in order: three silent WAVE
 * files for the first pass, then the first sentence's reading for the re-read. The test waits for
 * the repeat screen to be on top with a positive first score, then checks that only that score
 * changed.
 */
package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Microphone;
import phone.Phone;

/** Reading one sentence again from its score (StressActivity): the new reading replaces that sentence's score only. */
@RunWith(RobolectricTestRunner.class)
public class StressActivityTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void aSentenceIsReadAgainFromItsScore() throws IOException {
        phone = Reading.openHomework("Unit 1 课文句子", SentenceRepeatActivity.class);
        File quiet = silence();
        // Queue order matters: the fourth file is only heard by the re-read.
        Microphone.hear(quiet, quiet, quiet, Reading.SENTENCES[0]); // says nothing the first time
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 60, () -> Reading.shown(phone, "up_work_but"));
        assertEquals(Arrays.asList(0, 0, 0), Reading.scores(phone, "tx_sentence_score"));

        phone.tap("tx_sentence_score"); // the first sentence's score
        Reading.waitFor(phone, 30, () -> phone.top() instanceof SentenceRepeatActivity
                && Reading.scores(phone, "tx_sentence_score").get(0) > 0);
        List<Integer> scores = Reading.scores(phone, "tx_sentence_score");
        assertTrue(scores.toString(), scores.get(0) >= 60);
        // The second and third scores must stay at the 0 of the silent pass.
        assertEquals(Collections.nCopies(2, 0), scores.subList(1, 3));
    }

    /** Half a second of silence (16-bit mono WAVE). */
    private static File silence() throws IOException {
        File f = File.createTempFile("silence", ".wav");
        // 8000 bytes of 16-bit mono samples at 8000 Hz (16000 bytes a second, 2 bytes a frame)
        // last half a second; all-zero samples are silence.
        int bytes = 8000;
        byte[] wav = new byte[44 + bytes];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte RIFF/WAVE header: the RIFF size, 36 + data bytes, counts everything
        // after its own 8 bytes; then comes a 16-byte PCM fmt chunk (format 1, one channel) and
        // the data chunk's length.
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
