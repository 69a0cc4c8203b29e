package com.caldario.epaper.modules.evaluate.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity;
import com.caldario.epaper.modules.me.ui.HomeworkTab;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import phone.Phone;

/** The repeat-reading tests start here: 张小明 signed in, a homework content open, the student's voice at hand. */
final class Reading {

    /** The student reading the three sentences of "Unit 1 课文句子" (stubs/device/voice, made with espeak-ng). */
    static final File[] SENTENCES = {voice("hello_im_tom"), voice("this_is_my_friend_amy"), voice("nice_to_meet_you")};
    /** The student reading the words apple, banana and cat. */
    static final File[] WORDS = {voice("apple"), voice("banana"), voice("cat")};

    private Reading() {
    }

    static File voice(String name) {
        return new File("stubs/device/voice/" + name + ".wav");
    }

    /** Launches the app, logs in as 张小明 and opens the homework content with this name (its chapter downloaded). */
    static Phone openHomework(String content, Class<? extends Activity> screen) {
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), content);
        long end = System.currentTimeMillis() + 30000;
        while (!screen.isInstance(phone.top()) && System.currentTimeMillis() < end) {
            if (phone.openDialog() != null) {
                phone.tap("cw_dialog_button_ok"); // not on Wi-Fi: go on downloading
            }
            phone.settle(1000);
        }
        assertEquals(screen, phone.top().getClass());
        return phone;
    }

    /**
     * Launches the app, logs in as 张小明, opens the chapter "Lesson 1 Hello" of book 10001 from the desk (downloaded)
     * and its word resource "Starter 单词跟读" in 单词跟读 mode (each word played before it is read).
     */
    static Phone openChapterWords() {
        Phone phone = Books.login();
        Books.openFromDesk(phone, 0);
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Hello"));
        phone.tap("Lesson 1 Hello");
        Reading.waitFor(phone, 20, () -> phone.top() instanceof NewContentActivity || phone.openDialog() != null);
        if (phone.openDialog() != null) {
            phone.tap("继续下载");
        }
        Reading.waitFor(phone, 20, () -> phone.top() instanceof NewContentActivity);
        ListView modules = (ListView) phone.find("list_view");
        for (int i = 0; i < modules.getAdapter().getCount(); i++) {
            if (Reading.texts(modules.getAdapter().getView(i, null, modules)).contains("Starter 单词跟读")) {
                phone.item("list_view", i);
                break;
            }
        }
        phone.tap("dialog_read_word_repeat"); // 单词跟读: the word is played before each recording
        assertEquals(WordReadActivity.class, phone.top().getClass());
        return phone;
    }

    /** Runs the phone until the condition holds, for at most about this many seconds. */
    static void waitFor(Phone phone, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            phone.settle(1000);
        }
    }

    /** The views of the top screen with this id that the user sees, in screen order. */
    static List<TextView> all(Phone phone, String id) {
        Activity a = phone.top();
        int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
        List<TextView> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), res, out);
        return out;
    }

    private static void collect(View v, int id, List<TextView> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.getId() == id && v instanceof TextView) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** The texts a view shows (its visible text views), joined with " | ". */
    static String texts(View v) {
        return HomeworkTab.texts(v);
    }

    static boolean shown(Phone phone, String id) {
        Activity a = phone.top();
        View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
        return v != null && v.isShown();
    }

    static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The scores the top screen shows under this id, as numbers. */
    static List<Integer> scores(Phone phone, String id) {
        List<Integer> out = new ArrayList<>();
        for (TextView t : all(phone, id)) {
            out.add(Integer.parseInt(t.getText().toString().replaceAll("\\D", "")));
        }
        return out;
    }
}
