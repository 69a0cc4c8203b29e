/*
 * Runs as a browser screen whose header gets a right button labelled as feedback, after the base
 * class's loadData. In debug mode the button shows a login prompt dialog; otherwise it opens the
 * feedback screen.
 */
package com.caldario.epaper.modules.me.ui;

import android.view.View;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BrowserActivity;

public class FAQActivity extends BrowserActivity {

    @Override
    public void loadData() {
        super.loadData();
        setRightBtnText("意见反馈", AppResources.ColorRes.color_light_green);
        setRightBtnListener(new RepeatClickListener() {

            @Override
            public void avertRepeatOnClick(View v) {
                if (AppConfig.isDebugMode) {
                    new LoginPromptHelper(FAQActivity.this).showDialog();
                } else {
                    ActivityLauncher.startIssueResp(AppResources.StringRes.go_back, FAQActivity.this);
                }
            }
        });
    }
}
