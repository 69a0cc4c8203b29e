package com.caldario.epaper.modules.scan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.scan.answercard.AnswerCardManager;
import com.caldario.epaper.modules.scan.answercard.Navigator;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.FileInputStream;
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
        System.err.println("DEBUG st=" + ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(phone.top(), "statusButton")).isEnabled()
            + " cm=" + ((android.view.View) org.robolectric.util.ReflectionHelpers.getField(phone.top(), "commitButton")).isEnabled() + " same=" + (phone.find("answer_card_commit_work") == org.robolectric.util.ReflectionHelpers.getField(phone.top(), "commitButton")) + " dlg=" + phone.openDialog());
        assertTrue(phone.find("answer_card_commit_work").isEnabled()); // both pages were read

        Backend.server().area(PaperApi.class).failNextSubmits(1);
        phone.tap("answer_card_commit_work");
        assertTrue(cards.hasCards());
        assertTrue(Backend.server().store().submittedWorks(100001).isEmpty());

        phone.tap("answer_card_commit_work");
        assertFalse(cards.hasCards());
        List<JsonObject> works = Backend.server().store().submittedWorks(100001);
        assertEquals(1, works.size());
        assertEquals(100000001L, works.get(0).get("codeId").getAsLong());
    }
}
