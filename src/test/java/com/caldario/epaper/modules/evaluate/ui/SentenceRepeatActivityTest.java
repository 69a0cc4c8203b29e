package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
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
 * records the student and scores the recording with the oral-evaluation engine (the submission is
 * SentenceResultActivityTest's). One test a class: a chapter downloads once in an app process.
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

}
