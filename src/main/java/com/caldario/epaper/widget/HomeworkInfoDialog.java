/*
 * Dialog that adds a caller-supplied content view, fills its name, end-time and tips text views
 * from the constructor arguments, and makes all three visible. The window is centred, the content
 * is nearly screen-wide, and the vertical position comes from the caller's y offset.
 */
package com.caldario.epaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.CommonUtils;
import com.caldario.epaper.util.ScreenUtils;

/**
 *
 *显示作业名称、截止时间和提示的Dialog;
 */
public class HomeworkInfoDialog extends Dialog {
	private View contentView;
	private String homeworkName;
	private String endTime;
	private String tips;
	private int xOffset;
	private int yOffset;
	private boolean dismissOnTouch = false;
	
	public HomeworkInfoDialog(Context context,View contentView, String homeworkName,String endTime,String tips,int xOffset,int yOffset,boolean dismissOnTouch) {
		super(context, AppResources.StyleRes.round_corner_dialog);
		this.contentView = contentView;
		this.homeworkName = homeworkName;
		this.endTime = endTime;
		this.tips = tips;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.dismissOnTouch = dismissOnTouch;
		// All setup runs in the constructor, so the dialog is ready before show() and onCreate
		// adds nothing.
		setupViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void setupViews(){
		
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.CENTER;
		
	    // The width is the screen width minus 16 dp; the height wraps the content.
	    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(CommonUtils.getScreenWidth(getContext())-ScreenUtils.dpToPx(getContext(), 16f), LinearLayout.LayoutParams.WRAP_CONTENT);
	    addContentView(contentView, layoutParams);		
	    // These lookups search the view just added, so contentView must contain all three ids or
	    // the setText calls below throw a NullPointerException.
	    TextView homeworkName = (TextView) findViewById(AppResources.IdRes.tv_homework_name);
	    TextView endTime = (TextView) findViewById(AppResources.IdRes.tv_homework_end_time);
	    TextView tips  =  (TextView) findViewById(AppResources.IdRes.tv_homework_tips);
	     
	    homeworkName.setText(this.homeworkName);
	    endTime.setText(this.endTime);
	    tips.setText(this.tips);
	    
	    endTime.setVisibility(TextView.VISIBLE);
	    homeworkName.setVisibility(TextView.VISIBLE);
	    tips.setVisibility(TextView.VISIBLE);
		
	    // Adds 7 dp and subtracts 6 dp on top of the caller's yOffset, a net shift of about one
	    // dp. With CENTER gravity, y offsets the window from its centred position.
	    lp.y = yOffset + ScreenUtils.dpToPx(getContext(), 7.0f)-ScreenUtils.dpToPx(getContext(), 6.0f);
		window.setAttributes(lp);
	}
}
