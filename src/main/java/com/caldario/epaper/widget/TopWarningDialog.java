/*
 * Untitled dialog that shows one warning string in the teacher-comment dialog style, setting the
 * text in onCreate.
 */
package com.caldario.epaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

public class TopWarningDialog extends Dialog {

    private TextView tv_warning_text;

    private String warningText;
    private Context context;

    /**
     * Only stores the text; it reaches the TextView when onCreate runs on first show.
     */
    public TopWarningDialog(Context context, String warning) {
        super(context, AppResources.StyleRes.dialog_teacher_comment);
        this.warningText = warning;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog_top_warning_msg);
        tv_warning_text = (TextView) findViewById(AppResources.IdRes.tv_warning_text);
        tv_warning_text.setText(warningText);
    }
}
