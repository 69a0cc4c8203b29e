/*
 * Each setter stores its value and rebuilds every row from the current items, listeners and
 * colours, so the setters can be called in any order. show then pins the window to the bottom of
 * the screen at full width.
 */
package com.caldario.mobilelib.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Menu sheet shown at the bottom of the screen: one row per menu item, the last row being the
 * cancel row. A row's click goes to the listener at the same index; the cancel row without a
 * listener only closes the sheet.
 */
public class BottomMenuDialog extends Dialog {

    private LinearLayout menuContainer;
    /**
     * The list passed in is kept, not copied, so later changes to it appear only after another
     * rebuild.
     */
    private ArrayList<String> menuItems = new ArrayList<String>();
    /**
     * Index i holds the listener for row i; a missing or null entry makes that row just dismiss.
     */
    private ArrayList<View.OnClickListener> menuListeners = new ArrayList<View.OnClickListener>();
    private int itemTextColor = Color.BLACK;
    private int cancelTextColor = Color.GRAY;

    public BottomMenuDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuContainer = new LinearLayout(context);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        menuContainer.setBackgroundColor(Color.WHITE);
        setContentView(menuContainer);
        // A tap outside the menu closes it.
        setCanceledOnTouchOutside(true);
    }

    public void setItemTextColor(int color) {
        itemTextColor = color;
        buildMenu();
    }

    public void setCancelTextColor(int color) {
        cancelTextColor = color;
        buildMenu();
    }

    public void setMenuItems(ArrayList<String> items) {
        menuItems = items == null ? new ArrayList<String>() : items;
        buildMenu();
    }

    public void setMenuListeners(ArrayList<View.OnClickListener> listeners) {
        menuListeners = listeners == null ? new ArrayList<View.OnClickListener>() : listeners;
        buildMenu();
    }

    private void buildMenu() {
        // Old rows are removed first, so repeated rebuilds never stack rows.
        menuContainer.removeAllViews();
        float density = getContext().getResources().getDisplayMetrics().density;
        for (int i = 0; i < menuItems.size(); i++) {
            // The last item is always styled as the cancel row, even when it is the only one. For
            // example, [A, B, Cancel] gives A, a 1 px divider, B, an 8 dp divider, then Cancel.
            boolean isCancel = i == menuItems.size() - 1;
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(Color.rgb(0xE5, 0xE5, 0xE5));
                menuContainer.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, isCancel ? (int) (8 * density) : 1));
            }
            TextView itemView = new TextView(getContext());
            itemView.setText(menuItems.get(i));
            itemView.setGravity(Gravity.CENTER);
            itemView.setTextSize(16);
            itemView.setTextColor(isCancel ? cancelTextColor : itemTextColor);
            // A row's listener runs instead of dismiss, so it must close the sheet itself if
            // needed.
            final View.OnClickListener listener = i < menuListeners.size() ? menuListeners.get(i) : null;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    } else {
                        dismiss();
                    }
                }
            });
            // Rows are 50 dp high; at density 2 that is 100 px.
            menuContainer.addView(itemView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));
        }
    }

    @Override
    public void show() {
        // This is set before super.show so the first layout already uses bottom gravity and full
        // width.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        super.show();
    }
}
