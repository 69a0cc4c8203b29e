package com.caldario.epaper.modules.epaper.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.adapter.GradeAdapter;
import com.caldario.epaper.modules.epaper.bean.ChooseGradeBean;

import java.util.List;

/**
 * 选择年级: the grades in a grid dropping from the top of the book list. A tap goes to the listener
 * with the cell's position in the given list.
 */
public class GradeChooseDialog extends Dialog {

    public GradeChooseDialog(Context context, List<ChooseGradeBean> grades,
                             AdapterView.OnItemClickListener itemClickListener) {
        super(context, AppResources.StyleRes.BookcaseDialogStyle2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog_grade_choose);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        GridView gridView = (GridView) findViewById(AppResources.IdRes.gv_grade_choose);
        gridView.setAdapter(new GradeAdapter(grades));
        gridView.setOnItemClickListener(itemClickListener);
    }
}
