package com.caldario.epaper.modules.epaper.ui.listenspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.util.EpaperPathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Backend;
import phone.Phone;
import server.ListenSpeakApi;

/**
 * The retry screen for recordings whose scoring upload failed (nothing in the app starts it: opened by intent with
 * the extras it reads). It lists the failed ones and uploads them one by one; one that fails again stays listed for
 * the next try, and the screen closes when none is left.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenSpeakRetryActivityTest {

    @Test
    public void failedRecordingsAreUploadedOneByOneUntilNoneIsLeft() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Exams.chapterInPlace();
        String uuid = "retry-sitting";
        ArrayList<LswAnswer> answers = new ArrayList<>();
        answers.add(Exams.recording(uuid, "1500121", 0));
        answers.add(Exams.recording(uuid, "1500131", 1)); // uploaded already
        answers.add(Exams.recording(uuid, "1500132", 0));
        ListenSpeakApi server = Backend.server().area(ListenSpeakApi.class);
        int before = server.parts().size();

        phone.start(new Intent(RuntimeEnvironment.getApplication(), ListenSpeakRetryActivity.class)
                .putExtra("INTENT_FLAG_SOURCE", true)
                .putExtra("INTENT_FLAG_WORK_TIME", 60)
                .putExtra("INTENT_FLAG_OBJ_LIST", answers)
                .putExtra("INTENT_FLAG_EPAPER_RES_PATH", EpaperPathUtils.getStoragePath(
                        "10001/100011/resource/lsexam_150011.json")));
        assertEquals("2 道题评分失败", Exams.text(phone, "tx_fail_question_count"));
        assertEquals(2, ((ListView) phone.find("list_view")).getAdapter().getCount());

        server.failUploads(1); // the server is down for the first one
        phone.tap("btn_retry_evaluate_score");
        phone.settle();
        assertEquals("1 道题评分失败", Exams.text(phone, "tx_fail_question_count"));
        List<String> sent = new ArrayList<>();
        for (ListenSpeakApi.Part p : server.parts().subList(before, server.parts().size())) {
            sent.add(p.versionId);
        }
        assertEquals(Collections.singletonList("1500132"), sent);

        phone.tap("btn_retry_evaluate_score");
        phone.settle();
        assertTrue(phone.top() == null || !(phone.top() instanceof ListenSpeakRetryActivity));
        assertEquals("1500121", server.parts().get(server.parts().size() - 1).versionId);
        assertEquals(before + 2, server.parts().size());
    }
}
