package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.caldario.epaper.modules.dbbean.LswAnswer;

import com.caldario.epaper.modules.epaper.ui.ListenSpeakResultActivity;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.ShortConversationActivity;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import phone.WebPage;
import server.ListenSpeakApi;

@RunWith(RobolectricTestRunner.class)
public class NewListenSpeakActivityTest {

    /**
     * The homework's exam from start to score: the parts in turn, a choice and a blank answered in their answer
     * time, a sentence said into the microphone and uploaded, the short dialogue on its own screen, then the redo
     * page and the result screen, which shows the score the server computed from these answers.
     */
    @Test
    public void homeworkExamIsAnsweredRecordedAndScored() {
        Phone phone = Exams.fromHomework();
        int uploaded = Backend.server().area(ListenSpeakApi.class).parts().size();
        boolean[] shortDialogue = {false};
        Exams.run(phone, () -> phone.top() instanceof LswRedoActivity, 90000, () -> {
            Exams.tapIfShown(phone, "A. Hello.");    // right (2 points)
            EditText blank = Exams.openBlank(phone);
            if (blank != null && blank.length() == 0) {
                blank.setText("nine");               // right (2)
            }
            if (phone.top() instanceof ShortConversationActivity) {
                shortDialogue[0] = true;
                Exams.tapIfShown(phone, "A. Red.");  // wrong (0)
                Exams.tapIfShown(phone, "B. Three."); // right (2)
            }
        });
        assertTrue(shortDialogue[0]);
        assertTrue(phone.top() instanceof LswRedoActivity);

        // the sentence was recorded into a file and uploaded with the sitting's id
        List<ListenSpeakApi.Part> parts = Backend.server().area(ListenSpeakApi.class).parts();
        assertEquals(uploaded + 1, parts.size());
        ListenSpeakApi.Part part = parts.get(uploaded);
        assertEquals("1500121", part.versionId);
        assertEquals("Good morning, Miss Li.", part.refAnswer);
        float spoken = part.score;
        assertTrue("the voice scores: " + spoken, spoken > 0 && spoken <= 2);

        phone.tap("btn_commit_homework");
        Exams.run(phone, () -> phone.top() instanceof ListenSpeakResultActivity
                && Exams.text(phone, "tx_score_result").equals(DataFormatUtils.formatFloat(6 + spoken)), 15000);
        assertEquals(DataFormatUtils.formatFloat(6 + spoken), Exams.text(phone, "tx_score_result"));
        JsonObject done = Backend.server().store().doWorks().get(Backend.server().store().doWorks().size() - 1);
        assertEquals(50011, done.get("contentId").getAsInt());
        assertEquals("5001", done.get("workId").getAsString());
        assertEquals(6 + spoken, done.get("actualScore").getAsFloat(), 0.001);

        // its detail page: the sitting's answers as the server scored them
        phone.tap("btn_check_detail");
        Exams.run(phone, () -> phone.top() instanceof LearnRecordH5Activity, 5000);
        String detail = WebPage.fetch(WebPage.url(phone.top()));
        assertTrue(detail, detail.contains("得分 <span class=\"big\">" + DataFormatUtils.formatFloat(6 + spoken) + "</span> / 10"));
    }
}
