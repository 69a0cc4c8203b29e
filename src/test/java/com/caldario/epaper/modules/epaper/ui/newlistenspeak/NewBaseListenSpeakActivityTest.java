package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/**
 * The exam engine's rules (exam 150011 of the chapter 10001/100011, opened as the catalogue opens it): the answer
 * time, the answer card's order and jump, and a call that breaks the exam off and the exam going on afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class NewBaseListenSpeakActivityTest {

    /**
     * A choice's answer time is the part's answerTime (3 s) counted down from the answer prompt; at its end the
     * options lock, the choice left open is kept as unanswered, and the next question comes.
     */
    @Test
    public void theAnswerTimeRunsOutAndAnOpenChoiceIsKeptUnanswered() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Exams.openAsTheCatalogueDoes(phone, Exams.chapterInPlace(), 0);
        NewListenSpeakActivity exam = (NewListenSpeakActivity) phone.top();
        Exams.run(phone, () -> Exams.text(phone, "tv_tips").startsWith("答题"), 20000);
        long start = SystemClock.uptimeMillis();
        assertTrue(Exams.shown(phone, "A. Hello.", 0).isEnabled());
        Exams.run(phone, () -> !Exams.shown(phone, "A. Hello.", 0).isEnabled(), 10000);
        long answerTime = SystemClock.uptimeMillis() - start;
        assertTrue("answered for " + answerTime + " ms", answerTime >= 2500 && answerTime <= 4500);

        Exams.run(phone, () -> Exams.shown(phone, "A. Hello.", 0) == null, 5000);
        assertNull(Exams.shown(phone, "A. Hello.", 0)); // the next question's
        LswAnswer first = exam.answers.get(0);
        assertEquals("1500111", first.getVersionId());
        assertEquals(false, first.isAnswer());
        assertEquals("", first.getAnswerContents().get(0).getContent());
    }

    /** The answer card lists the questions part by part; tapping one jumps there. */
    @Test
    public void theAnswerCardListsTheQuestionsInOrderAndJumps() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Exams.openAsTheCatalogueDoes(phone, Exams.chapterInPlace(), 0);
        Exams.run(phone, () -> Exams.text(phone, "small_question_stem_tv").startsWith("1、"), 20000);
        phone.tap("答题卡");
        GridView card = (GridView) phone.find("gv_question_no");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < card.getAdapter().getCount(); i++) {
            labels.add(((TextView) card.getAdapter().getView(i, null, card)).getText().toString());
        }
        assertEquals(Arrays.asList("1.1", "1.2", "2.1", "3.1", "3.2"), labels);
        phone.item("gv_question_no", 2);
        Exams.run(phone, () -> Exams.text(phone, "small_question_stem_tv").startsWith("3、"), 10000);
        assertEquals("第二部分 听录音，跟读句子。", Exams.text(phone, "big_question_stem"));
        assertEquals("3、Good morning, Miss Li.", Exams.text(phone, "small_question_stem_tv"));
    }

    /**
     * A call closes the exam as the code does, the progress kept; opened again, the exam goes on at the part it was
     * in, with the answers given before.
     */
    @Test
    public void aCallClosesTheExamAndItGoesOnFromThePartItWasIn() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        DownLoadInfo chapter = Exams.chapterInPlace();
        Exams.openAsTheCatalogueDoes(phone, chapter, 0);
        NewListenSpeakActivity exam = (NewListenSpeakActivity) phone.top();
        Exams.run(phone, () -> Exams.text(phone, "small_question_stem_tv").startsWith("3、"), 40000,
                () -> Exams.tapIfShown(phone, "A. Hello."));
        assertEquals("第二部分 听录音，跟读句子。", Exams.text(phone, "big_question_stem"));

        TelephonyManager tm = (TelephonyManager) phone.top().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.settle();
        assertTrue(exam.isFinishing() || exam.isDestroyed());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        Exams.openAsTheCatalogueDoes(phone, chapter, 0);
        NewListenSpeakActivity again = (NewListenSpeakActivity) phone.top();
        assertEquals(View.VISIBLE, phone.find("tx_record_continue_tips").getVisibility()); // "going on where you left"
        Exams.run(phone, () -> Exams.text(phone, "small_question_stem_tv").startsWith("3、"), 15000);
        assertEquals("第二部分 听录音，跟读句子。", Exams.text(phone, "big_question_stem"));
        LswAnswer first = null;
        for (LswAnswer a : again.answers) {
            first = "1500111".equals(a.getVersionId()) ? a : first;
        }
        assertEquals("A", first.getAnswerContents().get(0).getContent());
    }

    /**
     * A jump on the answer card while part 2 records: part 1 starts again, and its blank (1.2) still gets its
     * answer time after the choice, although the recording left behind is stopped on the way.
     */
    @Test
    public void aCardJumpWhileRecordingLeavesTheNextQuestionItsAnswerTime() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Exams.openAsTheCatalogueDoes(phone, Exams.chapterInPlace(), 0);
        NewListenSpeakActivity exam = (NewListenSpeakActivity) phone.top();
        Exams.run(phone, () -> Exams.text(phone, "small_question_stem_tv").startsWith("3、")
                && exam.recorder != null && exam.recorder.isRecording(), 60000);
        assertTrue(exam.recorder.isRecording());
        phone.tap("答题卡");
        phone.item("gv_question_no", 1); // 1.2
        assertEquals("1/3", Exams.text(phone, "bottom_no")); // the label counts parts: back in part 1
        Exams.run(phone, () -> Exams.text(phone, "small_question_stem_tv").startsWith("3、"), 60000, () -> {
            EditText blank = Exams.openBlank(phone);
            if (blank != null && blank.length() == 0) {
                blank.setText("nine");
            }
        });
        LswAnswer blank = null;
        for (LswAnswer a : exam.answers) {
            blank = "1500112".equals(a.getVersionId()) ? a : blank;
        }
        assertEquals("nine", blank.getAnswerContents().get(0).getContent());
    }

    /** On the card, a child question's label ("2.1.1": part 2, question 1, child 1) jumps to that child. */
    @Test
    public void theAnswerCardJumpsToAChildQuestion() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Exams.openAsTheCatalogueDoes(phone, Exams.chapterInPlace(), 1); // 150012: a long dialogue, then a video part
        Exams.run(phone, () -> phone.top() instanceof NewListenSpeakActivity
                && Exams.text(phone, "big_question_stem").startsWith("第二部分"), 40000, () -> {
            Exams.tapIfShown(phone, "跳过");
            Exams.tapIfShown(phone, "提交");
        });
        phone.tap("答题卡");
        assertEquals("2.1.1", ((TextView) phone.find("2.1.1")).getText().toString());
        phone.item("gv_question_no", 4); // 1.1, 1.1.1, 1.1.2, 2.1, 2.1.1
        Exams.run(phone, () -> Exams.text(phone, "child_question_stem").startsWith("1、"), 10000);
        assertTrue(phone.top() instanceof NewListenSpeakActivity);
        assertEquals("第二部分 看视频，复述内容。", Exams.text(phone, "big_question_stem"));
        assertEquals("1、Say what the cat does.", Exams.text(phone, "child_question_stem"));
    }

    /**
     * Started without the module its chapter comes with (as startListenSpeakDownload starts it for a chapter), the
     * exam cannot find its questions: it closes, as the code does, instead of failing.
     */
    @Test
    public void withoutItsModuleTheExamCloses() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        DownLoadInfo chapter = Exams.chapterInPlace();
        ActivityNavigator.startListenSpeakDownload(null, R.string.go_back, (BaseActivity) phone.top(), "0", chapter,
                null, "", 1, -1, null, 0);
        phone.settle();
        assertTrue(phone.top() instanceof MainActivity);
    }
}
