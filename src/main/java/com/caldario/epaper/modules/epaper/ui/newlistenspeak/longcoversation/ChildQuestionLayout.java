/*
 * Builds the view for one child choice question. The constructor inflates the layout and finds the
 * stem and option container. bindQuestion fills them from a Questions and its saved LswAnswer.
 * Each row's click selects that row alone and forwards the choice to the OnChildCheckListener.
 * Every bind rebuilds the rows, so optionViews holds just the rows on screen, which both the click
 * handlers and setChildEnabled walk. The listener is read at click time, so it may be set before
 * or after binding.
 */
package com.caldario.epaper.modules.epaper.ui.newlistenspeak.longcoversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.dbbean.AnswerContent;
import com.caldario.epaper.modules.dbbean.LswAnswer;
import com.caldario.epaper.modules.epaper.bean.OptionInfo;
import com.caldario.epaper.modules.epaper.bean.Questions;

import java.util.ArrayList;
import java.util.List;

/**
 * One child choice question of a long dialogue: its stem and one row per option (A, B, ...).
 * Choosing a row reports the question and the option to the listener.
 */
public class ChildQuestionLayout extends LinearLayout {

    public interface OnChildCheckListener {
        /**
         * @param question       the child question
         * @param versionId      its version id
         * @param optionId       the id of the chosen option
         * @param optionCount    how many options the question has
         * @param childIndex     the number of the child, from 0
         */
        void onChildCheck(Questions question, String versionId, String optionId, int optionCount, int childIndex);
    }

    /**
     * Labels rows by index; from index 26 on, a row shows its 1-based number instead, so index 26
     * is shown as "27. ".
     */
    private static final String[] LABELS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};

    private TextView stemView;
    private LinearLayout optionContainer;
    /**
     * Rows of the latest bind in display order; bindQuestion clears and refills it so selection
     * and enabling reach only current rows.
     */
    private final List<TextView> optionViews = new ArrayList<TextView>();
    /**
     * May stay null; a click then only moves the selection.
     */
    private OnChildCheckListener listener;

    public ChildQuestionLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_child_question, this);
        stemView = (TextView) findViewById(AppResources.IdRes.child_question_stem);
        optionContainer = (LinearLayout) findViewById(AppResources.IdRes.options_layout);
    }

    public void setOnChildCheckListener(OnChildCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the question numbered titleIndex (from 0). A saved answer marks the option it chose.
     */
    public void bindQuestion(final Questions question, final int titleIndex, LswAnswer answer) {
        // A missing trunk or body gives an empty stem text rather than "null".
        String body = question.getTrunk() == null ? "" : question.getTrunk().getBody();
        // Without a sort the number is titleIndex + 1, so titleIndex 0 shows as "1、" followed by
        // the body.
        String sort = TextUtils.isEmpty(question.getSort()) ? String.valueOf(titleIndex + 1) : question.getSort();
        stemView.setText(sort + "、" + (body == null ? "" : body));
        String chosenId = null;
        // Only the first AnswerContent is read, and its content is taken as the chosen option id;
        // the answer's isAnswer flag is not consulted here.
        if (answer != null && answer.getAnswerContents() != null && !answer.getAnswerContents().isEmpty()) {
            AnswerContent content = answer.getAnswerContents().get(0);
            chosenId = content.getContent();
        }
        // Both are cleared before the null-options return, so a rebind never keeps rows of the
        // previous question.
        optionContainer.removeAllViews();
        optionViews.clear();
        final List<OptionInfo> options = question.getOptions();
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.size(); i++) {
            final OptionInfo option = options.get(i);
            final TextView row = (TextView) View.inflate(getContext(), AppResources.LayoutRes.item_listen_speak_option, null);
            String text = "";
            // Option text is the body of the first value; any null or empty step leaves it blank.
            if (option.getValue() != null && !option.getValue().isEmpty() && option.getValue().get(0) != null
                    && option.getValue().get(0).getBody() != null) {
                text = option.getValue().get(0).getBody();
            }
            row.setText((i < LABELS.length ? LABELS[i] : String.valueOf(i + 1)) + ". " + text);
            // A row starts selected when its id equals the saved id; a null option id never
            // matches.
            row.setSelected(option.getId() != null && option.getId().equals(chosenId));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is exclusive among this bind's rows, and the saved LswAnswer is
                    // not touched; the listener gets the option id, the option count and
                    // titleIndex.
                    for (TextView view : optionViews) {
                        view.setSelected(view == row);
                    }
                    if (listener != null) {
                        listener.onChildCheck(question, question.getVersionId(), option.getId(), options.size(), titleIndex);
                    }
                }
            });
            optionViews.add(row);
            optionContainer.addView(row);
        }
    }

    /**
     * Reaches only rows of the latest bind; rows built by a later bindQuestion start enabled
     * again.
     */
    public void setChildEnabled(boolean enabled) {
        for (TextView view : optionViews) {
            view.setEnabled(enabled);
        }
    }
}
