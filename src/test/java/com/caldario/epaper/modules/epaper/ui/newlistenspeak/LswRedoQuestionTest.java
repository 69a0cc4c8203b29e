package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.caldario.epaper.modules.me.ui.HomeworkTab;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.WebPage;

/**
 * Redoing a part from the redo page (lsReform.html, which talks to the app through the Cordova bridge): the page's
 * "reformQuestion" opens the exam at that part alone, and its new answers come back to the page's call.
 */
@RunWith(RobolectricTestRunner.class)
public class LswRedoQuestionTest {

    @Test
    public void thePageRedoesOnePartAndGetsItsNewAnswers() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Exams.openAsTheCatalogueDoes(phone, Exams.chapterInPlace(), 0);
        // a first go that skips everything
        Exams.run(phone, () -> phone.top() instanceof LswRedoActivity, 60000, () -> {
            for (String skip : new String[]{"跳过", "下一题", "完成录音", "提交"}) {
                Exams.tapIfShown(phone, skip);
            }
        });
        assertTrue(phone.top() instanceof LswRedoActivity);
        WebPage page = WebPage.loaded(phone.top());
        assertEquals("", answers(page, phone).get("1500111"));

        String redo = page.call("reformQuestion", WebPage.json("source", 3, "index", 0));
        Exams.run(phone, () -> phone.top() instanceof NewListenSpeakActivity, 10000);
        assertEquals(3, phone.top().getIntent().getIntExtra("INTENT_FLAG_ACTION", 0));
        Exams.run(phone, () -> page.answer(redo) != null, 40000, () -> {
            Exams.tapIfShown(phone, "A. Hello.");
            EditText blank = Exams.openBlank(phone);
            if (blank != null && blank.length() == 0) {
                blank.setText("nine");
            }
        });
        assertNotNull(page.answer(redo));
        assertTrue(phone.top() instanceof LswRedoActivity);
        Map<String, String> redone = contents(new JSONObject(page.answer(redo)));
        assertEquals("A", redone.get("1500111"));
        assertEquals("nine", redone.get("1500112"));
        assertEquals(redone, answers(page, phone)); // what the page asks for from now on
    }

    private static Map<String, String> answers(WebPage page, Phone phone) throws Exception {
        return contents(new JSONObject(page.awaitAnswer(phone, page.call("getDoWorkInfo", WebPage.json("source", 3)))));
    }

    /** versionId → the first answer's content, of the page's LswRedoSubAnswer. */
    private static Map<String, String> contents(JSONObject sub) throws Exception {
        JSONArray all = sub.getJSONArray("workAnswers");
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < all.length(); i++) {
            out.put(all.getJSONObject(i).getString("versionId"),
                    all.getJSONObject(i).getJSONArray("answers").getJSONObject(0).getString("content"));
        }
        return out;
    }
}
