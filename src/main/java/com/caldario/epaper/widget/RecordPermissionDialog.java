/*
 * Dialog whose content text ends in a highlighted tail and which offers two actions. The button
 * opens the settings screen, and tapping the content opens an in-app FAQ page. Both actions close
 * the dialog afterwards. Both cast the stored context to Activity, so the context must be one.
 */
package com.caldario.epaper.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.epaper.util.ActivityNavigator;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;

public class RecordPermissionDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private TextView contentView;
	private TextView confirmButton;

	public RecordPermissionDialog(Context context) {
		super(context, AppResources.StyleRes.dialog_network_tips);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.LayoutRes.dialog_record_permissions);
		contentView = (TextView) findViewById(AppResources.IdRes.tx_dialog_content);
		confirmButton = (TextView) findViewById(AppResources.IdRes.tx_single_btn);
		contentView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		// The text comes from the layout, so the span applies to whatever the layout contains, and
		// that text must be at least six characters long. Example: a 30-character text is coloured
		// from index 24 to 30.
		String string = contentView.getText().toString();
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(AppResources.ColorRes.light_blue));
		SpannableStringBuilder builder = new SpannableStringBuilder(string);
		// highlight the last six characters of the content text
		builder.setSpan(colorSpan, string.length() - 6, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentView.setText(builder);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AppResources.IdRes.tx_single_btn) {
			Activity scxt = (Activity)context;
			ActivityNavigator.openSettings(AppResources.StringRes.go_back, scxt);
			dismiss();
		}else if (id == AppResources.IdRes.tx_dialog_content) {
		    // The FAQ address is the configured base URL plus an FAQ path, with the application's
		    // id passed as brandId.
		    String url = UrlConfig.BASE_URL+"FAQ/?brandId="+ EApplication.appId;
			ActivityLauncher.startFaq(AppResources.StringRes.go_back, (Activity) context, url, context.getResources().getString(AppResources.StringRes.faq));
			dismiss();
		}

	}
}
