/*
 * Shows a static screen for the reading tip text colour. It only inflates its layout and sets the
 * title, with no views, events or data of its own.
 */
package com.caldario.epaper.modules.me.ui;

import com.caldario.epaper.AppResources;
import com.caldario.mobilelib.ui.BaseActivity;

public class ReadTipColorActivity extends BaseActivity {

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_read_tip_color;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void init() {
        setTitleText(AppResources.StringRes.tip_text_color);
    }

    @Override
    protected void loadData() {

    }

}
