package com.caldario.mobilelib.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.caldario.mobilelib.AppResources;

/**
 * Modal download progress: spinner, message and a cancel button, which is hidden until the owner
 * shows it. Cancel cancels the dialog (its cancel and dismiss listeners run).
 */
public class DownloadProgressDialog extends Dialog {

	private TextView messageView;
	private View cancelButton;

	public DownloadProgressDialog(Context context) {
		super(context, AppResources.StyleRes.libs_cw_dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources.Layout.libs_download_progress_dialog);
		messageView = (TextView) findViewById(AppResources.Id.download_progress_message);
		cancelButton = findViewById(AppResources.Id.download_progress_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public View getCancelButton() {
		return cancelButton;
	}
}
