/*
 * Lets the user turn three reading options on or off. Each option is stored as a shared-preference
 * boolean whose key is a fixed prefix plus the user id, so each user keeps separate settings. init
 * copies each stored value into the matching view's selected state. Every tap flips that state and
 * writes it back at once, so there is no separate save step. An intent flag picks an action
 * presentation: a drawn window background, no title bar or header, and a visible close button.
 * Otherwise the app theme and a title are used. Both back and close return RESULT_OK.
 */
package com.caldario.epaper.modules.me.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.caldario.epaper.AppResources;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.ui.BaseActivity;

/**
 * 阅读模式参数设置
 */
public class ReadSettingActivity extends BaseActivity {
    private View headerView;
    private ImageView playBackView;
    private ImageView assessView;
    private Button closeButton;
    private ImageView listenSpeakView;

    private boolean actionMode = false;

    @Override
    protected void preCreate() {
        super.preCreate();
        // Only the non-action mode applies the app theme; the action mode keeps the activity's
        // existing theme.
        actionMode = getIntent().getBooleanExtra("INTENT_FLAG_ACTION", false);
        if (!actionMode) {
            setTheme(AppResources.StyleRes.AppTheme);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports the same RESULT_OK as the close button, so the caller cannot tell the two
        // apart.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_read_setting;
    }

    @Override
    protected void findViews() {
        headerView = findViewById(AppResources.IdRes.tv_setting_header);
        playBackView = (ImageView) findViewById(AppResources.IdRes.iv_setting_play_back);
        assessView = (ImageView) findViewById(AppResources.IdRes.iv_setting_assess);
        closeButton = (Button) findViewById(AppResources.IdRes.btn_close_setting);
        listenSpeakView = (ImageView) findViewById(AppResources.IdRes.iv_setting_listen_speak);
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void initEvent() {
        headerView.setOnClickListener(clickListener);
        playBackView.setOnClickListener(clickListener);
        assessView.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        listenSpeakView.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every clicked view is flipped first, including the header and close button, and the
            // flipped state is what gets stored: an unselected assess view becomes selected and
            // true is saved.
            v.setSelected(!v.isSelected());
            int id = v.getId();
            if (id == AppResources.IdRes.iv_setting_play_back) {
                CWSys.setSharedBoolean("SHARE_KEY_PLAY_BACK_AUDIO" + getUserInfoBase().getUserId(), v.isSelected());
            } else if (id == AppResources.IdRes.iv_setting_assess) {
                CWSys.setSharedBoolean("SHARE_KEY_IS_ASSESS" + getUserInfoBase().getUserId(), v.isSelected());
            } else if (id == AppResources.IdRes.iv_setting_listen_speak) {
                CWSys.setSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + getUserInfoBase().getUserId(), v.isSelected());
            } else if (id == AppResources.IdRes.btn_close_setting) {
                // The close button only ends the screen; it has no preference of its own.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void init() {
        if (actionMode) {
            getWindow().setBackgroundDrawableResource(AppResources.DrawableRes.shape_repeat_read_setting_bg);
            hideTitleBar();
            closeButton.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
        } else {
            setTitleText(AppResources.StringRes.read_setting);
        }

        boolean isPlayBack = CWSys.getSharedBoolean("SHARE_KEY_PLAY_BACK_AUDIO" + getUserInfoBase().getUserId(), false);
        playBackView.setSelected(isPlayBack);

        boolean isAssess = CWSys.getSharedBoolean("SHARE_KEY_IS_ASSESS" + getUserInfoBase().getUserId(), false);
        assessView.setSelected(isAssess);

        // Unlike the other two options, which default to false, this one defaults to true, so it
        // starts on for a user with no stored value.
        boolean isPlayStemAudio = CWSys.getSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + getUserInfoBase().getUserId(), true);
        listenSpeakView.setSelected(isPlayStemAudio);
    }
}
