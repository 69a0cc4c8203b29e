package com.caldario.epaper.modules.epaper.ui.newlistenspeak.longcoversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.caldario.epaper.modules.epaper.ui.ListenSpeakVideoActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.LswRedoActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.ListenSpeakApi;

@RunWith(RobolectricTestRunner.class)
public class LongConversationActivityTest {

    /**
     * The catalogue's exam "Unit 2 听说模拟" (150012): the long dialogue on its own screen, its two child questions
     * answered there and handed back to the exam; then a part answered while its video plays (the video screen
     * records the answer and returns), and the redo page with all of it.
     */
    @Test
    public void longDialogueAndVideoPartAreAnswered() throws Exception {
        Phone phone = Exams.fromCatalogue(1);
        int uploaded = Backend.server().area(ListenSpeakApi.class).parts().size();
        Intent[] video = {null};
        boolean[] longDialogue = {false};
        Exams.run(phone, () -> phone.top() instanceof LswRedoActivity, 60000, () -> {
            if (phone.top() instanceof LongConversationActivity) {
                longDialogue[0] = true;
                Exams.tapIfShown(phone, "A. Apples.", 0);  // Amy: right
                Exams.tapIfShown(phone, "B. Bananas.", 1); // Ben: right
            }
            if (phone.top() instanceof ListenSpeakVideoActivity) {
                video[0] = phone.top().getIntent();
            }
        });
        assertTrue(longDialogue[0]);
        assertTrue(phone.top() instanceof LswRedoActivity);

        // the redo page's own view of the answers
        WebPage page = WebPage.loaded(phone.top());
        JSONArray mine = new JSONObject(page.awaitAnswer(phone, page.call("getDoWorkInfo", WebPage.json("source", 3))))
                .getJSONArray("workAnswers");
        Map<String, String> answers = new HashMap<>();
        for (int i = 0; i < mine.length(); i++) {
            answers.put(mine.getJSONObject(i).getString("versionId"),
                    mine.getJSONObject(i).getJSONArray("answers").getJSONObject(0).getString("content"));
        }
        assertEquals("A", answers.get("15002111"));
        assertEquals("B", answers.get("15002112"));

        // the video part: played in the video screen, which recorded the answer into the exam's answer file
        assertEquals(1, video[0].getBundleExtra("INTENT_FLAG_OBJ").getInt("KEY_PLAY_TYPE"));
        String recording = video[0].getBundleExtra("INTENT_FLAG_OBJ").getString("KEY_RECORDER_PATH");
        assertEquals(recording, answers.get("15002211"));
        assertTrue(new File(recording).length() > 44);
        List<ListenSpeakApi.Part> parts = Backend.server().area(ListenSpeakApi.class).parts();
        assertEquals(uploaded + 1, parts.size());
        assertEquals("15002211", parts.get(uploaded).versionId);
        assertEquals(new File(recording).length(), parts.get(uploaded).file.length);
    }
}
