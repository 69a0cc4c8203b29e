/*
 * Asks for a teacher's phone number, looks up that teacher's classes on the server and, if any
 * exist, opens the class list so the user can join or change class. The intent type sets the title
 * and tip text and, for type 3, supplies the Clazz that is passed along. When the class list,
 * opened with request code 1001, returns RESULT_OK, this screen closes with RESULT_OK; backing out
 * returns RESULT_CANCELED.
 */
package com.caldario.epaper.modules.me.ui.clazz;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.List;

public class ChangeClassActivity extends BaseActivity {
	private TextView tipsView;
	private Button confirmButton;
	private EditText phoneInput;
	private int intentType;
	private Clazz classToChange;

	@Override
	protected void preCreate() {
		super.preCreate();
		// Defaults to 2 when the extra is missing. Only type 3 also reads the class being changed;
		// for any other type classToChange stays null.
		intentType = getIntent().getIntExtra("INTENT_FLAG_TYPE", 2);
		if (3 == intentType) {
			classToChange = (Clazz) getIntent().getSerializableExtra(
                    "INTENT_FLAG_OBJ");
		}
	}

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_change_class;
	}

	@Override
	protected void findViews() {
		tipsView = (TextView) findViewById(AppResources.IdRes.tv_join_or_change_class_tips);
		confirmButton = (Button) findViewById(AppResources.IdRes.btn_confirm);
		phoneInput = (EditText) findViewById(AppResources.IdRes.edt_phone_num);
	}

	@Override
	protected void initEvent() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the length is checked, so any 11-character text passes: an empty field is
				// rejected, and 11 digits go on to the lookup.
				if (phoneInput.getText() == null
						|| phoneInput.getText().length() != 11 ) {
					showMessage("请输入正确手机号");
					return;
				}
				requestJoinByPhone(phoneInput.getText().toString());
			}
		});
		setGoBackListener(new GoBackListener() {

			@Override
			public void goBack() {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED, which lets the caller tell it apart from a
		// completed join or change.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void init() {
	    // 类型1、2为加入班级，其他为切换班级
	    if(1 == intentType || 2 == intentType) {
            setTitleText(getString(AppResources.StringRes.str_join_class));
            tipsView.setText(getString(AppResources.StringRes.str_input_teacher_code_join_class_hint)
                    + getString(AppResources.StringRes.str_join_class));
        } else {
            setTitleText(getString(AppResources.StringRes.str_change_class));
            tipsView.setText(getString(AppResources.StringRes.str_input_teacher_code_join_class_hint)
                    + getString(AppResources.StringRes.str_change_class));
        }
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 is the request code handed to startClassList below.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case 1001:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}

	}

	private void requestJoinByPhone(final String phoneNum) {
		// The progress shown here is hidden again in success and in both failure callbacks.
		showCricleProgress();
		MeDao.getInstance().getClassListByTeacherPhoneNum(
                EApplication.appId,
				phoneNum,
				new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
					@Override
					public void success(Object result) {
						// A null or empty list shows the no-related-class message and keeps the
						// user on this screen.
						List<Clazz> classList = (List<Clazz>) result;
						hideMiddleProgressBar();
						hideCricleProgress();
						if (classList == null || classList.size() == 0) {
							showMessage(getString(AppResources.StringRes.str_no_relate_class));
						} else {
							// Passes intentType, request code 1001, the trimmed phone number and
							// classToChange, which is null unless the type is 3.
							ActivityLauncher
									.startClassList(
                                            ChangeClassActivity.this,
                                            AppResources.StringRes.go_back,
                                            intentType,
                                            1001,
                                            phoneInput.getText().toString().trim(),
                                            classToChange);
						}
					}

					@Override
					public void failed(Object obj) {
						super.failed(obj);
						hideCricleProgress();
						showMessage(getString(AppResources.StringRes.str_no_relate_class));
					}

					@Override
					public void failed(int errorCode, Object obj) {
						super.failed(errorCode, obj);
						hideCricleProgress();
						// For these three codes nothing is shown beyond what the
						// ServerErrorHandler superclass does; any other code shows the
						// no-related-class message.
						if (10004 == errorCode ||
                                27 == errorCode ||
                                17 == errorCode) {
							return;
						} else {
							showMessage(getString(AppResources.StringRes.str_no_relate_class));
						}
					}
				});
	}

	private void showMessage(String msg) {
		DialogUtils.showTopToastAt(this, msg, -1);
	}

}
