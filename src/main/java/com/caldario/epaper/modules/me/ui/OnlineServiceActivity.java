/*
 * Shows an online support chat in a browser screen and asks for confirmation before leaving it.
 * The activity registers itself as its own BrowserActivity action listener in preCreate, so
 * leaving is handled in onExit. There, OK runs a script in the page that closes the chat, then
 * dismisses the dialog and finishes, while Cancel only closes the dialog.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.DialogInterface;

import com.caldario.epaper.AppResources;
import com.caldario.mobilelib.ui.BrowserActivity;
import com.caldario.mobilelib.widget.CustomDialog;

public class OnlineServiceActivity extends BrowserActivity implements BrowserActivity.BrowserActionListener {

    @Override
    public void preCreate() {
        super.preCreate();
        setBrowserActionListener(this);
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onExit() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessage(AppResources.StringRes.confirm_end_online_service);
        dialog.setCancelable(true);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no web view the close script is skipped, but the activity still finishes.
                if (OnlineServiceActivity.this.getWebView() != null) {
                    OnlineServiceActivity.this.getWebView().loadUrl("javascript:Live800AppConnector.closeChat()");
                }
                dialog.dismiss();
                OnlineServiceActivity.this.finish();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
