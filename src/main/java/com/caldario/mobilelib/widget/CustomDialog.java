/*
 * Builds a dialog around one inflated frame that holds a title row, an inner content slot and a
 * button row, and lets callers fill those parts through chainable setters. The constructor
 * inflates the frame once into contentContainer and installs it as the dialog's real content.
 * Every later setter finds its target by id inside that same tree. Button, title and icon setters
 * also make their surrounding row visible. The transparent flag, fixed at construction, changes
 * backgrounds and text colours, and later setters respect it. setContentView is redirected into
 * the inner slot, while setCustomContentView can still replace the whole frame.
 */
package com.caldario.mobilelib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.libs.utils.CWResource;
import com.caldario.libs.utils.DeviceUtils;

public class CustomDialog extends Dialog {
    /**
     * Kept so setters can inflate views and read strings, drawables, integers and colours.
     */
    protected Context context;
    /**
     * Root of the inflated frame; every findViewById in this class searches this tree, not the
     * window.
     */
    private ViewGroup contentContainer;
    /**
     * Lets the anonymous click listeners pass this dialog to callers and dismiss it, since "this"
     * inside them is the listener.
     */
    private CustomDialog self;
    /**
     * Set once by the constructor; forces white message text and keeps the positive button's white
     * text from being grayed.
     */
    private boolean transparent;
    /**
     * When true, the default, setNegativeButton and setPositiveButton recolour their text gray.
     */
    private boolean grayButtonText = true;
    /**
     * Used for all three channels of Color.rgb, so the result is a neutral gray.
     */
    private final int grayTextColor = 0x5D;
    /**
     * Passed to Button.setTextSize(float), which reads it as scaled pixels.
     */
    private final int textSize = 16;

    /**
     * Opaque frame with gray button text.
     */
    public CustomDialog(Context context) {
        this(context, false);
    }

    public CustomDialog(Context context, boolean transparent) {
        this(context, transparent, true);
    }

