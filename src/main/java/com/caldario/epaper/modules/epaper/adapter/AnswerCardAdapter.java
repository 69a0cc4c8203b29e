/*
 * Supplies the rows of an answer-card list from a list of label strings and highlights one
 * position as selected. Callers change the highlight with setSelected, which does not refresh the
 * view, so the new highlight appears only once the rows are bound again.
 */
package com.caldario.epaper.modules.epaper.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldario.epaper.AppResources;

import java.util.List;

public class AnswerCardAdapter extends BaseAdapter {

    private Activity     activity;
    private List<String> labels;
    /**
     * Position of the highlighted row. It starts at 0, so the first label is highlighted until
     * another position is set.
     */
    private int          selected = 0;

    public AnswerCardAdapter(Activity activity, List<String> labels) {
        super();
        this.activity = activity;
        this.labels = labels;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnswerCardHolder h = null;
        if (null == convertView) {
            h = new AnswerCardHolder();
            convertView = View.inflate(activity, AppResources.LayoutRes.item_answer_card, null);
            h.label = (TextView) convertView.findViewById(AppResources.IdRes.tv_ques_no);
            convertView.setTag(h);
        }else{
            h = (AnswerCardHolder) convertView.getTag();
        }
        // Text color and background follow the same test. With selected at 2, the row at position
        // 2 gets blue text and the pressed shape, and every other row gets the border color and
        // the plain shape. Both are set on every bind because a recycled view may still carry the
        // previous row's style.
        h.label.setTextColor(activity.getResources().getColor(selected == position ? AppResources.ColorRes.blue : AppResources.ColorRes.answer_card_item_border));
        h.label.setText(labels.get(position));
        h.label.setBackgroundResource(selected == position ? AppResources.DrawableRes.shape_answer_card_pressed : AppResources.DrawableRes.shape_answer_card);
        return convertView;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class AnswerCardHolder {
        TextView label;
    }


}
