/*
 * Plays every sentence of a homework repeat-reading from its play-all screen and checks that the
 * three sentence recordings sound in order and nothing else does. Recording would show up either
 * as extra sounds, such as a record cue or score sound, or as new file uploads on the backend, so
 * both are counted before and after.
 */
package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Microphone;
import phone.Phone;

/** Playing all sentences of a repeat-reading (全文播放): they play one after another, in order, with nothing recorded. */
@RunWith(RobolectricTestRunner.class)
public class SentenceAllActivityTest {

    private Phone phone;

    @After
    public void quit() {
        // Null when opening the homework threw before the field was set.
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void playingAllSentencesPlaysThemInOrderWithoutRecording() {
        phone = Reading.openHomework("Unit 1 课文句子", SentenceRepeatActivity.class);
        phone.setPatience(1000);
        phone.tap("btn_i_know");
        phone.settle(3500); // the countdown
        // Upload count before playing; it must be unchanged at the end.
        int uploads = SentenceRepeatActivityTest.count(Backend.server().calls(), "PUT /v1/files/work/");
        int before = phone.played().size();
        phone.tap("paly_all");
        assertEquals(SentenceAllActivity.class, phone.top().getClass());
        // Waits up to 20 s for three new sounds, then a further 4 s so a late cue or score sound
        // would still be caught.
        Reading.waitFor(phone, 20, () -> phone.played().size() >= before + 3);
        phone.settle(4000);

        List<String> after = phone.played().subList(before, phone.played().size());
        assertEquals(after.toString(), Arrays.asList(SentenceRepeatActivityTest.AUDIO), SentenceRepeatActivityTest.sentenceAudio(after));
        // Exactly three new sounds, so nothing played besides the sentences.
        assertEquals(after.toString(), 3, after.size()); // no record cue, no score sound
        assertEquals(uploads, SentenceRepeatActivityTest.count(Backend.server().calls(), "PUT /v1/files/work/"));
    }
}
