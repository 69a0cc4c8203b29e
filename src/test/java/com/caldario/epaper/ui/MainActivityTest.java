/*
 * Logs in through HomeworkTab and checks MainActivity's tab switching, the server calls made at
 * start, and back-key handling. It also checks the study-settings dialog that a settings jump
 * shows. Each test stores its Phone in a field so that quit() can close it after the test,
 * whatever the outcome. The tab checks read the static MainActivity.currentFragment, together with
 * each tab's selected state and the visibility of its fragment.
 */
package com.caldario.epaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.ui.BookDeskFragment;
import com.caldario.epaper.modules.me.ui.HomeworkTab;
import com.caldario.epaper.modules.me.ui.MeFragment;
import com.caldario.epaper.modules.me.ui.MyWorkFragment;
import com.caldario.epaper.modules.me.ui.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import phone.Backend;
import phone.Phone;
import server.WorkApi;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This stays null when login throws before assignment, which is why quit() checks it.
     */
    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    /** After login the homework tab shows; the tabs switch the fragments; the start calls reach the server quietly. */
    @Test
    public void tabsSwitchAndStartCallsReachTheServer() {
        phone = HomeworkTab.login("13800000001", "abc123");
        // currentFragment is static, so it names the fragment shown by whichever MainActivity last
        // switched tabs.
        assertTrue(MainActivity.currentFragment instanceof MyWorkFragment);
        assertTrue(phone.find("tv_homework").isSelected());

        phone.tap("main_tab2");
        assertTrue(MainActivity.currentFragment instanceof BookDeskFragment);
        assertFalse(MainActivity.currentFragment.isHidden());
        // The homework fragment stays attached and is only hidden while another tab shows.
        assertTrue(HomeworkTab.fragment(phone).isHidden());
        assertTrue(phone.find("tv_dzb").isSelected());
        assertFalse(phone.find("tv_homework").isSelected());
        // The tab icon must be made from the pressed drawable resource, not just marked selected.
        assertEquals(AppResources.DrawableRes.main_tab_book_desk_press,
                shadowOf(((ImageView) phone.find("tab_img_bookdesk")).getDrawable()).getCreatedFromResId());

        phone.tap("main_tab4");
        assertTrue(MainActivity.currentFragment instanceof MeFragment);
        assertTrue(phone.find("tv_wo").isSelected());
        phone.tap("main_tab1");
        // Returning to tab 1 reuses the same fragment instance rather than creating a new one.
        assertSame(HomeworkTab.fragment(phone), MainActivity.currentFragment);
        assertFalse(HomeworkTab.fragment(phone).isHidden());

        List<String> calls = Backend.server().calls();
        // The server records calls as "METHOD path", so the check is a plain string match.
        assertTrue(calls.toString(), calls.contains("GET /v1/jfyservice/getServiceState"));
        assertTrue(calls.toString(), calls.contains("GET /v1/repos/hybrid/v1805_2_6"));
        // The server holds an empty push id for user 100001.
        assertEquals("", Backend.server().area(WorkApi.class).pushId(100001)); // the push stand-in gives no id
        assertNull(phone.openDialog());
    }

    /** The jump-source extra picks the tab; back leaves such a screen, while on the home screen it moves the app back. */
    @Test
    public void jumpSourcePicksTheTabAndBackMovesTheTaskBack() {
        phone = HomeworkTab.login("13800000001", "abc123");
        MainActivity home = (MainActivity) phone.top();
        // A second MainActivity with jump source 103 must come up on the book desk tab.
        phone.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("INTENT_FLAG_SETTING_JUMP_SOURCE", 103));
        assertTrue(MainActivity.currentFragment instanceof BookDeskFragment);
        assertTrue(phone.find("tv_dzb").isSelected());

        // The first back closes the jump-started screen, leaving the original home activity on
        // top.
        pressBack();
        assertSame(home, phone.top());
        // Back on the home screen keeps home on top and does not finish it.
        pressBack();
        assertSame(home, phone.top());
        assertFalse(home.isFinishing());
    }

    /** Opened from the listen-speak "go to settings" tip, the study settings show once, not again back from a child screen. */
    @Test
    public void settingJumpShowsTheStudySettingsOnce() {
        phone = HomeworkTab.login("13800000001", "abc123");
        // MainActivity is started with the same arguments the listen-speak screen passes.
        ActivityLauncher.startMain(phone.top(), AppResources.StringRes.go_back, 1014, 101); // as NewListenSpeakActivity does
        phone.settle();
        assertTrue(MainActivity.currentFragment instanceof MeFragment);
        assertNotNull(phone.openDialog());
        phone.tap("btn_close_setting");
        assertNull(phone.openDialog());

        // After a trip to SettingActivity and back, the dialog must not reappear.
        phone.tap("btn_go_to_setting");
        assertEquals(SettingActivity.class, phone.top().getClass());
        phone.tap("go_back_title");
        assertTrue(phone.top() instanceof MainActivity);
        assertNull(phone.screen(), phone.openDialog());
    }

    /**
     * Sends a full key-down and key-up pair to the top activity, then settles so any activity that
     * was started or finished is applied before the caller reads top().
     */
    private void pressBack() {
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        phone.settle();
    }
}
