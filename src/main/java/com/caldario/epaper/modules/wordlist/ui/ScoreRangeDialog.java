/*
 * Shows a bottom sheet with five score-range rows and a close row. A click on a range row reports
 * an index from 0 to 4 to OnRangeSelectedListener, and the host turns that index into the actual
 * range. After any click the sheet is hidden. A listener must be set before the user can click a
 * range row.
 */
package com.caldario.epaper.modules.wordlist.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

import com.caldario.epaper.AppResources;

public class ScoreRangeDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    private BottomSheetBehavior behavior;
    public OnRangeSelectedListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), AppResources.LayoutRes.fragment_score_range_dialog, null);
        dialog.setContentView(contentView);
        // The inflated view's parent is the bottom sheet container, so the behavior comes from
        // there; it is kept so onStart can expand the sheet and onClick can hide it.
        behavior = BottomSheetBehavior.from((View) contentView.getParent());
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setupView(contentView);
        return dialog;
    }

    private void setupView(View view) {
        view.findViewById(AppResources.IdRes.rl_all).setOnClickListener(this);
        view.findViewById(AppResources.IdRes.rl_below80).setOnClickListener(this);
        view.findViewById(AppResources.IdRes.rl_below60).setOnClickListener(this);
        view.findViewById(AppResources.IdRes.rl_over80).setOnClickListener(this);
        view.findViewById(AppResources.IdRes.rl_over60).setOnClickListener(this);
        view.findViewById(AppResources.IdRes.tl_close).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the sheet fully rather than in the collapsed state a bottom sheet starts in. This
        // needs behavior, which onCreateDialog has set by this point.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onClick(View v) {
        // Index order is 0 all, 1 below 80, 2 below 60, 3 over 80, 4 over 60; the host's switch
        // must use the same order.
        int id = v.getId();
        if (id == AppResources.IdRes.rl_all) {
            listener.onRangeSelected(0);
        } else if (id == AppResources.IdRes.rl_below80) {
            listener.onRangeSelected(1);
        } else if (id == AppResources.IdRes.rl_below60) {
            listener.onRangeSelected(2);
        } else if (id == AppResources.IdRes.rl_over80) {
            listener.onRangeSelected(3);
        } else if (id == AppResources.IdRes.rl_over60) {
            listener.onRangeSelected(4);
        } else if (id == AppResources.IdRes.tl_close) {
            this.dismiss();
        }
        // Runs for every click, including close after dismiss and clicks on ids not matched above.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void setListener(OnRangeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnRangeSelectedListener {
        void onRangeSelected(int which);
    }
}
