package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Microphone;
import phone.Phone;

/** Pausing word reading (the play button of WordReadActivity) stops the chain of word, cue and recording until play. */
@RunWith(RobolectricTestRunner.class)
public class WordReadPauseTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void pausingStopsTheChainUntilPlayIsTappedAgain() {
        phone = Reading.openChapterWords();
        Microphone.hear(Reading.WORDS);
        phone.setPatience(1000);
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 10, () -> phone.played().size() > 0); // the countdown, then the first word
        phone.tap("iv_stopOrplay"); // pause
        int played = phone.played().size();
        int calls = Backend.server().calls().size();
        phone.settle(8000);
        assertEquals(phone.played().toString(), played, phone.played().size());
        assertEquals(calls, Backend.server().calls().size()); // nothing recorded and uploaded
        assertEquals("1", Reading.text(phone, "btn_repeat_read_no"));

        phone.tap("iv_stopOrplay"); // go on
        Reading.waitFor(phone, 20, () -> "2".equals(Reading.text(phone, "btn_repeat_read_no")));
        assertEquals("2", Reading.text(phone, "btn_repeat_read_no"));
        assertTrue(phone.played().size() > played);
    }
}
