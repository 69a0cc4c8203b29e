/*
 * Titleless dialog that cannot be cancelled, showing a stem text and two buttons whose handlers
 * the caller supplies; a null listener is ignored and leaves any earlier handler.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

public class SettingTipDialog extends Dialog {
    private TextView stemText;

    public SettingTipDialog(Context context) {
        super(context, AppResources.StyleRes.BookcaseDialogStyle2);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(AppResources.LayoutRes.dialog_lsw_tips);
        // Back presses and outside taps do not close it, so the button listeners have to dismiss
        // it.
        this.setCancelable(false);
        stemText = (TextView) findViewById(AppResources.IdRes.tx_question_stem);
    }

    public void setStem(String stem) {
        stemText.setText(stem);
    }

    public void setGoToSettingListener(View.OnClickListener listener) {
        // The button is looked up again on every call rather than cached.
        if (listener != null)
            findViewById(AppResources.IdRes.btn_go_to_setting).setOnClickListener(listener);
    }

    public void setNotGoToSettingListener(View.OnClickListener listener) {
        if (listener != null)
            findViewById(AppResources.IdRes.btn_not_go_to_setting).setOnClickListener(listener);
    }
}
