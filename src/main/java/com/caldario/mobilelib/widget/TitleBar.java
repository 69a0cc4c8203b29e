/*
 * A header bar with a left back area, a centre title or menu, and a right text or image button,
 * inflated into this RelativeLayout. All three constructors call initViews, which caches the child
 * views. Every public method then only changes visibility, text, style, background or listeners on
 * those cached views. Several pairs swap a label for a progress spinner and back. setMenuTitle and
 * setDynamicTitle switch the centre between the menu and plain text.
 */
package com.caldario.mobilelib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.libs.utils.DeviceUtils;
import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.callback.RepeatClickListener;

public class TitleBar extends RelativeLayout {
    private TextView backTitle;
    private TextView centerTitle;
    private TextView rightTitle;
    private ImageView rightImage;
    private ImageView backImage;
    private ProgressBar leftProgress;
    private ProgressBar centerProgress;
    private ProgressBar rightProgress;
    private ViewGroup titleBarRoot;
    private LinearLayout leftContainer;
    private LinearLayout rightContainer;
    private LinearLayout centerContainer;
    /**
     * Shown instead of centerTitle by setMenuTitle and hidden again by setDynamicTitle.
     */
    private RelationMenu2 menu;
    private IndicateText indicateText;
    View divider;

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TitleBar(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflating with this as parent attaches the layout's views as children, so the id lookups
     * that follow find them. Every cast assumes the layout holds a view of that type under each
     * id.
     */
    private void initViews() {
        View.inflate(getContext(), AppResources.Layout.title_bar, this);
        backTitle = (TextView) findViewById(AppResources.Id.go_back_title);
        centerTitle = (TextView) findViewById(AppResources.Id.title_center);
        rightTitle = (TextView) findViewById(AppResources.Id.tv_right);
        divider = findViewById(AppResources.Id.view_titlebar_divider);
        rightImage = (ImageView) findViewById(AppResources.Id.img_btn_right);
        backImage = (ImageView) findViewById(AppResources.Id.go_back_img);
        leftProgress = (ProgressBar) findViewById(AppResources.Id.pro_bar_left);
        centerProgress = (ProgressBar) findViewById(AppResources.Id.pro_bar_center);
        rightProgress = (ProgressBar) findViewById(AppResources.Id.pro_bar_right);
        leftContainer = (LinearLayout) findViewById(AppResources.Id.title_bar_left);
        rightContainer = (LinearLayout) findViewById(AppResources.Id.title_bar_right);
        centerContainer = (LinearLayout) findViewById(AppResources.Id.title_bar_center);
        indicateText = (IndicateText) findViewById(AppResources.Id.right_indicate_text);
        menu = (RelationMenu2) findViewById(AppResources.Id.title_menu);
        titleBarRoot = (ViewGroup) findViewById(AppResources.Id.title_bar);
    }

    /**
     * Hides the plain title and shows the menu with one entry per array element.
     */
    public void setMenuTitle(String[] titleArr) {
        centerTitle.setVisibility(GONE);
        menu.setVisibility(VISIBLE);
        menu.setMenuArr(titleArr);
    }

    public void setDynamicTitle(String title) {
        centerTitle.setVisibility(VISIBLE);
        menu.setVisibility(GONE);
        centerTitle.setText(title);
    }

    /**
     * Changes only the text, not visibility, so a title hidden by setMenuTitle or
     * showCenterProgress(null) stays hidden.
     */
    public void setTitle(int titleId) {
        centerTitle.setText(titleId);
    }

    public void setTitle(String title) {
        centerTitle.setText(title);
    }

    public String getTitle() {
        return centerTitle.getText().toString();
    }

    /**
     * color is a colour resource id resolved through getColor. dimensId is used directly as a size
     * in scaled pixels, so 18 gives 18sp, and 0 or less keeps the current size.
     */
    public void setCenterTitleStyle(int color, int dimensId) {
        centerTitle.setTextColor(getResources().getColor(color));
        if (dimensId > 0) {
            centerTitle.setTextSize(dimensId);
        }
    }

    public void hideDivider() {
        divider.setVisibility(View.GONE);
    }

    public void setMenuListener(RelationMenu2.MenuListener listener) {
        menu.setOnSelectChangedListener(listener);
    }

    /**
     * Hides the container and each child, including the left spinner.
     */
    public void hideBack() {
        leftContainer.setVisibility(View.GONE);
        backTitle.setVisibility(GONE);
        backImage.setVisibility(GONE);
        leftProgress.setVisibility(GONE);
    }

    /**
     * Does not re-show leftProgress, so a spinner hidden by hideBack stays hidden.
     */
    public void showBack() {
        leftContainer.setVisibility(View.VISIBLE);
        backTitle.setVisibility(VISIBLE);
        backImage.setVisibility(VISIBLE);
    }

    public void setBackText(int id) {
        backTitle.setVisibility(VISIBLE);
        backTitle.setText(id);
    }

    public void setBackText(String text) {
        backTitle.setVisibility(VISIBLE);
        backTitle.setText(text);
    }

    public void setBackTextStyle(int color, int dimensId) {
        backTitle.setTextColor(getResources().getColor(color));
        if (dimensId > 0) {
            backTitle.setTextSize(dimensId);
        }
    }

    public void setBackListener(RepeatClickListener listener) {
        // Set on the whole left container, so a tap anywhere in the back area triggers it.
        leftContainer.setOnClickListener(listener);
    }

    /**
     * Swaps the back arrow for a spinner. Non-null text replaces the label without changing its
     * visibility; null hides the label.
     */
    public void showBackProgress(String text) {
        backImage.setVisibility(View.GONE);
        leftProgress.setVisibility(VISIBLE);
        if (text != null) {
            backTitle.setText(text);
        } else {
            backTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the arrow and label regardless of their earlier state.
     */
    public void hideBackProgress() {
        backImage.setVisibility(View.VISIBLE);
        backTitle.setVisibility(View.VISIBLE);
        leftProgress.setVisibility(GONE);
    }

    public void setMiddleTextListener(RepeatClickListener listener) {
        centerContainer.setOnClickListener(listener);
    }

    /**
     * With non-null text the title stays visible next to the spinner; with null only the spinner
     * shows.
     */
    public void showCenterProgress(String text) {
        centerProgress.setVisibility(VISIBLE);
        if (text != null) {
            centerTitle.setText(text);
        } else {
            centerTitle.setVisibility(View.GONE);
        }
    }

    public boolean isCenterProgressVisible() {
        return centerProgress.getVisibility() == VISIBLE ? true : false;
    }

    /**
     * Makes the title visible even if setMenuTitle had hidden it.
     */
    public void hideCenterProgress() {

        centerTitle.setVisibility(VISIBLE);
        centerProgress.setVisibility(GONE);
    }

    /**
     * Same pattern as the centre: non-null text keeps the label beside the spinner, null hides it.
     */
    public void showRightProgress(String text) {
        rightProgress.setVisibility(VISIBLE);
        if (text != null) {
            rightTitle.setText(text);
        } else {
            rightTitle.setVisibility(View.GONE);
        }
    }

    public void showRightText() {
        rightTitle.setVisibility(VISIBLE);
    }

    public void hideRightText() {
        rightTitle.setVisibility(View.GONE);
    }

    public void hideRightImage() {
        rightImage.setVisibility(GONE);
    }

    public void hideRightProgress() {
        // Always re-shows the right text, even if it was hidden before the spinner appeared.
        rightTitle.setVisibility(VISIBLE);
        rightProgress.setVisibility(GONE);
    }

    public void setRightBtnText(int id) {
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setText(id);
    }

    public void setRightBtnText(String text) {
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setText(text);
    }

    public void setRightBtnTextAndColor(String text, int colorId) {
        rightTitle.setVisibility(View.VISIBLE);
        rightTitle.setTextColor(getResources().getColor(colorId));
        rightTitle.setText(text);
    }

    public void setRightBtnListener(RepeatClickListener clickListener) {
        rightTitle.setOnClickListener(clickListener);
    }

    /**
     * Turns the right text into a 25dp square icon. Generic params leave the margins untouched.
     */
    public void setRightBtnBG(Drawable resourceId) {
        rightTitle.setVisibility(VISIBLE);

        ViewGroup.LayoutParams params = rightTitle.getLayoutParams();
        params.width = DeviceUtils.dip2px(25);
        params.height = DeviceUtils.dip2px(25);
        rightTitle.setLayoutParams(params);
        rightTitle.setBackgroundDrawable(resourceId);
    }

    public void setRightBtnBG(int resourceId) {
        rightTitle.setVisibility(VISIBLE);
        // The cast assumes rightTitle's parent is a RelativeLayout. This overload also adds a 10dp
        // right margin, unlike the Drawable version.
        LayoutParams params = (LayoutParams) rightTitle.getLayoutParams();
        params.width = DeviceUtils.dip2px(25);
        params.height = DeviceUtils.dip2px(25);
        params.rightMargin = DeviceUtils.dip2px(10);
        rightTitle.setLayoutParams(params);
        rightTitle.setBackgroundResource(resourceId);
    }

    public void setImgRightBtn(int resId) {
        rightImage.setVisibility(VISIBLE);
        rightImage.setImageResource(resId);
    }

    public void setImgRightBtnListener(RepeatClickListener clickListener) {
        rightImage.setOnClickListener(clickListener);
    }

    public void setRightBtnEnable(boolean flag) {
        // Only clickable changes. setRightBtnListener calls setOnClickListener, which makes the
        // view clickable again, so call it before this.
        rightTitle.setClickable(flag);
    }

    public int getLeftId() {
        return AppResources.Id.title_bar_left;
    }

    public int getCenterId() {
        return AppResources.Id.title_bar_center;
    }

    public int getRightId() {
        // Returns the right text view's id, not the right container's.
        return AppResources.Id.tv_right;
    }

    public void hideIndicateText() {
        indicateText.setVisibility(View.GONE);
    }

    public void showIndicateText() {
        indicateText.setVisibility(View.VISIBLE);
    }

    public void setIndicateText(int number) {
        // Concatenation turns the number into text, so 3 becomes "3".
        indicateText.setText("" + number);
    }

    public void setTitleBarBg(Drawable resId) {
        titleBarRoot.setBackgroundDrawable(resId);
    }
    public void setTitleBarBg(int resId){
        titleBarRoot.setBackgroundResource(resId);
    }

    /**
     * resId is a colour resource id resolved through getColor, not a drawable.
     */
    public void setTitleBarColor(int resId) {
        titleBarRoot.setBackgroundColor(getResources().getColor(resId));
    }

    public void setBackImg(int res) {
        // Guards the case where the layout has no back image view.
        if (backImage != null) {
            backImage.setImageResource(res);
        }
    }

    public void setOnCenterTitleClickListener(RepeatClickListener clickListener){
        // Only the title text reacts; setMiddleTextListener covers the whole centre container
        // instead.
        centerTitle.setOnClickListener(clickListener);
    }
}
