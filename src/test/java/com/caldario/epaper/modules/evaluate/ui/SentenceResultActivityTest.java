/*
 * Drives a full sentence repeat-reading of the three-sentence homework content, hands it in and
 * checks every place the result lands. The scores read off the repeat screen are the reference.
 * Their rounded mean must show on the score page and be stored as the work's actualScore. Each
 * sentence's score and recording URL must appear, in order, in the work's answers. The addPoint
 * calls are counted before the hand-in, so exactly one new call is expected after it. Finally the
 * ranking row must open the H5 ranking for content 50012.
 */
package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Microphone;
import phone.Phone;

/**
 * The results of a sentence repeat-reading: the recordings uploaded, the work submitted with each sentence's score
 * and recording, the total on the score page, the points for the work, the content's ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class SentenceResultActivityTest {

    @Test
    public void theReadSentencesAreSubmittedWithTheirScores() {
        Phone phone = Reading.openHomework("Unit 1 课文句子", SentenceRepeatActivity.class);
        Microphone.hear(Reading.SENTENCES);
        phone.tap("btn_i_know");
        Reading.waitFor(phone, 60, () -> Reading.shown(phone, "up_work_but"));
        List<Integer> scores = Reading.scores(phone, "tx_sentence_score");
        // Float division before rounding: scores 80, 85 and 91 give 256 / 3f = 85.33, which rounds
        // to 85; integer division would truncate instead of round.
        int total = Math.round((scores.get(0) + scores.get(1) + scores.get(2)) / 3f);

        // Taken before the tap so the later check can demand exactly one more addPoint call for
        // this hand-in.
        int points = SentenceRepeatActivityTest.count(Backend.server().calls(), "POST /v1/integral/addPoint");
        phone.tap("up_work_but");
        Reading.waitFor(phone, 40, () -> phone.top() instanceof SentenceResultActivity && Reading.shown(phone, "result_lay"));
        assertTrue(Reading.shown(phone, "result_lay"));
        assertEquals(String.valueOf(total), Reading.text(phone, "tx_score_result"));
        assertEquals("3", Reading.text(phone, "tx_work_score")); // sentences

        // The first stored work of user 100001 whose contentId is 50012 is taken as this hand-in.
        JsonObject work = null;
        for (JsonObject w : Backend.server().store().submittedWorks(100001)) {
            if (w.has("contentId") && w.get("contentId").getAsInt() == 50012) {
                work = w;
                break;
            }
        }
        // A delta of 0 demands that the stored actualScore equal the rounded total exactly.
        assertEquals(total, work.get("actualScore").getAsFloat(), 0);
        JsonArray sentences = work.getAsJsonArray("workAnswers");
        assertEquals(3, sentences.size());
        for (int i = 0; i < 3; i++) {
            JsonObject s = sentences.get(i).getAsJsonObject();
            assertEquals((int) scores.get(i), s.get("score").getAsInt());
            String url = s.getAsJsonArray("answers").get(0).getAsJsonObject().get("audioUrl").getAsString();
            // Each recording must have been uploaded under the user's work files path on the test
            // server before its URL was stored.
            assertTrue(url, url.startsWith(Backend.server().getBaseUrl() + "/v1/files/work/100001/"));
        }
        assertEquals(points + 1, SentenceRepeatActivityTest.count(Backend.server().calls(), "POST /v1/integral/addPoint"));

        phone.tap("rank_linear");
        assertEquals(RankingActivity.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.screen().contains("/h5/ranking/index.html?contentId=50012&"));
    }
}
