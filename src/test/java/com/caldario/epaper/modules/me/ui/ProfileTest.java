package com.caldario.epaper.modules.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.caldario.epaper.ui.NewLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Backend;
import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** The profile's name row opens the rename screen; the new name is saved on the server and shown. */
    @Test
    public void renameFromProfile() {
        Phone phone = MeTab.open();
        phone.tap("img_user_avatar");
        phone.tap("my_info_name_layout");
        phone.type("et_user_name", "张晓明");
        phone.tap("保存");
        assertEquals(MyInfoActivity.class, phone.top().getClass());
        assertEquals("张晓明", MeTab.text(phone, "my_info_name"));
        assertEquals("张晓明", Backend.server().store().user(MeTab.USER).realName);
    }

    /**
     * Changing the password: mismatched new passwords are refused before the server is asked, a wrong current
     * password by the server; a right one changes it and logs out, and the new password then logs in.
     */
    @Test
    public void changePassword() {
        try {
            changePasswordOf(MeTab.open());
        } finally {
            Backend.server().store().user(MeTab.USER).password = "abc123"; // the other tests log in with it
        }
    }

    private static void changePasswordOf(Phone phone) {
        phone.tap("img_user_avatar");
        phone.tap("setting_modify_password");
        phone.type("modify_password_current", "abc123");
        phone.type("modify_password_new", "abc456x");
        phone.type("modify_password_confirm_new", "abc456y");
        phone.tap("btn_confirm");
        assertEquals("两次输入的新密码不一致", phone.toast());
        assertFalse(Backend.server().calls().contains("GET /v1/user/modifyPassword"));

        phone.type("modify_password_current", "abc124");
        phone.type("modify_password_confirm_new", "abc456x");
        phone.tap("btn_confirm");
        assertEquals("当前密码不正确", phone.toast());
        assertEquals("abc123", Backend.server().store().user(MeTab.USER).password);

        phone.type("modify_password_current", "abc123");
        phone.tap("btn_confirm");
        phone.tap("cw_dialog_button_ok");
        assertEquals(NewLoginActivity.class, phone.top().getClass());
        phone.type("loginAccount", "13800000001");
        phone.type("edt_loginPassword", "abc456x");
        phone.tap("loginLogin");
        MeTab.awaitMain(phone);
    }

    /** The bound phone (李小红's) is changed through the bind-phone screen's change mode with a code from the server. */
    @Test
    public void changePhone() {
        Phone phone = MeTab.open("13800000002", "abc456");
        phone.tap("img_user_avatar");
        phone.tap("binded_phone_number");
        phone.tap("modify_your_phone_btn");
        phone.type("et_phone_number", "13800000009");
        phone.tap("tv_get_verity_code");
        phone.type("et_verity_code", Backend.server().store().lastSmsCode("13800000009"));
        phone.tap("btn_confirm");
        assertEquals(MyInfoActivity.class, phone.top().getClass());
        assertEquals("13800000009", MeTab.text(phone, "phone_number_tv"));
        assertEquals("13800000009", Backend.server().store().user(100002).mobile);
    }
}
