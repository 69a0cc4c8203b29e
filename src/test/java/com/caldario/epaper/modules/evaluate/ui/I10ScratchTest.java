package com.caldario.epaper.modules.evaluate.ui;

import android.widget.ExpandableListView;

import com.caldario.epaper.modules.me.ui.HomeworkTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import phone.Backend;
import phone.Microphone;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class I10ScratchTest {

    static void dumpSpeech(android.view.View v) {
        if (v instanceof com.caldario.epaper.widget.evaluate.SpeechTextView) {
            System.out.println("SPEECH vis=" + v.getVisibility() + " shown=" + v.isShown() + " id=" + v.getId() + " text=" + ((android.widget.TextView) v).getText() + " parentVis=" + ((android.view.View) v.getParent()).getVisibility());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpSpeech(((android.view.ViewGroup) v).getChildAt(i));
        }
    }

    static boolean shown(Phone phone, String id) {
        android.app.Activity a = phone.top();
        android.view.View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
        return v != null && v.isShown();
    }

    @Test
    public void extras() {
        System.setProperty("server.log", "true");
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Microphone.hear(new File("stubs/device/voice/hello_im_tom.wav"), new File("stubs/device/voice/this_is_my_friend_amy.wav"), new File("stubs/device/voice/nice_to_meet_you.wav"));
        ExpandableListView list = (ExpandableListView) phone.find("my_work_exlistv");
        HomeworkTab.tapRow(phone, list, "Unit 1 课文句子");
        try { phone.tap("cw_dialog_button_ok"); } catch (RuntimeException e) { System.out.println("no dialog " + e); }
        for (int i = 0; i < 10 && !(phone.top() instanceof SentenceRepeatActivity); i++) phone.settle();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        phone.tap("btn_i_know");
        System.out.println("TIP " + phone.played());
        phone.tap("paly_all");
        System.out.println("ALL " + phone.screen());
        for (int i = 0; i < 3; i++) { phone.settle(1500); System.out.println("---- a" + i + " " + phone.played()); System.out.println(phone.screen()); }
        phone.back();
        System.out.println("BACK " + phone.screen());
        phone.tap("iv_stopOrplay");
        for (int i = 0; i < 12 && !shown(phone, "up_work_but"); i++) {
            phone.settle(2000);
        }
        System.out.println("DONE " + phone.screen());
        phone.tap("tx_sentence_score");
        System.out.println("STRESS " + phone.screen());
        for (int i = 0; i < 5; i++) { phone.settle(2000); System.out.println("---- s" + i); System.out.println(phone.screen()); }
        System.out.println(Backend.server().calls());
    }

    @Test
    public void book() {
        System.setProperty("server.log", "true");
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Microphone.hear(new File("stubs/device/voice/apple.wav"), new File("stubs/device/voice/banana.wav"), new File("stubs/device/voice/cat.wav"));
        org.robolectric.shadows.ShadowLog.stream = System.out;
        phone.tap("tv_workbook");
        System.out.println(phone.screen());
        phone.tap("tv_check_range");
        System.out.println(phone.screen());
        phone.tap("低于80分");
        System.out.println(phone.screen());
        phone.tap("tv_practice");
        System.out.println(phone.screen());
        phone.tap("tv_practice");
        System.out.println(phone.screen());
        for (int i = 0; i < 4; i++) {
            phone.tap("btn_next_word");
            System.out.println("---- b" + i);
            System.out.println(phone.screen());
        }
        System.out.println(Backend.server().calls());
    }

    @Test
    public void word() {
        System.setProperty("server.log", "true");
        Phone phone = com.caldario.epaper.modules.epaper.ui.Books.login();
        Microphone.hear(new File("stubs/device/voice/apple.wav"), new File("stubs/device/voice/banana.wav"), new File("stubs/device/voice/cat.wav"));
        com.caldario.epaper.modules.epaper.ui.Books.openFromDesk(phone, 0);
        com.caldario.epaper.modules.epaper.ui.Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Hello"));
        phone.tap("Lesson 1 Hello");
        try { phone.tap("继续下载"); } catch (RuntimeException e) { System.out.println("no dialog " + e); }
        com.caldario.epaper.modules.epaper.ui.Books.waitFor(phone, () -> phone.top() instanceof com.caldario.epaper.modules.epaper.ui.NewContentActivity);
        System.out.println(phone.screen());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        phone.item("list_view", 3);
        System.out.println(phone.screen());
        phone.tap("dialog_read_word_repeat");
        System.out.println(phone.screen());
        dumpSpeech(phone.top().getWindow().getDecorView());
        phone.tap("btn_i_know");
        for (int i = 0; i < 15 && !(phone.top() instanceof RereadWordResultActivity); i++) {
            phone.settle(2000);
        }
        System.out.println(phone.screen());
        try {
            java.nio.file.Path dest = java.nio.file.Paths.get("/tmp/i10rec");
            java.nio.file.Files.createDirectories(dest);
            java.nio.file.Files.walk(java.nio.file.Paths.get(com.caldario.mobilelib.utils.AppDirs.getBaseDir())).filter(p -> p.toString().endsWith(".mp3")).forEach(p -> {
                try { java.nio.file.Files.copy(p, dest.resolve(p.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING); System.out.println("REC " + p); } catch (Exception e) { }
            });
        } catch (Exception e) { e.printStackTrace(); }
        phone.tap("commit_homework_btn");
        for (int i = 0; i < 4; i++) {
            phone.settle(2000);
            System.out.println("---- w" + i);
            System.out.println(phone.screen());
        }
        System.out.println(Backend.server().calls());
        System.out.println("SUBMITTED " + Backend.server().store().submittedWorks(100001));
    }

    @Test
    public void sentence() {
        System.setProperty("server.log", "true");
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        Microphone.hear(new File("stubs/device/voice/hello_im_tom.wav"), new File("stubs/device/voice/this_is_my_friend_amy.wav"), new File("stubs/device/voice/nice_to_meet_you.wav"));
        ExpandableListView list = (ExpandableListView) phone.find("my_work_exlistv");
        HomeworkTab.tapRow(phone, list, "Unit 1 课文句子");
        try { phone.tap("cw_dialog_button_ok"); } catch (RuntimeException e) { System.out.println("no dialog " + e); }
        for (int i = 0; i < 10 && !(phone.top() instanceof SentenceRepeatActivity); i++) phone.settle();
        System.out.println(phone.screen());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        dumpSpeech(phone.top().getWindow().getDecorView());
        phone.tap("btn_i_know");
        for (int i = 0; i < 12 && !shown(phone, "up_work_but"); i++) {
            phone.settle(2000);
        }
        System.out.println(phone.screen());
        phone.tap("up_work_but");
        for (int i = 0; i < 1; i++) {
            phone.settle(2000);
            System.out.println("---- r" + i);
            System.out.println(phone.screen());
        }
        System.out.println(Backend.server().calls());
        System.out.println("SUBMITTED " + Backend.server().store().submittedWorks(100001));
    }
}
