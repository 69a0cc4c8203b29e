package com.caldario.epaper.modules.epaper.ui.newlistenspeak.longcoversation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.caldario.epaper.modules.epaper.ui.newlistenspeak.LsBottomView;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;

/**
 * The bar under the long dialogue: the listen-speak bar driven by the long dialogue's timer.
 * Modes of showPlayState: 1 the questions are answered in this screen.
 */
public class LongConversationBottomView extends LsBottomView {

    public LongConversationBottomView(Context context) {
        super(context);
    }

    public LongConversationBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateTimerTips(CharSequence text, int elapsed, boolean showTips, int tipType,
                                ListenSpeakUtil.State state, boolean isLast) {
        showTip(text, elapsed, showTips, tipType, state, isLast);
    }

    /**
     * The phase state ended: the bar goes back to idle.
     */
    public void resetTimer(ListenSpeakUtil.State state) {
        reset();
    }

    public void setTipsVisibility(int visibility) {
        setTipVisibility(visibility);
    }

    public void setMaxTime(int max) {
        setMaxProgress(max);
    }

    public void showPlayState(int mode) {
        showAudioPlaying(mode);
    }

    /**
     * Whether the answer buttons are on: they go off when the answer time ends.
     */
    public void setAnswerState(boolean answering) {
        setAnswerPanel(answering, -1);
        if (!answering) {
            setNextTipsVisibility(View.INVISIBLE);
        }
    }
}
