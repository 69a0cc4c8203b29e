/*
 * Title-less dialog that shows a single message supplied at construction.
 */
package com.caldario.epaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

public class NetworkTipsDialog extends Dialog {
	private TextView tipsView;
	private String message;
	private Context context;
	
	public NetworkTipsDialog(Context context,String message) {
		super(context,AppResources.StyleRes.dialog_network_tips);
		this.context = context;
		this.message = message;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before setContentView. The message is bound only here, when the
        // dialog is first created on show, so the text view is looked up then.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog_net_tips);
        tipsView = (TextView)findViewById(AppResources.IdRes.tx_tips);
        tipsView.setText(message);
    }
}
