package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Microphone;
import phone.Phone;

/**
 * Word reading of a catalogue chapter's word resource ("Starter 单词跟读": apple, banana, cat), chosen in the
 * read-mode dialog: each word is played, recorded and scored, the results screen lists the scores and submits them;
 * pausing stops the chain of play, cue and recording.
 */
@RunWith(RobolectricTestRunner.class)
public class WordReadActivityTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    /** Opens the chapter "Lesson 1 Hello" of book 10001 from the desk and its word resource in 单词跟读 mode. */
    private void openWords() {
        phone = Books.login();
        Books.openFromDesk(phone, 0);
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Hello"));
        phone.tap("Lesson 1 Hello");
        Reading.waitFor(phone, 20, () -> phone.top() instanceof NewContentActivity || phone.openDialog() != null);
        if (phone.openDialog() != null) {
            phone.tap("继续下载");
        }
        Reading.waitFor(phone, 20, () -> phone.top() instanceof NewContentActivity);
        ListView modules = (ListView) phone.find("list_view");
        for (int i = 0; i < modules.getAdapter().getCount(); i++) {
            if (Reading.texts(modules.getAdapter().getView(i, null, modules)).contains("Starter 单词跟读")) {
                phone.item("list_view", i);
                break;
            }
        }
        phone.tap("dialog_read_word_repeat"); // 单词跟读: the word is played before each recording
        assertEquals(WordReadActivity.class, phone.top().getClass());
    }

    @Test
    public void eachWordIsPlayedRecordedScoredAndSubmitted() {
        openWords();
        Microphone.hear(Reading.WORDS);
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 60, () -> phone.top() instanceof RereadWordResultActivity);
        assertEquals(RereadWordResultActivity.class, phone.top().getClass());
        List<Integer> scores = new ArrayList<>();
        ListView rows = (ListView) phone.find("reread_word_result_lv");
        assertEquals(3, rows.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            String row = Reading.texts(rows.getAdapter().getView(i, null, rows));
            scores.add(Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1)));
            assertTrue(row, row.startsWith(new String[] {"apple", "banana", "cat"}[i]));
        }
        for (int s : scores) {
            assertTrue("a clear reading scores well: " + scores, s >= 60 && s <= 100);
        }

        phone.tap("commit_homework_btn");
        Reading.waitFor(phone, 30, () -> Reading.shown(phone, "score_result_page"));
        int total = Math.round((scores.get(0) + scores.get(1) + scores.get(2)) / 3f);
        assertEquals(String.valueOf(total), Reading.text(phone, "tx_score_result"));
        JsonObject work = Backend.server().store().submittedWorks(100001).get(0);
        assertEquals("100112", work.get("versionId").getAsString());
        assertEquals(total, work.get("actualScore").getAsFloat(), 0);
        JsonArray words = work.getAsJsonArray("workAnswers");
        assertEquals(3, words.size());
        for (int i = 0; i < 3; i++) {
            JsonObject w = words.get(i).getAsJsonObject();
            assertEquals("w" + (i + 1), w.get("versionId").getAsString());
            assertEquals((int) scores.get(i), w.get("score").getAsInt());
            String url = w.getAsJsonArray("answers").get(0).getAsJsonObject().get("audioUrl").getAsString();
            assertTrue(url, url.startsWith(Backend.server().getBaseUrl() + "/v1/files/work/100001/"));
        }
    }

    @Test
    public void pausingStopsTheChainUntilPlayIsTappedAgain() {
        openWords();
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
