/*
 * Shows the phone number already bound to the account, received in the INTENT_FLAG_STR extra, and
 * offers a button that leads to binding a new number. loadData reads the extra and fills the
 * label. A click, guarded against repeats, opens the bind-phone screen and closes this one.
 * loadData must run before any click, since the click handler reads phoneNumber.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;

public class ModifyMyPhoneActivity extends BaseActivity {

    private TextView bindPhoneText;
    private ViewGroup container;
    private ViewGroup phoneLayout;
    private Button submitButton;
    private final int defaultFlag = 1;
    private String phoneNumber;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_modify_phone;
    }

    @Override
    protected void findViews() {
        container = (ViewGroup) findViewById(AppResources.IdRes.modify_container);
        phoneLayout = (ViewGroup) findViewById(AppResources.IdRes.modify_phone_linearconner);
        bindPhoneText = (TextView) findViewById(AppResources.IdRes.tv_your_bind_phone);
        submitButton = (Button) findViewById(AppResources.IdRes.modify_your_phone_btn);
    }

    @Override
    protected void initEvent() {
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * RepeatClickListener filters out rapid repeated taps before avertRepeatOnClick runs.
     */
    private View.OnClickListener clickListener = new RepeatClickListener() {
        @Override
        public void avertRepeatOnClick(View view) {
            if (view.getId() == AppResources.IdRes.modify_your_phone_btn) {
                // The bind-phone screen opens only when a non-empty number was received.
                if (!phoneNumber.isEmpty()) {
                    modifyPhone(phoneNumber);
                }
            }
        }
    };

    @Override
    protected void init() {
        setValideSource(true);
        setTitleText(getResources().getString(AppResources.StringRes.binded_phone));
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                finish();
            }
        });
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNumber = intent.getStringExtra("INTENT_FLAG_STR");
        }
        // isEmpty is called directly on the extra, so the launching code must supply
        // INTENT_FLAG_STR.
        if (!phoneNumber.isEmpty()) {
            // The label reads the your_phone_number resource text followed directly by the number.
            bindPhoneText.setText(getResources().getString(AppResources.StringRes.your_phone_number) + phoneNumber);
        }
    }

    private void modifyPhone(String phone) {
        // The bind-phone screen receives an empty string and "4", and this screen then finishes so
        // it is removed from the back stack.
        ActivityLauncher.startBindPhone(AppResources.StringRes.go_back, this, "", "4");
        finish();
    }
}
