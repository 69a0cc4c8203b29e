/*
 * Untitled dialog that shows a single comment string; the text is stored at construction and put
 * into its TextView in onCreate.
 */
package com.caldario.epaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.libs.utils.CWLog;

public class TeacherCommentDialog extends Dialog {

    private TextView tv_teacher_comment;

    private String comment;
    private Context context;

    /**
     * The constructor only stores the text; views exist from onCreate onward, so the comment
     * appears when the dialog is first shown.
     */
    public TeacherCommentDialog(Context context, String comment) {
        super(context, AppResources.StyleRes.dialog_teacher_comment);
        CWLog.d("dialog", "######TeacherCommentDialog##########");
        this.comment = comment;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView; Android throws if a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog_teacher_comment);
        CWLog.d("dialog", "######onCreate##########");
        tv_teacher_comment = (TextView) findViewById(AppResources.IdRes.tv_teacher_comment);
        tv_teacher_comment.setText(comment);
    }
}
