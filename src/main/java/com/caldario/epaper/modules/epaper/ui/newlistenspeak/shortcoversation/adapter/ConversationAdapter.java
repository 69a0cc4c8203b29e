/*
 * Shows the big stem of a ModuleSet followed by a private copy of the questions, so adapter
 * position n maps to questions.get(n - 1). setCurrentPosition redraws every row, so only the row
 * at currentPosition is selected and has enabled options. A click goes through choose. choose
 * writes the option id into the first AnswerContent of that question's LswAnswer, marks it
 * answered, redraws the row and calls the OnAnswerChangeListener. On bind, the shown choice is
 * read back from the same LswAnswer.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.shortcoversation.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.ModuleSet;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.Questions;

import java.util.ArrayList;
import java.util.List;

/**
 * The short dialogue as a list: position 0 is the big stem of the part, position n the n-th
 * question with its options. Only the question at the current position can be answered; a choice
 * is written into the question's LswAnswer and reported to the listener.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * position is the adapter position, one above the question's index in the list.
     */
    public interface OnAnswerChangeListener {
        void onAnswerChanged(LswAnswer answer, int position);
    }

    private static final int TYPE_STEM = 0;
    private static final int TYPE_QUESTION = 1;
    /**
     * Labels rows by index; from index 26 on, a row shows its 1-based number.
     */
    private static final String[] LABELS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};

    private final Context context;
    private ModuleSet moduleSet;
    /**
     * The adapter owns this list, so later edits to the list passed in do not change the rows; the
     * Questions objects and their LswAnswer are shared and changed by choose.
     */
    private final List<Questions> questions = new ArrayList<Questions>();
    /**
     * Position that may be answered; the initial 0 is the stem, so no question row is enabled
     * until it is moved.
     */
    private int currentPosition = 0;
    private OnAnswerChangeListener onAnswerChangeListener;

    public ConversationAdapter(Context context) {
        this.context = context;
    }

    public void setOnAnswerChangeListener(OnAnswerChangeListener listener) {
        this.onAnswerChangeListener = listener;
    }

    /**
     * A null question list shows the big stem alone.
     */
    public void setData(ModuleSet moduleSet, List<Questions> questions) {
        this.moduleSet = moduleSet;
        this.questions.clear();
        if (questions != null) {
            this.questions.addAll(questions);
        }
        // A full rebind is needed because the row count and every row's content may change.
        notifyDataSetChanged();
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        // Every row is rebound, so both the old and new current rows update their selected and
        // enabled state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The stem row is always there, so a null or empty question list gives a count of 1.
        return 1 + questions.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_STEM : TYPE_QUESTION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_STEM) {
            return new StemHolder(inflater.inflate(AppResources.LayoutRes.item_conversation_stem, parent, false));
        }
        return new QuestionHolder(inflater.inflate(AppResources.LayoutRes.item_conversation_question, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The stem row takes the selected state when currentPosition is 0.
        boolean current = position == currentPosition;
        if (holder instanceof StemHolder) {
            TextView stem = ((StemHolder) holder).stem;
            stem.setText(moduleSet == null || moduleSet.getContent() == null ? "" : moduleSet.getContent());
            stem.setSelected(current);
            return;
        }
        bindQuestion((QuestionHolder) holder, position, current);
    }

    private void bindQuestion(QuestionHolder holder, final int position, boolean current) {
        final Questions question = questions.get(position - 1);
        String body = question.getTrunk() == null || question.getTrunk().getBody() == null ? "" : question.getTrunk().getBody();
        // Without a sort the number is the adapter position, so position 3 shows "3、".
        String sort = TextUtils.isEmpty(question.getSort()) ? String.valueOf(position) : question.getSort();
        holder.stem.setText(sort + "、" + body);
        holder.itemView.setSelected(current);
        // Holders are recycled, so old option rows go before any return; a question without
        // options shows only its stem.
        holder.options.removeAllViews();
        List<OptionInfo> options = question.getOptions();
        if (options == null) {
            return;
        }
        String chosenId = chosenOptionId(question.getLswAnswer());
        for (int i = 0; i < options.size(); i++) {
            final OptionInfo option = options.get(i);
            TextView row = (TextView) LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_listen_speak_option,
                    holder.options, false);
            String text = "";
            if (option.getValue() != null && !option.getValue().isEmpty() && option.getValue().get(0) != null
                    && option.getValue().get(0).getBody() != null) {
                text = option.getValue().get(0).getBody();
            }
            row.setText((i < LABELS.length ? LABELS[i] : String.valueOf(i + 1)) + ". " + text);
            row.setSelected(option.getId() != null && option.getId().equals(chosenId));
            // Rows away from currentPosition are disabled, so their click listener does not fire
            // and only the current question takes a choice.
            row.setEnabled(current);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(question, option, position);
                }
            });
            holder.options.addView(row);
        }
    }

    /**
     * A null, unanswered or empty answer shows no choice; otherwise the first AnswerContent's
     * content is the option id.
     */
    private String chosenOptionId(LswAnswer answer) {
        if (answer == null || !answer.isAnswer() || answer.getAnswerContents() == null || answer.getAnswerContents().isEmpty()) {
            return null;
        }
        return answer.getAnswerContents().get(0).getContent();
    }

    private void choose(Questions question, OptionInfo option, int position) {
        LswAnswer answer = question.getLswAnswer();
        // A question without an LswAnswer takes no choice: nothing is stored, redrawn or reported.
        if (answer == null) {
            return;
        }
        // An empty content list gets one new AnswerContent so index 0 exists; a repeated choice
        // overwrites the previous id.
        if (answer.getAnswerContents() == null || answer.getAnswerContents().isEmpty()) {
            List<AnswerContent> contents = new ArrayList<AnswerContent>();
            contents.add(new AnswerContent());
            answer.setAnswerContents(contents);
        }
        answer.getAnswerContents().get(0).setContent(option.getId());
        answer.setAnswer(true);
        // Rebinding this row lets chosenOptionId move the selection to the new option.
        notifyItemChanged(position);
        if (onAnswerChangeListener != null) {
            onAnswerChangeListener.onAnswerChanged(answer, position);
        }
    }

    static class StemHolder extends RecyclerView.ViewHolder {
        TextView stem;

        StemHolder(View itemView) {
            super(itemView);
            stem = (TextView) itemView.findViewById(AppResources.IdRes.big_question_stem);
        }
    }

    static class QuestionHolder extends RecyclerView.ViewHolder {
        TextView stem;
        LinearLayout options;

        QuestionHolder(View itemView) {
            super(itemView);
            stem = (TextView) itemView.findViewById(AppResources.IdRes.small_question_stem_tv);
            options = (LinearLayout) itemView.findViewById(AppResources.IdRes.options_layout);
        }
    }
}
