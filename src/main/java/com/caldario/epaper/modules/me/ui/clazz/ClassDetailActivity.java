/*
 * Shows one class: its name, school, grade, teacher name and phone, member count, a member grid,
 * and a blurred copy of the class avatar as background. loadData starts two independent server
 * calls. One replaces currentClazz with the server's copy and binds its fields; the other fills
 * the member grid. The change-class button opens the change flow with type 3 and request code
 * 1002, and a RESULT_OK for that code closes this screen with RESULT_OK. Nothing is loaded when
 * the intent carries no Clazz.
 */
package com.caldario.epaper.modules.me.ui.clazz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.adapter.ClassMemberAdapter;
import com.caldario.epaper.modules.me.bean.ClassMember;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.Member;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.widget.GradeSelectDialog;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.BitmapUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ClassDetailActivity extends BaseActivity implements View.OnClickListener {
	private ImageView classAvatarView;
	private TextView classNameView, teacherPhoneView, teacherNameView, memberCountView,
			schoolNameView, gradeView;
	private GridView memberGrid;
	private Clazz currentClazz;
	private Button changeClassButton;
	private ClassMemberAdapter memberAdapter;

	private View teacherNumberRow, teacherNameRow, memberAvatarRow;
	private ImageView classAvatarBgView;

	@Override
	protected void preCreate() {
		super.preCreate();
		// May be null when the extra is missing; init and loadData then skip the adapter and the
		// server calls.
		currentClazz = (Clazz) getIntent().getSerializableExtra(
				"INTENT_FLAG_OBJ");
	}

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_class_detail;
	}

	@Override
	protected void findViews() {
		classAvatarView = (ImageView) findViewById(AppResources.IdRes.iv_class_avatar);
		classNameView = (TextView) findViewById(AppResources.IdRes.tv_class_name);
		teacherPhoneView = (TextView) findViewById(AppResources.IdRes.tv_teacher_phone_number);
		teacherNameView = (TextView) findViewById(AppResources.IdRes.tv_teacher_name);
		memberCountView = (TextView) findViewById(AppResources.IdRes.tv_class_member_count);
		schoolNameView = (TextView) findViewById(AppResources.IdRes.tv_school_name);
		gradeView = (TextView) findViewById(AppResources.IdRes.tv_grade);
		changeClassButton = (Button) findViewById(AppResources.IdRes.btn_change_class);
		teacherNumberRow = findViewById(AppResources.IdRes.handle_teacher_number);
		teacherNameRow = findViewById(AppResources.IdRes.handle_teacher_name);
		memberAvatarRow = findViewById(AppResources.IdRes.handle_iv_class_member_avatar);
		memberGrid = (GridView) findViewById(AppResources.IdRes.gv_class_member);
		classAvatarBgView = (ImageView) findViewById(AppResources.IdRes.iv_class_avatar_bg);
	}

	@Override
	protected void initEvent() {
		changeClassButton.setOnClickListener(this);
		findViewById(AppResources.IdRes.btn_class_member).setOnClickListener(this);
		memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any cell opens the full member list for the class; the clicked position is not
				// used.
				ActivityLauncher.startClassMembers(ClassDetailActivity.this,
						AppResources.StringRes.go_back, currentClazz);
			}
		});
	}
	/**
	 * Set in init; avatarLoadListener reads it to get at resources.
	 */
	private Activity activity;

	@Override
	protected void init() {
		activity = this;
		if (currentClazz != null) {
			// The adapter is created only when there is a class, just as loadMembers, which fills
			// it, runs only in that case.
			memberAdapter = new ClassMemberAdapter(this, 0);
			memberGrid.setAdapter(memberAdapter);
		}
		hideTitleBar();
		// With the title bar hidden, this button is the screen's own way to close it.
		findViewById(AppResources.IdRes.btn_exit_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClassDetailActivity.this.finish();
			}
		});
	}

	@Override
	protected void loadData() {
		if (currentClazz != null) {
			// The name from the intent is shown at once; the detail call may later replace
			// currentClazz.
			classNameView.setText(currentClazz.getClassName());
			loadClassDetail(currentClazz);
			loadMembers(currentClazz);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 1002 is the request code passed to startChangeClassWithClazz in onClick.
			case 1002:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	}

	private ImageLoadingListener avatarLoadListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String s, View view) {

		}

		@Override
		public void onLoadingFailed(String s, View view, FailReason failReason) {
			// When loading fails, the bundled about_icon is blurred into the background instead.
			BitmapDrawable bitmap = (BitmapDrawable) activity.getResources().getDrawable(
					AppResources.MipmapRes.about_icon);
			showAvatar(bitmap.getBitmap());
		}

		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap) {
			Bitmap mBitmap = null;
			// A null bitmap is treated like a failure and falls back to about_icon.
			if (null == bitmap) {
				BitmapDrawable mBitmapDrawable = (BitmapDrawable) activity.getResources()
						.getDrawable(AppResources.MipmapRes.about_icon);
				mBitmap = mBitmapDrawable.getBitmap();
			} else mBitmap = bitmap;

			showAvatar(mBitmap);
		}

		@Override
		public void onLoadingCancelled(String s, View view) {

		}
	};

	private void showAvatar(Bitmap bitmap) {

		// Passes the bitmap to BitmapUtils.blurBitmap with 8 and shows the result only in the
		// background view; classAvatarView gets its image directly from displayImage.
		Bitmap colorBimap = BitmapUtils.blurBitmap(ClassDetailActivity.this, bitmap, 8);
		classAvatarBgView.setImageBitmap(colorBimap);
	}

	private void loadClassDetail(final Clazz clazz) {
		MeDao.getInstance().getClassDetail(
                EApplication.appId,
				clazz.getClassId(),
				new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {

					@Override
					public void success(Object result) {
						// The server copy replaces the intent copy, so later clicks pass this
						// object on to the next screens.
						currentClazz = (Clazz) result;
						bindClassInfo(currentClazz);
				}
					@Override
					public void failed(int errorCode, Object obj) {
						super.failed(errorCode, obj);
						hideMiddleProgressBar();
				}

					@Override
					public void failed(Object obj) {
						// Hides only the middle progress bar; the circle progress is managed by
						// loadMembers.
						hideMiddleProgressBar();
				}
			}
		);
	}

	private void loadMembers(final Clazz clazz) {
		// Hidden again in success and in both failure callbacks.
		showCricleProgress();

		MeDao.getInstance().getClassMember(
                EApplication.appId,
				clazz.getClassId(),
                1,
                1,
				new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {

					@Override
					public void success(Object result) {
						List<ClassMember> users = (List<ClassMember>) result;
						// A null or empty list leaves the count text and the grid unchanged.
						if (users != null && users.size() > 0) {
							memberCountView.setText("" + users.size());
							// The grid is cleared first, so a repeated load replaces the members
							// instead of appending to them.
							memberAdapter.clearMembers();
							memberAdapter.addMembers(users);
						}
						hideCricleProgress();
                        CWLog.d("caldario", "#######users.size()#########" + (users == null ? 0 : users.size()));
					}

					@Override
					public void failed(int errorCode, Object obj) {
						super.failed(errorCode, obj);
						hideCricleProgress();
					}

					@Override
					public void failed(Object obj) {
						hideCricleProgress();
					}
				});

	}

	private void bindClassInfo(Clazz clazz) {
		if (clazz != null) {
			// Reads currentClazz, which is the same object as clazz when called from
			// loadClassDetail.
			if (currentClazz.getMembers() != null && currentClazz.getMembers().size() > 0) {
				memberAvatarRow.setVisibility(View.VISIBLE);

				boolean hasTeacher = false;
				Member teacher = null;
				// The teacher is the first member with rote 2 and isAdmin 1. If there is none,
				// both teacher rows are hidden.
				for (Member member : currentClazz.getMembers()) {
					if (member.getRote() == 2
							&& member.getIsAdmin() == 1) {
						hasTeacher = true;
						teacher = member;
						break;
					}
				}
				if (hasTeacher) {
					teacherNumberRow.setVisibility(View.VISIBLE);
					teacherNameRow.setVisibility(View.VISIBLE);
					if (teacher != null) {
						teacherNameView.setText(teacher.getUserName());
						// A null or empty mobile number shows the fixed placeholder text instead.
						if (teacher.getMobile() != null && !teacher.getMobile().equals("")) {
							teacherPhoneView.setText(teacher.getMobile());
						} else {
							teacherPhoneView.setText("无");
						}
					}
				} else {
					teacherNumberRow.setVisibility(View.GONE);
					teacherNameRow.setVisibility(View.GONE);
				}
			} else {
				memberAvatarRow.setVisibility(View.GONE);
			}
			schoolNameView.setText(currentClazz.getSchool().getSchoolName());
			gradeView.setText(GradeSelectDialog.toGradeName(currentClazz.getGradeId()));

			String classAvatar = currentClazz.getClassAvatar();

			if (TextUtils.isEmpty(classAvatar))
				classAvatar = "drawable://" + AppResources.MipmapRes.about_icon;

			// avatarLoadListener then blurs whatever loaded, or the fallback icon, into the
			// background view.
			ImageLoader.getInstance().displayImage(classAvatar, classAvatarView, AppConfig.getImageOptions(), avatarLoadListener);

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Sends type 3 with currentClazz to the change-class screen; its RESULT_OK for 1002 is
		// handled in onActivityResult.
		if (id == AppResources.IdRes.btn_change_class) {
			ActivityLauncher.startChangeClassWithClazz(this, AppResources.StringRes.go_back,
                    3, 1002, currentClazz);

		} else if (id == AppResources.IdRes.btn_class_member) {
			ActivityLauncher.startClassMembers(this, AppResources.StringRes.go_back, currentClazz);
		}
	}

}
