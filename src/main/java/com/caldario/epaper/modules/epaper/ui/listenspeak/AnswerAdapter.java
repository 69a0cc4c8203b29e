/*
 * Backs a list view with one row per LswAnswer, showing a one-based answer number and a text for
 * its upload state. The list is held by reference and replaced through setAnswers. Both the
 * constructor and setAnswers turn null into an empty list, so getCount and getView never see null.
 * setAnswers does not notify the view, so callers must call notifyDataSetChanged afterwards.
 */
package com.caldario.epaper.modules.epaper.ui.listenspeak;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.LswAnswer;

import java.util.ArrayList;

/**
 * The answers whose scoring failed, one row each with its upload state.
 */
public class AnswerAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<LswAnswer> answers;

    public AnswerAdapter(Context context, ArrayList<LswAnswer> answers) {
        this.context = context;
        this.answers = answers == null ? new ArrayList<LswAnswer>() : answers;
    }

    public void setAnswers(ArrayList<LswAnswer> answers) {
        this.answers = answers == null ? new ArrayList<LswAnswer>() : answers;
    }

    @Override
    public int getCount() {
        return answers.size();
    }

    @Override
    public LswAnswer getItem(int position) {
        return answers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_retry_answer, parent, false);
        }
        LswAnswer answer = answers.get(position);
        TextView no = (TextView) convertView.findViewById(AppResources.IdRes.tv_answer_no);
        TextView state = (TextView) convertView.findViewById(AppResources.IdRes.tv_answer_state);
        // The number is the position plus one, e.g. row 0 reads as answer 1.
        no.setText(context.getString(AppResources.StringRes.ls_answer_no, position + 1));
        int stateRes;
        // Only SUCCESS and UPLOADING get their own text; any other state value, including an
        // unknown one, shows as failed.
        switch (answer.getUploadState()) {
            case LswAnswer.SUCCESS:
                stateRes = AppResources.StringRes.ls_upload_success;
                break;
            case LswAnswer.UPLOADING:
                stateRes = AppResources.StringRes.ls_uploading;
                break;
            default:
                stateRes = AppResources.StringRes.ls_upload_failed;
                break;
        }
        state.setText(stateRes);
        return convertView;
    }
}
