/*
 * Opens the chapter's word resource, reads the three words with clear recordings and checks the
 * results screen. It then hands in and checks the score page and the stored work. Each results
 * row's text starts with its word and ends with its score after the last space. Those scores are
 * the reference for the rounded total. They are also the reference for each stored word answer,
 * which must carry versionIds w1 to w3 in order and an uploaded recording URL.
 */
package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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
 * read-mode dialog: each word is played, recorded and scored; the results screen lists the scores and submits them.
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

    @Test
    public void eachWordIsPlayedRecordedScoredAndSubmitted() {
        phone = Reading.openChapterWords();
        Microphone.hear(Reading.WORDS);
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 60, () -> phone.top() instanceof RereadWordResultActivity);
        assertEquals(RereadWordResultActivity.class, phone.top().getClass());
        List<Integer> scores = new ArrayList<>();
        ListView rows = (ListView) phone.find("reread_word_result_lv");
        // One row for each of the three words heard.
        assertEquals(3, rows.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Builds each row view from the adapter and joins its texts; a row ending in " 87"
            // yields 87 from the characters after the last space.
            String row = Reading.texts(rows.getAdapter().getView(i, null, rows));
            scores.add(Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1)));
            // Rows must keep the word order of the resource: apple, banana, cat.
            assertTrue(row, row.startsWith(new String[] {"apple", "banana", "cat"}[i]));
        }
        for (int s : scores) {
            assertTrue("a clear reading scores well: " + scores, s >= 60 && s <= 100);
        }

        phone.tap("commit_homework_btn");
        Reading.waitFor(phone, 30, () -> Reading.shown(phone, "score_result_page"));
        // Rounded mean as float: 90, 75 and 80 give 245 / 3f = 81.67, shown as 82.
        int total = Math.round((scores.get(0) + scores.get(1) + scores.get(2)) / 3f);
        assertEquals(String.valueOf(total), Reading.text(phone, "tx_score_result"));
        // Entry 0 of user 100001's stored works is taken as this hand-in; its versionId must be
        // the chapter's word resource.
        JsonObject work = Backend.server().store().submittedWorks(100001).get(0);
        assertEquals("100112", work.get("versionId").getAsString());
        assertEquals(total, work.get("actualScore").getAsFloat(), 0);
        JsonArray words = work.getAsJsonArray("workAnswers");
        assertEquals(3, words.size());
        for (int i = 0; i < 3; i++) {
            JsonObject w = words.get(i).getAsJsonObject();
            // Each word answer is tied to its word by versionId, w1 for the first row and so on.
            assertEquals("w" + (i + 1), w.get("versionId").getAsString());
            assertEquals((int) scores.get(i), w.get("score").getAsInt());
            String url = w.getAsJsonArray("answers").get(0).getAsJsonObject().get("audioUrl").getAsString();
            assertTrue(url, url.startsWith(Backend.server().getBaseUrl() + "/v1/files/work/100001/"));
        }
    }
}
