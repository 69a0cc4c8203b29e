package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Microphone;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class I9ScratchTest {
    static String last = "";
    static boolean fullShown, submitted;
    static void show(Phone phone, long t0) {
        String s = phone.screen();
        StringBuilder b = new StringBuilder();
        for (String line : s.split("\n")) {
            if (line.contains("\"") && !line.contains("\"\"") ) b.append(line.trim()).append(" | ");
            if (line.startsWith("==") || line.startsWith("--")) b.append(line.trim()).append(" | ");
        }
        String now = b.toString();
        if (!now.equals(last)) {
            System.out.println("@" + (System.currentTimeMillis() - t0) + " toast=" + phone.toast() + " :: " + now);
            last = now;
        }
    }
    static boolean tryTap(Phone phone, String text) {
        try {
            View v = phone.find(text);
            if (v != null && v.isEnabled() && v.isShown() && !v.isSelected()) { phone.tap(text); return true; }
        } catch (RuntimeException e) { }
        return false;
    }
    @Test
    public void run() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Microphone.hear(new File("stubs/server/data/packages/10001/100011/resource/media/ls_morning.wav"));
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "Unit 1 听说模拟");
        phone.tap("cw_dialog_button_ok");
        for (int i = 0; i < 10 && phone.top() instanceof MainActivity; i++) {
            phone.settle();
        }
        phone.setPatience(300);
        long t0 = System.currentTimeMillis();
        long end = t0 + 90000;
        while (System.currentTimeMillis() < end && phone.top() != null) {
            phone.settle();
            show(phone, t0);
            if (phone.top() != null && phone.top().getClass().getSimpleName().startsWith("Short") && !fullShown && System.currentTimeMillis() - t0 > 29000) { fullShown = true; System.out.println(phone.screen()); }
            tryTap(phone, "暂不设置");
            tryTap(phone, "继续下载");
            tryTap(phone, "A. Hello.");
            if (phone.top() != null && phone.top().getClass().getSimpleName().startsWith("Short")) {
                try { phone.tapIn("rv_short_dialogue", 1, "B. Yellow."); } catch (RuntimeException e) { }
                try { phone.tapIn("rv_short_dialogue", 2, "B. Three."); } catch (RuntimeException e) { }
            }
            if (phone.top() != null && phone.top().getClass().getSimpleName().startsWith("LswRedo") && !submitted) {
                submitted = true; phone.tap("btn_commit_homework");
            }
            try {
                View v = phone.top().getWindow().getDecorView().findFocus();
                if (v instanceof EditText && v.isEnabled() && ((EditText) v).getText().length() == 0) { ((EditText) v).setText("nine"); }
            } catch (RuntimeException e) { }
        }
    }

    @Test
    public void cat() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Microphone.hear(new File("stubs/server/data/packages/10001/100011/resource/media/ls_morning.wav"));
        Phone phone = com.caldario.epaper.modules.epaper.ui.Books.login();
        com.caldario.epaper.modules.epaper.ui.Books.openFromDesk(phone, 0);
        com.caldario.epaper.modules.epaper.ui.Books.waitFor(phone, () -> phone.screen().contains("Lesson 1 Hello"));
        phone.tap("Lesson 1 Hello");
        tryTap(phone, "继续下载");
        com.caldario.epaper.modules.epaper.ui.Books.waitFor(phone, () -> phone.top() instanceof com.caldario.epaper.modules.epaper.ui.NewContentActivity);
        System.out.println(phone.screen());
        phone.item("list_view", 1);
        phone.setPatience(300);
        long t0 = System.currentTimeMillis();
        long end = t0 + 60000;
        while (System.currentTimeMillis() < end && phone.top() != null) {
            phone.settle();
            show(phone, t0);
            tryTap(phone, "暂不设置");
            tryTap(phone, "继续下载");
            tryTap(phone, "我知道了");
            tryTap(phone, "A. Apples.");
            tryTap(phone, "B. Bananas.");
            if (phone.top() != null && phone.top().getClass().getSimpleName().startsWith("LswRedo") && !submitted) {
                submitted = true; phone.tap("btn_commit_homework");
            }
        }
    }

    @Test
    public void redo() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Microphone.hear(new File("stubs/server/data/packages/10001/100011/resource/media/ls_morning.wav"));
        Phone phone = HomeworkTab.login("13800000001", "abc123");
        HomeworkTab.tapRow(phone, (ExpandableListView) phone.find("my_work_exlistv"), "Unit 1 听说模拟");
        phone.setPatience(300);
        long t0 = System.currentTimeMillis();
        long end = t0 + 60000;
        while (System.currentTimeMillis() < end && !(phone.top() instanceof LswRedoActivity)) {
            phone.settle();
            show(phone, t0);
            tryTap(phone, "暂不设置");
            tryTap(phone, "继续下载");
            tryTap(phone, "A. Hello.");
            tryTap(phone, "跳过");
            tryTap(phone, "下一题");
            tryTap(phone, "完成录音");
            tryTap(phone, "提交");
        }
        phone.settle();
        com.caldario.epaper.modules.cordva.WebPage page = com.caldario.epaper.modules.cordva.WebPage.loaded(phone.top());
        String id = page.call("GetJsonData", new org.json.JSONObject().put("source", 3));
        System.out.println("GetJsonData -> " + String.valueOf(page.awaitAnswer(phone, id)).substring(0, 100));
        id = page.call("getDoWorkInfo", new org.json.JSONObject().put("source", 3));
        System.out.println("getDoWorkInfo -> " + page.awaitAnswer(phone, id));
        String redo = page.call("reformQuestion", new org.json.JSONObject().put("source", 3).put("index", 1));
        end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && page.answer(redo) == null) {
            phone.settle();
            show(phone, t0);
            tryTap(phone, "暂不设置");
        }
        System.out.println("reformQuestion -> " + page.answer(redo));
        System.out.println(phone.screen());
    }
}
