package com.caldario.epaper.modules.epaper.ui.newlistenspeak;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;

/**
 * The bar under a listen-speak question: the state bar (what is going on, the time left and its
 * progress), the recording volume, the skip and done buttons, and the part progress with the
 * answer card.
 *
 * Tip types: 1 recording an answer, 2 looking or getting ready, 3 playing the big stem,
 * 4 answering a choice question, 5 answering a blank question, -1 playing a stem (progress only).
 */
public class LsBottomView extends LinearLayout {
    private View stateBar;
    private ImageView playState;
    private TextView tips;
    private ProgressBar progressBar;
    private TextView nextTips;
    private View recordLayout;
    private ProgressBar volumeBar;
    private View actionLayout;
    private Button skipButton;
    private Button blankSkipButton;

    public LsBottomView(Context context) {
        this(context, null);
    }

    public LsBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.ls_bottom_view_layout, this);
        stateBar = findViewById(AppResources.IdRes.ll_state_bar);
        playState = (ImageView) findViewById(AppResources.IdRes.iv_play_state);
        tips = (TextView) findViewById(AppResources.IdRes.tv_tips);
        progressBar = (ProgressBar) findViewById(AppResources.IdRes.seek_bar_make_score);
        // The bar only shows the time; it is not dragged.
        progressBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        nextTips = (TextView) findViewById(AppResources.IdRes.tv_next_tips);
        recordLayout = findViewById(AppResources.IdRes.ll_record);
        volumeBar = (ProgressBar) findViewById(AppResources.IdRes.pb_volume);
        actionLayout = findViewById(AppResources.IdRes.ll_action);
        skipButton = (Button) findViewById(AppResources.IdRes.btn_ls_skip);
        blankSkipButton = (Button) findViewById(AppResources.IdRes.btn_blank_skip);
    }

    /**
     * The skip button and the skip tip both end the current phase.
     */
    public void setOnSkipListener(OnClickListener listener) {
        skipButton.setOnClickListener(listener);
        nextTips.setOnClickListener(listener);
    }

    /**
     * The done button of a blank question.
     */
    public void setOnBlankSkipListener(OnClickListener listener) {
        blankSkipButton.setOnClickListener(listener);
    }

    public void setActionVisibility(int visibility) {
        actionLayout.setVisibility(visibility);
    }

    public void setStateBarVisibility(int visibility) {
        stateBar.setVisibility(visibility);
    }

    public void setTipVisibility(int visibility) {
        tips.setVisibility(visibility);
    }

    public void setNextTipsVisibility(int visibility) {
        nextTips.setVisibility(visibility);
    }

    public void setRecordVisibility(int visibility) {
        recordLayout.setVisibility(visibility);
    }

    public void setMaxProgress(int max) {
        progressBar.setMax(Math.max(max, 0));
    }

    /**
     * The countdown of a phase starts: seconds is its length.
     */
    public void setCountdown(int seconds) {
        setMaxProgress(seconds);
        progressBar.setProgress(0);
    }

    public View getSeekBarView() {
        return progressBar;
    }

    /**
     * A stem of a question of this type plays again.
     */
    public void setQuestionType(int questionType) {
        showAudioPlaying(questionType);
    }

    /**
     * Audio is playing: the state shows it and there is nothing to press but skip.
     */
    public void showAudioPlaying(int questionType) {
        stateBar.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        setPlayBtnState(true);
        showProgress(true, 1);
    }

    public void setPlayBtnState(boolean playing) {
        playState.setSelected(playing);
    }

    public void showProgress(int type) {
        showProgress(true, type);
    }

    /**
     * Shows or hides the progress of the state bar; type 1 is the progress of a playing audio.
     */
    public void showProgress(boolean show, int type) {
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show && type == 1) {
            progressBar.setProgress(0);
        }
    }

    /**
     * Recording volume in decibels, shown on a scale of 0 to 100.
     */
    public void updateVolume(double db) {
        volumeBar.setProgress((int) Math.max(0, Math.min(100, db)));
    }

    /**
     * Shows the tip of the current phase with its progress. In the answer phases the skip button
     * reads "submit" on the last question and "next" otherwise; blank questions also get the done
     * button.
     */
    public void showTip(CharSequence text, int progress, boolean showTips, int tipType,
                        ListenSpeakUtil.State state, boolean isLast) {
        if (showTips) {
            tips.setText(text);
            tips.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
        switch (tipType) {
            case 1:
                setPlayBtnState(false);
                recordLayout.setVisibility(View.VISIBLE);
                skipButton.setText(AppResources.StringRes.ls_record_done);
                blankSkipButton.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                skipButton.setText(AppResources.StringRes.ls_skip);
                blankSkipButton.setVisibility(View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 5:
                setPlayBtnState(false);
                skipButton.setText(isLast ? AppResources.StringRes.ls_submit : AppResources.StringRes.ls_next_question);
                blankSkipButton.setVisibility(tipType == 5 ? View.VISIBLE : View.GONE);
                actionLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        if (state == ListenSpeakUtil.State.LOOK_SMALL_QUESTION || state == ListenSpeakUtil.State.LOOK_CHILD_QUESTION
                || state == ListenSpeakUtil.State.READY_SMALL_QUESTION || state == ListenSpeakUtil.State.READY_CHILD_QUESTION) {
            nextTips.setVisibility(View.VISIBLE);
        }
    }

    public void hideTip() {
        tips.setText("");
        tips.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows or hides the buttons of the answer phase.
     */
    public void setAnswerPanel(boolean show, int tipType) {
        actionLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (tipType == 5) {
            blankSkipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back to the idle bar between phases.
     */
    public void reset() {
        tips.setText("");
        progressBar.setProgress(0);
        volumeBar.setProgress(0);
        recordLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        nextTips.setVisibility(View.INVISIBLE);
        setPlayBtnState(false);
    }
}
