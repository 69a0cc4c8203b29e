package com.caldario.epaper.modules.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.scan.answercard.AnswerCardManager;
import com.caldario.epaper.modules.scan.answercard.Navigator;
import com.caldario.epaper.modules.scan.answercard.PaperCodeWatcher;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import phone.Backend;
import phone.Phone;
import server.PaperApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnswerCardActivityTest {

    /**
     * Two photographed card pages (as the scanner's card mode keeps them) are shown and read again; submitting sends
     * them to the server as the paper's answer. A failed submission keeps the cards for another try; a successful one
     * clears them, so the same cards are not submitted twice.
     */
    @Test
    public void cardsAreSubmittedOnce() throws Exception {
        Phone phone = Scanning.openScanner();
        AnswerCardManager cards = AnswerCardManager.getInstance();
        // what the scanner's exam-code dialog keeps: the class and the paper code
        cards.getSession().setClazz(EApplication.getInstance().getDefaultClazz());
        cards.getSession().setCodeId(100000001L);
        for (String page : new String[]{"card 100000001 page 1", "card 100000001 page 2"}) {
            try (FileInputStream in = new FileInputStream(Scanning.page(page))) {
                assertTrue(cards.addCard(BitmapFactory.decodeStream(in), new Result(null, null, null, BarcodeFormat.AZTEC)));
            }
        }
        Navigator.startAnswerCardResult(phone.top(), cards.getFolderPath(), cards.getCards(), true);
        phone.settle();
        assertEquals(AnswerCardActivity.class, phone.top().getClass());
        for (int i = 0; i < 5 && !phone.find("answer_card_commit_work").isEnabled(); i++) {
            phone.settle(); // the pages are read on a background thread
        }
        assertTrue(phone.find("answer_card_commit_work").isEnabled()); // both pages were read

        int before = Backend.server().store().submittedWorks(100001).size();
        Backend.server().area(PaperApi.class).failNextSubmits(1);
        phone.tap("answer_card_commit_work");
        waitForSubmits(phone, 1);
        assertTrue(cards.hasCards());
        assertEquals(before, Backend.server().store().submittedWorks(100001).size());

        phone.tap("answer_card_commit_work");
        waitForSubmits(phone, 2);
        assertFalse(cards.hasCards());
        List<JsonObject> works = Backend.server().store().submittedWorks(100001);
        assertEquals(before + 1, works.size());
        assertEquals(100000001L, works.get(0).get("codeId").getAsLong());
    }

    /** The paper code typed for a card is looked up once it has 9 digits: a known one gives the paper's name. */
    @Test
    public void paperCodeIsLookedUp() throws Exception {
        Phone phone = Scanning.openScanner();
        List<String> results = new ArrayList<>();
        PaperCodeWatcher watcher = new PaperCodeWatcher();
        watcher.setListener((type, msg) -> results.add(type + " " + msg));
        watcher.onTextChanged("10000000", 0, 0, 8);
        watcher.onTextChanged("100000001", 0, 0, 9);
        phone.settle();
        watcher.onTextChanged("100000009", 0, 0, 9);
        phone.settle();
        Collections.sort(results);
        assertEquals(Arrays.asList(PaperCodeWatcher.CodeType.TYPE_SUCCESS + " 三年级英语第一单元测试卷",
                PaperCodeWatcher.CodeType.TYPE_ERROR + " 试卷编码不存在！",
                PaperCodeWatcher.CodeType.TYPE_INCOMPLETE + " "), results);
    }

    /** The answer is packed and sent on background threads: waits until the server has had n submissions. */
    private static void waitForSubmits(Phone phone, int n) {
        for (int i = 0; i < 10 && Collections.frequency(Backend.server().calls(), "POST /v1/ework/submitWork") < n; i++) {
            phone.settle();
        }
        phone.settle();
    }
}
