package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caldario.epaper.modules.epaper.ui.Books;
import com.caldario.epaper.modules.epaper.ui.NewContentActivity;
import com.caldario.epaper.modules.me.ui.HomeworkTab;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.ui.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import phone.Microphone;
import phone.Phone;
import phone.WebPage;

/**
 * The listen-speak tests start here: 张小明 (13800000001) opens the exam of chapter 100011 of book 10001 from his
 * homework (work 5001 "Unit 1 听说模拟", exam 150011: part 1 a choice and a blank, part 2 read aloud, part 3 a short
 * dialogue of two choices) or from the book's catalogue ("Unit 2 听说模拟", exam 150012: a long dialogue, then a
 * part answered while a video plays). The microphone hears the sentence that part 2 asks for.
 */
public final class Exams {

    public static final File VOICE = new File("stubs/server/data/packages/10001/100011/resource/media/ls_morning.wav");

    private Exams() {
    }

    /** Logs in, opens the homework's exam (downloading its chapter) and gets past the first tips. */
    public static Phone fromHomework() {
        Microphone.hear(VOICE);
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "Unit 1 听说模拟");
        phone.setPatience(300);
        run(phone, () -> phone.top() instanceof NewListenSpeakActivity, 20000);
        assertTrue(phone.top() instanceof NewListenSpeakActivity);
        return phone;
    }

    /** Logs in and opens an exam of the catalogue's chapter "Lesson 1 Hello": item 0 = 150011, 1 = 150012. */
    public static Phone fromCatalogue(int item) {
        Microphone.hear(VOICE);
        Phone phone = Books.login();
        Books.openFromDesk(phone, 0);
        Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Hello"));
        phone.tap("Lesson 1 Hello");
        phone.setPatience(300);
        run(phone, () -> phone.top() instanceof NewContentActivity, 20000);
        phone.item("list_view", item);
        run(phone, () -> phone.top() instanceof NewListenSpeakActivity, 10000);
        assertTrue(phone.top() instanceof NewListenSpeakActivity);
        return phone;
    }

    /**
     * Lets the exam run until the condition holds (at most maxMillis of real time, the pace the phone runs at), as
     * a user who goes on past the download question and the first-time tips.
     */
    /**
     * The page asks for a photo on the writing pad (TakePhotoForPad): the pad opens, is written on and saved, and the
     * screen {@code back} is on top again; the page's call id.
     */
    public static String padPhoto(Phone phone, WebPage page, String fileName, Class<? extends Activity> back) throws Exception {
        String call = page.call("TakePhotoForPad", WebPage.json("fileName", fileName));
        assertEquals(com.caldario.ciwongwrite.JournalActivity.class,
                WebPage.waitFor(phone, com.caldario.ciwongwrite.JournalActivity.class).getClass());
        phone.swipe("journal_view", "down"); // writes on the pad
        phone.tap("journal_save");
        WebPage.waitFor(phone, back);
        return call;
    }

    public static void run(Phone phone, BooleanSupplier until, long maxMillis) {
        run(phone, until, maxMillis, () -> { });
    }

    /** Like {@link #run(Phone, BooleanSupplier, long)}, doing what the user does (step) at each look at the screen. */
    public static void run(Phone phone, BooleanSupplier until, long maxMillis, Runnable step) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end && phone.top() != null) {
            phone.settle();
            for (String go : new String[]{"继续下载", "我知道了", "暂不设置"}) {
                tapIfShown(phone, go);
            }
            step.run();
        }
    }

    /** Taps the view with this text if the screen shows it enabled; whether it did. */
    public static boolean tapIfShown(Phone phone, String text) {
        return tapIfShown(phone, text, 0);
    }

    /** Taps the n-th (from 0) view with this text if the screen shows it enabled and not chosen yet; whether it did. */
    public static boolean tapIfShown(Phone phone, String text, int n) {
        View v = shown(phone, text, n);
        if (v == null || !v.isEnabled() || v.isSelected()) {
            return false;
        }
        v.performClick();
        phone.settle();
        return true;
    }

    /** The n-th (from 0) shown view of the top screen or its dialog with this text, or null. */
    public static View shown(Phone phone, String text, int n) {
        List<View> found = new ArrayList<>();
        if (phone.openDialog() != null) {
            collect(phone.openDialog().getWindow().getDecorView(), text, found);
        }
        if (phone.top() != null) {
            collect(phone.top().getWindow().getDecorView(), text, found);
        }
        return n < found.size() ? found.get(n) : null;
    }

    private static void collect(View v, String text, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, out);
            }
        }
    }

    /** The blank the exam opened for typing (it takes the focus), or null. */
    public static EditText openBlank(Phone phone) {
        View f = phone.top() == null ? null : phone.top().getWindow().getDecorView().findFocus();
        return f instanceof EditText && f.isEnabled() ? (EditText) f : null;
    }

    /** What a TextView of the top screen shows ("" when it is hidden). */
    public static String text(Phone phone, String id) {
        try {
            return ((TextView) phone.find(id)).getText().toString();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The chapter 10001/100011 as its download leaves it (its files in the app's unzip folder), so that a test can
     * open its exam as the catalogue does without downloading it again (one download per test class).
     */
    public static DownLoadInfo chapterInPlace() throws IOException {
        Path from = new File("stubs/server/data/packages/10001/100011").toPath();
        Path to = new File(EpaperPathUtils.getStoragePath("10001/100011")).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        DownLoadInfo chapter = new DownLoadInfo();
        chapter.setBookId("10001");
        chapter.setChapterId("100011");
        chapter.setChapterName("Lesson 1 Hello");
        return chapter;
    }

    /**
     * Chapter 10001/100011 (in place: one download a test class) opened as the downloads list does, then the n-th
     * row of its contents tapped (ModuleEntryHandler starts the module, with the work id "").
     */
    public static void tapChapterRow(Phone phone, int row) throws IOException {
        ActivityNavigator.startNewContent(R.string.go_back, phone.top(), chapterInPlace(), -1, null, null);
        Books.waitFor(phone, () -> phone.top() instanceof NewContentActivity);
        phone.item("list_view", row);
    }

    /** The chapter's listen-speak module (15) as its catalogue.json lists it: resource 0 = 150011, 1 = 150012. */
    public static Module examModule() throws IOException {
        List<Module> modules = new Gson().fromJson(new String(Files.readAllBytes(
                new File("stubs/server/data/packages/10001/100011/catalogue.json").toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Module>>() {
                }.getType());
        for (Module m : modules) {
            if (m.getModuleInfo().getModuleId() == 15) {
                return m;
            }
        }
        throw new IllegalStateException("no module 15 in the chapter");
    }

    /**
     * Opens an exam of the chapter (in place) as a tap on the catalogue's module list does (ModuleEntryHandler); a
     * first part that is a dialogue opens on its own screen at once.
     */
    public static void openAsTheCatalogueDoes(Phone phone, DownLoadInfo chapter, int position) throws IOException {
        Microphone.hear(VOICE);
        ActivityNavigator.startListenSpeak(null, R.string.go_back, (BaseActivity) phone.top(), "0", chapter,
                examModule(), position, null, " ", "", 1, -1, null, 0);
        phone.setPatience(300);
        run(phone, () -> phone.top() instanceof NewListenSpeakActivity || phone.top() instanceof BaseConversationActivity,
                10000);
        assertTrue(phone.top() instanceof NewListenSpeakActivity || phone.top() instanceof BaseConversationActivity);
    }

    /** A recorded answer of the sitting, its file said into the microphone. */
    public static LswAnswer recording(String uuid, String versionId, int uploadState) throws Exception {
        File file = new File(EpaperPathUtils.getAnswerMediaDir(uuid), versionId + ".mp3");
        file.getParentFile().mkdirs();
        Files.copy(VOICE.toPath(), file.toPath());
        AnswerContent content = new AnswerContent();
        content.setContent(file.getAbsolutePath());
        content.setRefAnswer("Good morning, Miss Li.");
        List<AnswerContent> contents = new ArrayList<>();
        contents.add(content);
        LswAnswer a = new LswAnswer();
        a.setWorkSaveUUid(uuid);
        a.setVersionId(versionId);
        a.setAnswerType(1);
        a.setRefScore(2);
        a.setUploadState(uploadState);
        a.setAnswerContents(contents);
        return a;
    }
}
