/*
 * Shows a grid with one numbered cell per entry of a list of done flags and hands the user's
 * choice to an optional listener. The inner adapter reads the same list the dialog was built with.
 * The grid tap and the next button each dismiss the dialog first and then call the listener, if
 * one has been set. A cell reports its position with false, and the button reports -1 with true.
 */
package com.caldario.epaper.modules.epaper.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

import java.util.List;

/**
 * 答题卡: one cell per big question, marked done or not done. A cell tap reports its position
 * (isNextButton false); the button below reports isNextButton true. Either closes the dialog.
 */
public class QuestionPickerDialog extends Dialog {

    /**
     * Kept by reference, not copied; the adapter reads it whenever the grid draws, so its size
     * sets the cell count.
     */
    private List<Boolean> doneFlags;
    private OnQuestionPickListener onQuestionPickListener;

    public QuestionPickerDialog(Context context, List<Boolean> doneFlags) {
        super(context, AppResources.StyleRes.BookcaseDialogStyle2);
        this.doneFlags = doneFlags;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutRes.dialog_question_picker);
        GridView gridView = (GridView) findViewById(AppResources.IdRes.gv_question_picker);
        gridView.setAdapter(new PickerAdapter());
        // Position is the index into doneFlags, e.g. the third cell, labelled 3, reports 2.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (onQuestionPickListener != null) {
                    onQuestionPickListener.onQuestionPicked(position, false);
                }
            }
        });
        findViewById(AppResources.IdRes.btn_question_picker_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onQuestionPickListener != null) {
                    // No cell applies, so the position is -1; a listener must check isNextButton
                    // before using it as an index.
                    onQuestionPickListener.onQuestionPicked(-1, true);
                }
            }
        });
    }

    public void setOnQuestionPickListener(OnQuestionPickListener onQuestionPickListener) {
        this.onQuestionPickListener = onQuestionPickListener;
    }

    public interface OnQuestionPickListener {
        void onQuestionPicked(int position, boolean isNextButton);
    }

    private class PickerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list gives an empty grid instead of failing.
            return doneFlags == null ? 0 : doneFlags.size();
        }

        @Override
        public Object getItem(int position) {
            return doneFlags.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The grid reuses cells, so the text, colour and background of the label are all
                // set again below and nothing carries over from a recycled cell.
                convertView = View.inflate(getContext(), AppResources.LayoutRes.item_answer_card, null);
            }
            TextView label = (TextView) convertView.findViewById(AppResources.IdRes.tv_ques_no);
            // Comparing against Boolean.TRUE treats a null entry as not done.
            boolean done = Boolean.TRUE.equals(doneFlags.get(position));
            label.setText(String.valueOf(position + 1));
            label.setTextColor(getContext().getResources().getColor(done ? AppResources.ColorRes.blue : AppResources.ColorRes.answer_card_item_border));
            label.setBackgroundResource(done ? AppResources.DrawableRes.shape_answer_card_pressed : AppResources.DrawableRes.shape_answer_card);
            return convertView;
        }
    }
}
