package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/**
 * Hearing practice (module 5, "暑假听力 第一课" of the chapter "Lesson 1 Hello"): the chapter's listening items play in
 * turn, with their number shown; previous and next move between them; when the last one is over the screen says so
 * and lets the user go without asking.
 */
@RunWith(RobolectricTestRunner.class)
public class TheHearingActivityTest {

    @Test
    public void theItemsPlayInTurnAndTheEndIsTold() {
        Phone phone = Books.login();
        Books.openFromDesk(phone, 0);
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Hello"));
        phone.tap("Lesson 1 Hello");
        Exams.run(phone, () -> phone.top() instanceof NewContentActivity, 20000);
        phone.item("list_view", 8);
        Books.waitFor(phone, () -> phone.top() instanceof TheHearingActivity);
        assertEquals("暑假听力 第一课", Exams.text(phone, "the_hearing_title_center"));
        assertEquals("1 of 2", Exams.text(phone, "activity_hearing_which_tx"));

        phone.setPatience(600); // a look at the screen each 0.6 s: the items go on by themselves
        phone.tap("activity_hearing_media_play"); // the user starts the list
        phone.tap("activity_hearing_next_iv"); // plays the second
        assertEquals("2 of 2", Exams.text(phone, "activity_hearing_which_tx"));
        phone.tap("activity_hearing_pre_iv"); // plays the first
        assertEquals("1 of 2", Exams.text(phone, "activity_hearing_which_tx"));
        phone.tap("activity_hearing_pre_iv");
        assertEquals("已经是第一个了", phone.toast());

        // the first plays to its end, the second follows after a pause
        Exams.run(phone, () -> "2 of 2".equals(Exams.text(phone, "activity_hearing_which_tx")), 8000);
        assertEquals("2 of 2", Exams.text(phone, "activity_hearing_which_tx"));
        String[] told = {null};
        Exams.run(phone, () -> "音频播放完毕".equals(told[0] = phone.toast()), 8000);
        assertEquals("音频播放完毕", told[0]);
        int heard = phone.played().size();
        phone.tap("activity_hearing_media_play"); // all heard: play starts it again
        assertEquals(heard + 1, phone.played().size());

        phone.tap("the_hearing_go_back_img"); // all heard: no "leave?" question
        assertNull(phone.openDialog());
        assertTrue(phone.top() instanceof NewContentActivity);
    }
}
