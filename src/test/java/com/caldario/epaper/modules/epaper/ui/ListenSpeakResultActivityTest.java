/*
 * Checks the listen-speak result screen's hand-in when an upload fails. The test builds a saved
 * sitting of two objective answers and one recording not yet uploaded, then makes the server fail
 * one upload. It opens the result screen as the redo page does and expects the retry button in
 * place of the result layout. A retry must upload the recording and show 2 points for the correct
 * choice plus the server's spoken score.
 */
package com.caldario.epaper.modules.epaper.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.ListenspeakExam;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.ui.newlistenspeak.Exams;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.CWSys;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;
import server.ListenSpeakApi;

/**
 * The result screen hands the sitting in: recordings not yet uploaded first, then the answers; the score shown is
 * the one the server computed. Opened as the redo page opens it (ActivityNavigator.startListenSpeakResult).
 */
@RunWith(RobolectricTestRunner.class)
public class ListenSpeakResultActivityTest {

    @Test
    public void aFailedUploadShowsRetryAndRetryingHandsTheSittingIn() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        DownLoadInfo chapter = Exams.chapterInPlace();
        Module module = Exams.examModule();
        // The exam definition is read from the chapter's unpacked resource file in storage.
        ListenspeakExam exam = new Gson().fromJson(new String(Files.readAllBytes(new File(EpaperPathUtils.getStoragePath(
                "10001/100011/resource/lsexam_150011.json")).toPath()), StandardCharsets.UTF_8), ListenspeakExam.class);
        String uuid = "result-sitting";
        // the sitting the exam saved: its id, a choice (right), a blank (wrong) and a recording not uploaded yet
        CWSys.setSharedString(ListenSpeakUtil.buildWorkUuidKey(chapter, module, 0, "0"), uuid);
        ArrayList<LswAnswer> answers = new ArrayList<>();
        // The content equals the reference answer here, and it differs in the next answer, so only
        // one objective answer earns its refScore of 2.
        answers.add(objective(uuid, "1500111", 2, "A", "A"));
        answers.add(objective(uuid, "1500112", 3, "ten", "nine"));
        answers.add(Exams.recording(uuid, "1500121", 0));
        ListenSpeakApi server = Backend.server().area(ListenSpeakApi.class);
        // One upload fails, so the first hand-in stops with the retry button shown.
        server.failUploads(1);

        ActivityNavigator.startListenSpeakResult(R.string.listen_speak, phone.top(), chapter, module, "", 0, "0", null,
                45, 2001, answers, exam, 23, null, 1);
        phone.setPatience(1000);
        Exams.run(phone, () -> phone.top() instanceof ListenSpeakResultActivity
                && phone.find("btn_retry_commit").getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, phone.find("btn_retry_commit").getVisibility());
        // While the retry button is shown, the result layout stays hidden.
        assertEquals(View.GONE, phone.top().findViewById(R.id.result_lay).getVisibility());

        phone.tap("btn_retry_commit");
        List<ListenSpeakApi.Part> parts = server.parts();
        float spoken = parts.get(parts.size() - 1).score;
        // The expected text is the right answer's 2 points plus the last uploaded part's score;
        // for example, a spoken score of 1.5 must show as formatFloat(3.5).
        String shown = DataFormatUtils.formatFloat(2 + spoken);
        Exams.run(phone, () -> shown.equals(Exams.text(phone, "tx_score_result")), 10000);
        // The last part received is the recording's version, so the retry uploaded it.
        assertEquals("1500121", parts.get(parts.size() - 1).versionId);
        assertEquals(shown, Exams.text(phone, "tx_score_result"));
    }

    /**
     * Builds an answer with one content and its reference, worth 2 points, with uploadState 1.
     */
    private static LswAnswer objective(String uuid, String versionId, int answerType, String content, String ref) {
        AnswerContent c = new AnswerContent();
        c.setContent(content);
        c.setRefAnswer(ref);
        List<AnswerContent> contents = new ArrayList<>();
        contents.add(c);
        LswAnswer a = new LswAnswer();
        a.setWorkSaveUUid(uuid);
        a.setVersionId(versionId);
        a.setAnswerType(answerType);
        a.setRefScore(2);
        a.setUploadState(1);
        a.setAnswerContents(contents);
        return a;
    }
}
