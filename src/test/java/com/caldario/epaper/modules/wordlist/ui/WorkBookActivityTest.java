package com.caldario.epaper.modules.wordlist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.epaper.ui.BookDesk;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.wordlist.WordListReadActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Microphone;
import phone.Phone;
import server.WordBookApi;

/**
 * The word book (练习册) from the homework tab: the words the student has read with their last scores, the score-range
 * filter, a word's detail, and a practice of chosen words whose new scores the server keeps and the book shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkBookActivityTest {

    @Test
    public void wordsAreFilteredByScorePractisedAndTheNewScoresReadBack() {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        phone.tap("tv_workbook");
        assertEquals(WorkBookActivity.class, phone.top().getClass());
        // data/wordbook.json: 张小明's readings, the latest first
        assertEquals("[hello | 65, red | 86, blue | 42, cat | 55, apple | 92, banana | 74]", words(phone).toString());

        phone.tap("tv_check_range");
        phone.tap("低于60分");
        assertEquals("[blue | 42, cat | 55]", words(phone).toString());

        phone.item("rv_word", 0);
        assertEquals(WordBookDetailActivity.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.screen().contains("蓝色"));
        phone.back();

        Microphone.hear(new File("stubs/device/voice/blue.wav"), new File("stubs/device/voice/cat.wav"));
        phone.tap("tv_practice"); // 去练习: choose words (the first ones are chosen)
        phone.tap("tv_practice"); // 开始练习
        assertEquals(WordListReadActivity.class, phone.top().getClass());
        for (int i = 0; i < 20 && !phone.find("tv_show_score").isShown(); i++) {
            phone.settle(1000);
        }
        int blue = score(phone);
        phone.tap("btn_next_word");
        for (int i = 0; i < 20 && (!phone.find("tv_show_score").isShown() || score(phone) == blue); i++) {
            phone.settle(1000);
        }
        int cat = score(phone);
        assertTrue(blue + " " + cat, blue >= 60 && cat >= 60);
        phone.tap("btn_next_word"); // 完成: the readings go to the server
        assertEquals(WorkBookActivity.class, phone.top().getClass());
        assertTrue(phone.screen(), phone.find("ll_no_data").isShown()); // none below 60 any more

        phone.back();
        phone.tap("tv_workbook"); // all words again
        List<String> all = words(phone);
        assertEquals(all.toString(), "cat | " + cat, all.get(0));
        assertEquals(all.toString(), "blue | " + blue, all.get(1));
    }

    /** With two words a page, a pull up adds the next page and a pull down loads the first again. */
    @Test
    public void pullUpAddsTheNextPageAndPullDownReloadsTheFirst() throws Exception {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        phone.tap("tv_workbook");
        List<String> all = words(phone);
        Field pageSize = WorkBookActivity.class.getDeclaredField("pageSize");
        pageSize.setAccessible(true);
        pageSize.setInt(phone.top(), 2);
        phone.tap("tv_check_range");
        phone.tap("全部");
        assertEquals(all.subList(0, 2), words(phone));

        BookDesk.pull(phone, "refresh_workbook", "up", () -> words(phone).size() > 2);
        assertEquals(all.subList(0, 4), words(phone));
        BookDesk.pull(phone, "refresh_workbook", "down", () -> words(phone).size() == 2);
        assertEquals(all.subList(0, 2), words(phone));

        // at the end (a page with no words) a pull down loads the first page again, and the next pages follow it
        BookDesk.pull(phone, "refresh_workbook", "up", () -> words(phone).size() == all.size());
        phone.swipe("refresh_workbook", "up");
        BookDesk.pull(phone, "refresh_workbook", "down", () -> words(phone).size() == 2);
        BookDesk.pull(phone, "refresh_workbook", "up", () -> words(phone).size() > 2);
        assertEquals(all.subList(0, 4), words(phone));
    }

    /** A further page that fails to come leaves the words already shown on screen. */
    @Test
    public void aFailedPageKeepsTheWordsShown() {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        phone.tap("tv_workbook");
        List<String> all = words(phone);
        Backend.server().area(WordBookApi.class).failNextWordLists(1);
        phone.swipe("refresh_workbook", "up");
        assertTrue(phone.screen(), phone.top().findViewById(R.id.rv_word).isShown());
        assertEquals(all, words(phone));
    }

    private static int score(Phone phone) {
        return Integer.parseInt(((android.widget.TextView) phone.find("tv_show_score")).getText().toString().replaceAll("\\D", ""));
    }

    /** The words of the book's grid as "word | score". */
    private static List<String> words(Phone phone) {
        RecyclerView grid = (RecyclerView) phone.find("rv_word");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(i));
            grid.getAdapter().bindViewHolder(h, i);
            out.add(HomeworkTab.texts(h.itemView));
        }
        return out;
    }
}