    /**
     * requestWindowFeature has to run before any window content is set, otherwise the platform
     * throws, so it comes before super.setContentView.
     */
    public CustomDialog(Context context, boolean trans, boolean grayBtnText) {
        super(context, CWResource.getStyles("libs_cw_dialog"));
        this.context = context;
        // Inflated with a null parent, so the root element's own layout_* attributes are not
        // applied.
        contentContainer = (ViewGroup) (LayoutInflater.from(context).inflate(CWResource.getLayout("libs_cw_dialog"), null));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // super is needed because the override below would try to add the frame into its own inner
        // slot.
        super.setContentView(contentContainer);
        // Only outside touches are blocked; cancelable stays at the Dialog default.
        setCanceledOnTouchOutside(false);
        self = this;

        this.transparent = trans;
        this.grayButtonText = grayBtnText;
        // Transparent mode swaps the frame drawable and clears the title and content backgrounds
        // so only that drawable shows. It also gives the title row a 40dp minimum height and
        // restyles the ok and neutral buttons.
        if (trans) {
            contentContainer.setBackgroundDrawable(CWResource.getDrawable("cw_dialog_trans"));
            contentContainer.findViewById(CWResource.getId("cw_dialog_title_container")).setBackgroundColor(Color.TRANSPARENT);
            contentContainer.findViewById(CWResource.getId("cw_dialog_content_container")).setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout ll = (RelativeLayout) contentContainer.findViewById(CWResource.getId("cw_dialog_title_container"));
            ll.setMinimumHeight(DeviceUtils.dip2px(40));

            Button btDone = (Button) contentContainer.findViewById(CWResource.getId("cw_dialog_button_ok"));
            Button btCancel = (Button) contentContainer.findViewById(CWResource.getId("cw_dialog_button_neutral"));

            btDone.setBackgroundDrawable(CWResource.getDrawable("dialog_btn"));
            btCancel.setBackgroundDrawable(CWResource.getDrawable("chat_send_button"));
            // This white survives later calls because setPositiveButton skips the gray colour when
            // transparent is true.
            btDone.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Reuses the single cancel button, so a second call replaces its text and listener. On click
     * the listener gets this dialog and BUTTON_NEGATIVE. A null listener is allowed: the button
     * then only dismisses, or does nothing when dismiss is false.
     */
    public CustomDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener, final boolean dismiss) {
        Button button = (Button) contentContainer.findViewById(CWResource.getId("cw_dialog_button_cancel"));
        button.setText(text);
        if (grayButtonText) {
            button.setTextColor(Color.rgb(grayTextColor, grayTextColor, grayTextColor));
        }
        button.setTextSize(textSize);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(self, DialogInterface.BUTTON_NEGATIVE);
                }
                // Dismiss runs after the listener, so the listener still sees the dialog showing.
                if (dismiss) {
                    self.dismiss();
                }
            }
        });
        button.setVisibility(View.VISIBLE);
        // The button alone would stay hidden if its row were gone, so the row is revealed too.
        ViewGroup buttonContainer = (ViewGroup) contentContainer.findViewById(CWResource.getId("cw_dialog_button_container"));
        buttonContainer.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Dismisses after every click.
     */
    public CustomDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        return setNegativeButton(text, listener, true);
    }

    public CustomDialog setNegativeButton(int id, final DialogInterface.OnClickListener listener) {
        // Resolves the string resource, then dismisses after every click.
        return setNegativeButton(context.getResources().getString(id), listener, true);
    }

    /**
     * A non-null d replaces the background and sets padding of 10, 20, 10, 20 in raw pixels. Text
     * is grayed only when the dialog is not transparent. For example, grayButtonText true with
     * transparent true keeps the white set by the constructor.
     */
    public CustomDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener, final boolean dismiss, Drawable d) {
        Button button = (Button) contentContainer.findViewById(CWResource.getId("cw_dialog_button_ok"));
        if (d != null) {
            button.setBackgroundDrawable(d);
            button.setPadding(10, 20, 10, 20);
        }
        button.setText(text);
        if (grayButtonText && !transparent) {
            button.setTextColor(Color.rgb(grayTextColor, grayTextColor, grayTextColor));
        }
        button.setTextSize(textSize);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(self, DialogInterface.BUTTON_POSITIVE);
                }
                if (dismiss) {
                    self.dismiss();
                }
            }
        });
        button.setVisibility(View.VISIBLE);
        ViewGroup buttonContainer = (ViewGroup) contentContainer.findViewById(CWResource.getId("cw_dialog_button_container"));
        buttonContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener, final boolean dismiss) {
        return setPositiveButton(text, listener, dismiss, null);
    }

    public CustomDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        return setPositiveButton(text, listener, true);
    }

    public CustomDialog setNegativeButton(int id, final DialogInterface.OnClickListener listener, final boolean dismiss) {
        // Resolves the string resource and keeps the caller's dismiss choice.
        return setNegativeButton(context.getString(id), listener, dismiss);
    }

    public CustomDialog setPositiveButton(int id, final DialogInterface.OnClickListener listener) {
        // Resolves the string resource and dismisses after every click.
        return setPositiveButton(context.getString(id), listener, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView titleView = (TextView) contentContainer.findViewById(CWResource.getId("cw_dialog_title"));
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        showTitleContainer();
    }

    @Override
    public void setTitle(int id) {
        TextView titleView = (TextView) contentContainer.findViewById(CWResource.getId("cw_dialog_title"));
        titleView.setText(id);
        titleView.setVisibility(View.VISIBLE);
        showTitleContainer();
    }

    /**
     * Shared by the title and icon setters, so either one alone is enough to show the row.
     */
    private void showTitleContainer() {
        ViewGroup titleContainer = (ViewGroup) contentContainer.findViewById(CWResource.getId("cw_dialog_title_container"));
        if (titleContainer.getVisibility() != View.VISIBLE) {
            titleContainer.setVisibility(View.VISIBLE);
        }
    }

    public CustomDialog setIcon(Drawable drawable) {
        ImageView imageView = (ImageView) contentContainer.findViewById(CWResource.getId("cw_dialog_icon"));
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);
        showTitleContainer();
        return this;
    }

    public CustomDialog setIcon(int id) {
        // Loads the drawable through Resources.getDrawable, then reuses setIcon(Drawable).
        setIcon(context.getResources().getDrawable(id));
        showTitleContainer();
        return this;
    }

    /**
     * Builds a fresh centred TextView on each call and replaces whatever the inner slot held,
     * including a view from setContentView. The textSize parameter shadows the field. In
     * transparent mode textColor is ignored and white is used.
     */
    public CustomDialog setMessage(CharSequence message, int textSize, int textColor) {
        TextView content = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        content.setGravity(Gravity.CENTER);
        content.setTextSize(textSize);
        if (transparent) {
            content.setTextColor(Color.WHITE);
        } else {
            content.setTextColor(textColor);
        }
        int space = DeviceUtils.dip2px(4);
        content.setPadding(space, 0, space, space);
        // The surrounding newlines add a blank line above and below, so "Saved" shows as an empty
        // line, "Saved", then another empty line.
        content.setText("\n" + message + "\n");

        // This local shadows the field and names the inner slot, not the frame root.
        ViewGroup contentContainer = (ViewGroup) this.contentContainer.findViewById(CWResource.getId("cw_dialog_container"));
        contentContainer.removeAllViews();
        contentContainer.addView(content, params);
        return this;
    }

    public CustomDialog setMessage(CharSequence message) {
        Resources res = context.getResources();
        // Font size and colour come from resources resolved by name, then go through the
        // three-argument overload.
        setMessage(message, res.getInteger(CWResource.getIntegerId("libs_cw_dialog_content_font_size")),
                res.getColor(CWResource.getColorId("libs_dialog_content_color")));
        return this;
    }

    @Override
    public void setContentView(View contentView) {
        ViewGroup contentContainer = (ViewGroup) this.contentContainer.findViewById(CWResource.getId("cw_dialog_container"));
        contentContainer.removeAllViews();
        contentContainer.addView(contentView);
    }

    public void setCustomContentView(View contentView, boolean customContentView) {
        // false goes into the inner slot. true replaces the whole window content, and later frame
        // setters still edit the frame, which is then off screen.
        if (!customContentView) {
            setContentView(contentView);
        } else {
            super.setContentView(contentView);
        }
    }

    public void setTitleColor(int textColor) {
        TextView titleText = (TextView) contentContainer.findViewById(CWResource.getId("cw_dialog_title"));
        titleText.setTextColor(textColor);
    }

    @Override
    public void setContentView(int layoutResId) {
        // Inflated with a null parent, then placed in the inner slot like any view.
        setContentView(LayoutInflater.from(context).inflate(layoutResId, null));
    }

    public CustomDialog setMessage(int id) {
        setMessage(context.getResources().getString(id));
        return this;
    }

    @Override
    public void show() {
        super.show();
    }


    public void showAtBottom() {
        // Docks the window to the bottom at full width with a slide animation before showing, so
        // the first layout already uses these attributes.
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setWindowAnimations(CWResource.getStyles("BottomDialogMenuAnim"));
        super.show();
    }

}
