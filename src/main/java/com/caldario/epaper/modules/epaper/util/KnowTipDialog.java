/*
 * A titleless dialog that cannot be cancelled, with a single acknowledgement button whose click
 * handler the caller supplies; nothing here dismisses it.
 */
package com.caldario.epaper.modules.epaper.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

public class KnowTipDialog extends Dialog {
    private TextView knowButton;

    public KnowTipDialog(Context context) {
        super(context, AppResources.StyleRes.BookcaseDialogStyle2);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(AppResources.LayoutRes.dialog_lsw_tips2);
        // Back presses and outside taps do not close the dialog, so the listener passed to
        // setKnowClickListener has to dismiss it.
        this.setCancelable(false);
        knowButton = (TextView) findViewById(AppResources.IdRes.btn_i_know);
    }

    public void setKnowClickListener(View.OnClickListener listener) {
        // A null listener is ignored and leaves any earlier handler in place.
        if (listener != null)
            knowButton.setOnClickListener(listener);
    }

}
