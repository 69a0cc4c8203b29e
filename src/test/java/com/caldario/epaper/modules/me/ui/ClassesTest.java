package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.ui.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import com.caldario.epaper.modules.me.ui.clazz.ClassDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ClassesTest {

    /**
     * Profile → my classes → a class's detail → change class by the teacher's phone → join another of the teacher's
     * classes: the server moves the student, the screens close back to the profile, which shows the new class, and
     * the class-change broadcast makes the Me tab show it too.
     */
    @Test
    public void changeClassByTeacherPhone() {
        Phone phone = MeTab.open();
        Activity main = phone.top();
        phone.tap("img_user_avatar");
        phone.tap("my_info_class_layout");
        phone.item("class_list", 0);
        assertEquals(ClassDetailActivity.class, phone.top().getClass());
        assertEquals("王老师", MeTab.text(phone, "tv_teacher_name"));
        assertEquals("2", MeTab.text(phone, "tv_class_member_count"));
        phone.tap("btn_change_class");
        phone.type("edt_phone_num", "13900000001");
        phone.tap("btn_confirm");
        phone.tapIn("class_list", 1, "加入班级");
        phone.tap("cw_dialog_button_ok");
        assertEquals(MyInfoActivity.class, phone.top().getClass());
        assertEquals("三年级(2)班", MeTab.text(phone, "my_info_class"));
        // the broadcast has reached the main screen under the profile
        TextView mainSchoolClass = (TextView) main.findViewById(R.id.tx_school_class);
        assertEquals("示例实验小学  三年级(2)班", mainSchoolClass.getText().toString());
        assertTrue(isStudent(3002) && !isStudent(3001));
    }

    /**
     * A student with no class joins one by its class number from the homework tab: a wrong number is refused with
     * the server's word, the right one shows the class and its school, and joining makes it the student's class.
     */
    @Test
    public void joinClassByNumber() {
        Phone phone = MeTab.open("13800000004", "abc000");
        phone.tap("main_tab1");
        phone.tap("btn_join_class");
        assertEquals(JoinClassActivity.class, phone.top().getClass());
        phone.type("join_class_et", "401402");
        phone.tap("加入");
        assertEquals("班级号不存在，请向老师核对", phone.toast());
        assertNull(phone.openDialog());

        phone.type("join_class_et", "401401");
        phone.tap("加入");
        phone.find("\n示例第二小学\n");
        phone.tap("cw_dialog_button_ok");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("四年级(1)班", EApplication.getInstance().getDefaultClazz().getClassName());
        JsonArray students = Backend.server().store().clazz(3003).getAsJsonArray("studentIds");
        assertEquals(1, students.size());
        assertEquals(100004, students.get(0).getAsLong());
    }

    /** The profile's school row lists the schools from the server; the one chosen becomes the user's school. */
    @Test
    public void chooseSchool() {
        Phone phone = MeTab.open();
        phone.tap("img_user_avatar");
        phone.tap("my_info_school_layout");
        assertEquals(ChooseSchoolActivity.class, phone.top().getClass());
        phone.item("lv_choose_school", 1);
        phone.tap("确定");
        assertEquals(MyInfoActivity.class, phone.top().getClass());
        assertEquals("示例第二小学", MeTab.text(phone, "my_info_school"));
        assertEquals(502, EApplication.getInstance().getChosenSchool().getSchoolId());
    }

    private static boolean isStudent(long classId) {
        for (JsonElement id : Backend.server().store().clazz(classId).getAsJsonArray("studentIds")) {
            if (id.getAsLong() == MeTab.USER) {
                return true;
            }
        }
        return false;
    }
}
