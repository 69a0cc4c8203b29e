/*
 * Full-width dialog for picking one school grade. Tapping a grade button only moves a highlight
 * between the buttons. The confirm button converts the highlighted button's id into a numeric
 * grade code, hands it to the listener together with the button's label, then dismisses. The
 * static toGradeName maps a code back to a display name.
 */
package com.caldario.epaper.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.util.ScreenUtils;

public class GradeSelectDialog extends Dialog implements View.OnClickListener {
	
	
	private GradeSelectListener listener;
	/**
	 * The currently highlighted grade button, or null until the first grade tap.
	 */
	private TextView selectedView;

	public GradeSelectDialog(Context context,GradeSelectListener listener) {
		super(context, AppResources.StyleRes.ActionSheetDialogStyle);
		setContentView(AppResources.LayoutRes.dialog_grade_select);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// The width is set to the full screen width; the dialog's style decides the rest.
		attrs.width = ScreenUtils.getScreenWidth(context.getApplicationContext());
		getWindow().setAttributes(attrs);
		findViewById(AppResources.IdRes.btn_grade_all).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade1).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade2).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade3).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade4).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade5).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade6).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade7).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade8).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade9).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade10).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade11).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade12).setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_grade_confirm).setOnClickListener(this);
		this.listener=listener;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == AppResources.IdRes.btn_grade_confirm){
			// With no listener or no selection, confirm only dismisses and nothing is reported.
			if(listener!=null &&selectedView!=null){
				// The all-grades button keeps this at 0. Example: highlighting grade 4 and
				// confirming calls onGradeSelected(1104, the button text). Grades 10 to 12 map to
				// 1111 to 1113, so 1110 is never produced.
				int gradetype=0;
				if(selectedView.getId()==AppResources.IdRes.btn_grade_all){
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade1){
					gradetype=1101;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade2){
					gradetype=1102;

				}else if(selectedView.getId()==AppResources.IdRes.btn_grade3){
					gradetype=1103;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade4){
					gradetype=1104;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade5){
					gradetype=1105;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade6){
					gradetype=1106;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade7){
					gradetype=1107;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade8){
					gradetype=1108;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade9){
					gradetype=1109;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade10){
					gradetype=1111;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade11){
					gradetype=1112;
				}else if(selectedView.getId()==AppResources.IdRes.btn_grade12){
					gradetype=1113;
				}
				listener.onGradeSelected(gradetype, selectedView.getText().toString());
			}
			dismiss();
		}else{
			// Restores the previous selection's gray border and text colour before highlighting
			// the new one, so at most one grade button looks selected.
			if (selectedView != null){
				selectedView.setBackgroundResource(AppResources.DrawableRes.btn_bg_gray_border4);
				selectedView.setTextColor(getContext().getResources().getColor(AppResources.ColorRes.light_gray16));
			}
			// A click on a view that is not a TextView clears the old highlight but leaves
			// selectedView pointing at it.
			if(v instanceof TextView){
				selectedView=(TextView)v;
				selectedView.setBackgroundResource(AppResources.DrawableRes.selector_btn_bg_light_green_radius15dp);
				selectedView.setTextColor(getContext().getResources().getColor(AppResources.ColorRes.white));
			}
		}
	}
	
	public interface GradeSelectListener{
		void onGradeSelected(int changeId, String gradeShortName);
	}
	
	/**
	 * Returns the display name for a code produced by the confirm mapping. Any other value,
	 * including the all-grades 0 and 1110, gives "range_all". Example: 1111 returns "高一".
	 */
	public static String toGradeName(int gradeType) {
		String tvStr = "range_all";
		if(gradeType == 1101){
			tvStr="一年级";
		}else if(gradeType == 1102){
			tvStr="二年级";
		}else if(gradeType == 1103){
			tvStr="三年级";
		}else if(gradeType == 1104){
			tvStr="四年级";
		}else if(gradeType == 1105){
			tvStr="五年级";
		}else if(gradeType == 1106){
			tvStr="六年级";
		}else if (gradeType == 1107) {
			tvStr = "七年级";
		} else if (gradeType == 1108) {
			tvStr = "八年级";
		} else if (gradeType == 1109) {
			tvStr = "九年级";
		} else if (gradeType == 1111) {
			tvStr = "高一";
		} else if (gradeType == 1112) {
			tvStr = "高二";
		} else if (gradeType == 1113) {
			tvStr = "高三";
		}
		return tvStr;
	}
}
