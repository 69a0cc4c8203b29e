/*
 * Shows and edits the signed-in user's profile: avatar, name, account id, class, school and bound
 * phone number. An avatar change goes from camera or album, through a system crop, to
 * UploadManager, whose listener sends the returned URL to the server via updateAvatar. Name,
 * class, school, phone and password edits open other screens with request codes. onActivityResult
 * refreshes the matching row and sets a result intent whose INTENT_FLAG_TYPE says what changed: 0
 * avatar, 1 name, 2 school, 3 class. loadData fetches the class list and phone binding from the
 * server, and the phone number is also kept in shared prefs under a per-user key.
 */
package com.caldario.epaper.modules.me.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.bean.BindInfo;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DensityUtil;
import com.caldario.epaper.util.DialogUtils;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.LogoutHelper;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.UploadManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ImagePickUtils;
import com.caldario.mobilelib.utils.JumpManager;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.BottomMenuDialog;
import com.caldario.mobilelib.widget.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

	private View avatarLayout, nameLayout, accountLayout, classLayout,
			schoolLayout;
	private ImageView avatarView;

	private TextView nameText, accountText, classText, schoolText;
	private BottomMenuDialog avatarOptionsDialog;
	
	private ViewGroup modifyPasswordLayout,bindPhoneLayout;//绑定手机号布局  修改密码布局	
	private TextView phoneText ;
	/**
	 * The camera writes its photo here, in the external storage root, with a name taken from the
	 * time this activity instance was created. The same File is reused for every camera pick in
	 * this instance.
	 */
	private File cameraFile = new File(
			Environment.getExternalStorageDirectory(), createImageFileName());
	private EApplication app;
	private Uri photoUri;
	/**
	 * Target of the current crop. It is set when a camera or album result arrives and read when
	 * the matching crop result, 19 or 20, comes back.
	 */
	private File croppedFile;

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_my_info;
	}

	@Override
	protected void findViews() {
		avatarLayout = findViewById(AppResources.IdRes.my_info_avatar_layout);
		nameLayout = findViewById(AppResources.IdRes.my_info_name_layout);
		accountLayout = findViewById(AppResources.IdRes.my_info_account_layout);
		classLayout = findViewById(AppResources.IdRes.my_info_class_layout);
		schoolLayout = findViewById(AppResources.IdRes.my_info_school_layout);

		avatarView = (ImageView) findViewById(AppResources.IdRes.my_info_avatar);

		nameText = (TextView) findViewById(AppResources.IdRes.my_info_name);
		accountText = (TextView) findViewById(AppResources.IdRes.my_info_account);
		classText = (TextView) findViewById(AppResources.IdRes.my_info_class);
		schoolText = (TextView) findViewById(AppResources.IdRes.my_info_school);
		 modifyPasswordLayout = (ViewGroup) findViewById(AppResources.IdRes.setting_modify_password);
		 bindPhoneLayout = (ViewGroup) findViewById(AppResources.IdRes.binded_phone_number);
		 phoneText =(TextView)findViewById(AppResources.IdRes.phone_number_tv);
		 
		 
	}

	@Override
	protected void initEvent() {
		avatarLayout.setOnClickListener(this);
		avatarView.setOnClickListener(this);
		nameLayout.setOnClickListener(this);

		accountLayout.setOnClickListener(this);
		classLayout.setOnClickListener(this);
		schoolLayout.setOnClickListener(this);
		// Paired with removeListener in onDestroy; the listener is an instance field, so the same
		// object is added and removed.
		UploadManager.getInstance().addListener(avatarUploadListener);
		
		modifyPasswordLayout.setOnClickListener(this);
		bindPhoneLayout.setOnClickListener(this);
		

	}

	@Override
	protected void init() {
		setTitleText(AppResources.StringRes.my_info);
		app = (EApplication) getApplication();
		// Fills the class row from the app's cached default class before any server data arrives;
		// false leaves the activity result untouched.
		refreshClassInfo(false);
		// Builds the avatar menu once; onClick only shows it.
		showAvatarOptions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the number last stored under this user's suffix key, the same key that
		// loadBindInfo writes and showRebindDialog clears.
		String phoneNumber = CWSys.getSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE"+SharedPrefCache.getInstance().getUserSuffix(true));
		phoneText.setText(phoneNumber);
	}
	@Override
	protected void loadData() {
		EApplication application = (EApplication) getApplication();
		String appId = EApplication.appId + "";
		// The user id for the bind query comes from shared prefs and becomes "0" when none is
		// stored.
		String userId = CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L) + "";
		loadBindInfo(application,appId,userId);
		UserInfoBase currUserInfo = getUserInfoBase();
		if (currUserInfo != null) {
			String avatarUrl = currUserInfo.getAvatar();
			// With no avatar URL, the image source is the default path string joined with the head
			// drawable's resource value.
			if (TextUtils.isEmpty(avatarUrl)) {
				avatarUrl = getString(AppResources.StringRes.default_avatar_file_path)
						+ AppResources.DrawableRes.head;
			}

			ImageLoader.getInstance().displayImage(avatarUrl, avatarView,
					AppConfig.getImageOptions());

			nameText.setText(currUserInfo.getRealName());
			accountText.setText(currUserInfo.getUserId() + "");
			
			if(app != null) {
				SchoolDetail schoolDetail = app.getChosenSchool();
				// The school row is filled here only from a chosen school with a non-empty name;
				// otherwise refreshClassInfo may fill it from the default class.
				if(schoolDetail != null && null != schoolDetail.getSchoolName() && !schoolDetail.getSchoolName().equals("")) {				
					schoolText.setText(schoolDetail.getSchoolName());
				}
			}
		}

		loadClassList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 重新绑定手机号返回
		if (requestCode == 10001) {
			// A return from the rebind screen reloads bind info whatever its result code, before
			// the RESULT_OK check below.
			loadBindInfo((EApplication) getApplication(), "" + EApplication.appId, ""
					+ CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0L));
		}
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent();
			switch (requestCode) {
			case 17:// 拍照
				// Camera result: the photo in cameraFile is cropped into a new file under the
				// image dir at 200 by 200, and the crop returns as 19.
				photoUri = Uri.fromFile(cameraFile);
				croppedFile = new File(EpaperPathUtils.getImageDir(),
						DensityUtil.createFileName());
				Uri cameraOutputUri = Uri.fromFile(croppedFile);
				ImagePickUtils.startPhotoZoom(this, photoUri, cameraOutputUri,
						19, true, 200, 200);
				break;
			case 18:// 相册
				// Album result: the picked URI is cropped the same way, returning as 20. A missing
				// intent or URI just ends here.
				if (data != null) {
					photoUri = data.getData();
					if (photoUri != null) {
						croppedFile = new File(EpaperPathUtils.getImageDir(),
								DensityUtil.createFileName());
						Uri photoOutputUri = Uri.fromFile(croppedFile);
						ImagePickUtils.startPhotoZoom(this, photoUri, photoOutputUri,
								20,
								true, 200, 200);
					}
				}
				break;
			case 19: // 拍照裁剪
				// Both crop results upload the cropped file; uploadAvatar shows an error toast if
				// the crop produced no file.
				if (croppedFile != null) {
					String filePath = croppedFile.getPath();
					uploadAvatar(filePath);
				}
				break;
			case 20: // 相册裁剪
				if (croppedFile != null) {
					String filePath = croppedFile.getPath();
					uploadAvatar(filePath);
				}
				break;
			case 23: // 修改姓名
				if (data != null) {
					boolean isNeedUpdateUserName = data.getBooleanExtra(
							"isNeedUpdateUserName", false);
					// Data are reloaded and flag 1 returned only when the name screen reports a
					// change.
					if (isNeedUpdateUserName) {
						loadData();
						intent.putExtra("INTENT_FLAG_TYPE", 1);
						setResult(RESULT_OK, intent);
					}
				}
				break;
			case 21: // 修改班级
				refreshClassInfo(true);
				break;
			case 22: // 选择学校
				SchoolDetail schoolDetail = app.getChosenSchool();
				// The row changes only for a non-blank school name, but flag 2 is set either way.
				if (null != schoolDetail && null != schoolDetail.getSchoolName()
						&& !schoolDetail.getSchoolName().trim().equals("")) {
					Log.d("MyInfo", "-------------什么情况3"+(schoolDetail == null ? "" : schoolDetail.getSchoolName()));
					schoolText.setText(schoolDetail == null ? "" : schoolDetail.getSchoolName());
				}
				intent.putExtra("INTENT_FLAG_TYPE", 2);
				setResult(RESULT_OK, intent);
				break;
			default:
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UploadManager.getInstance().removeListener(avatarUploadListener);
	}

	/**
	 * The upload tag is the local file path, as set in uploadAvatar. On success the cropped file
	 * is deleted before its URL is sent to the server. On failure only the progress bar is hidden,
	 * so the file stays.
	 */
	private UploadManager.UploadListener avatarUploadListener = new UploadManager.UploadListener() {

		@Override
		public void onSuccess(Object tag, String url) {
			FileUtils.delete(String.valueOf(tag));
			updateAvatar(url);
			hideMiddleProgressBar();
		}

		@Override
		public void onProgress(Object tag, long total, long current) {
		}

		@Override
		public void onFailure(Object tag, int rspCode) {
			hideMiddleProgressBar();
		}

	};

	public static String createImageFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal text, so names look like IMG_ plus an eight-digit date, an
		// underscore, a six-digit time, then .jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	private void showAvatarOptions() {
		avatarOptionsDialog = new BottomMenuDialog(this);

		avatarOptionsDialog.setItemTextColor(getResources().getColor(AppResources.ColorRes.color_light_green));
		avatarOptionsDialog.setCancelTextColor(getResources().getColor(AppResources.ColorRes.gray));

		// The three rows map by position to listeners 0, 1 and 2: camera, album and cancel.
		ArrayList<String> menus = new ArrayList<String>();
		menus.add(getResources().getString(AppResources.StringRes.avatar_camera));
		menus.add(getResources().getString(AppResources.StringRes.avatar_photo));
		menus.add(getResources().getString(android.R.string.cancel));

		avatarOptionsDialog.setMenuItems(menus);
		ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();

		listeners.add(new AvatarOptionListener(0));
		listeners.add(new AvatarOptionListener(1));
		listeners.add(new AvatarOptionListener(2));

		avatarOptionsDialog.setMenuListeners(listeners);
	}

	private void loadClassList() {
		try {
			// The progress bar is hidden in both failure overrides, in success and in the catch
			// below.
			showMiddleProgressBar(getTitleText());
			MeDao.getInstance().getClassList(EApplication.appId,
					new ServerErrorHandler(MyInfoActivity.this, EApplication
							.getInstance().getUserInfoBase().getUserId()
							+ "") {

						@Override
						public void failed(Object error) {
							hideMiddleProgressBar();
							CWLog.d("MyInfo", "拉取班级列表失败:" + error);
						}

						@SuppressWarnings("unchecked")
						@Override
						public void success(Object result) {
							hideMiddleProgressBar();
							List<Clazz> clazzs = (List<Clazz>) result;
							Clazz choosedClass = null;
							Clazz defaultClass = app.getDefaultClazz();
							if (clazzs != null && !clazzs.isEmpty()) {
								// The new default is the app's current default class if the list
								// contains it by equals, otherwise the first entry. For example, a
								// match at index 2 picks index 2, and no match gives index -1, so
								// index 0 is used. A null or empty list caches a null default.
								int index = clazzs.indexOf(defaultClass);
								choosedClass = clazzs.get(index < 0 ? 0 : index);
							}
							SharedPrefCache.getInstance().saveSerializable(
									"SHARE_KEY_CLASS_DEFAULT",
									choosedClass);
							SharedPrefCache.getInstance().saveSerializable(
									"SHARE_KEY_CLASS_LIST",
									(Serializable) clazzs);
							// The list and default are cached and set on the app before
							// refreshClassInfo(true) reports flag 3 to the caller.
							app.setClassList(clazzs);
							refreshClassInfo(true);
						}

						@Override
						public void failed(int rspCode, Object error) {
							super.failed(rspCode, error);
							hideMiddleProgressBar();
							CWLog.d("MyInfo", "拉取班级列表失败:" + rspCode);
						}
					});

		} catch (NullPointerException e) {
			// A NullPointerException while starting the request hides the progress bar instead of
			// propagating.
			hideMiddleProgressBar();
		}
	}

	/**
	 * Shows the default class name, or the no_add text when there is none. With refreshAll, it
	 * also sets result flag 3.
	 */
	private void refreshClassInfo(boolean refreshAll) {
		Clazz defaultClass = app.getDefaultClazz();
		String className = defaultClass == null ? getString(AppResources.StringRes.no_add)
				: defaultClass.getClassName();
		classText.setText(className);
		// The school row falls back to the class's school only while it is still empty, so a
		// chosen school shown by loadData is not overwritten.
		if(defaultClass != null && TextUtils.isEmpty(schoolText.getText().toString())) {
			String schoolName = defaultClass.getSchoolName();			
			if(schoolName != null && !schoolName.equals("")) {
				schoolText.setText(schoolName);
			}
		}
		if (refreshAll) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_FLAG_TYPE", 3);
			setResult(RESULT_OK, intent);
		}		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == AppResources.IdRes.my_info_avatar_layout) {
			avatarOptionsDialog.show();
		} else if (id == AppResources.IdRes.my_info_avatar) {
			// Tapping the image opens a one-image browser only when the user has an avatar URL.
			if (!TextUtils.isEmpty(getUserInfoBase().getAvatar())) {
				ArrayList<String> galleryList = new ArrayList<String>();
				galleryList.add(getUserInfoBase().getAvatar());
				JumpManager.openImageBrowser(MyInfoActivity.this, AppResources.StringRes.go_back, galleryList, 0);
			}
		}else if (id == AppResources.IdRes.my_info_name_layout) {
			ActivityLauncher.startUpdateUserName(MyInfoActivity.this,AppResources.StringRes.my_info, 
					23);
		} else if (id == AppResources.IdRes.my_info_class_layout) {
			if (NetworkUtils.isOnline()) {
				
				// With no default class, the change-class screen opens; otherwise the class list
				// opens. Both return as 21, which refreshes the row.
				if (app.getDefaultClazz() == null) {
					ActivityLauncher.startChangeClass(AppResources.StringRes.go_back, 
							MyInfoActivity.this, 2, 21);
				} else {
					ActivityLauncher.startClassList(MyInfoActivity.this,
							AppResources.StringRes.go_back, -1, 21,null,null);
				}				
			} else {
				CWToast.centerSquareError(MyInfoActivity.this,
					AppResources.StringRes.connect_disable).show();
			}				
		} else if (id == AppResources.IdRes.my_info_school_layout) {
			ActivityLauncher.startChooseSchool(AppResources.StringRes.go_back,
					MyInfoActivity.this, 1, 22);
		} else if (id == AppResources.IdRes.binded_phone_number) {
			 String phoneNumber = phoneText.getText().toString();
			 if (null != phoneNumber) {
				 ActivityLauncher.startModifyPhone(
						 MyInfoActivity.this, AppResources.StringRes.go_back,phoneNumber);
			 }			 
		} else if (id == AppResources.IdRes.setting_modify_password) {
			 ActivityLauncher.startModifyPassword(
			 AppResources.StringRes.go_back, MyInfoActivity.this);
		}
	}

	class AvatarOptionListener extends RepeatClickListener {
		private int optionIndex;

		public AvatarOptionListener(int optionIndex) {
			this.optionIndex = optionIndex;
		}

		@Override
		public void avertRepeatOnClick(View v) {
			// Index 2, cancel, falls to the default branch, and dismiss below runs for every
			// option.
			switch (optionIndex) {
			case 0:
				// 启动系统相机
				ImagePickUtils.startCamera(MyInfoActivity.this, cameraFile,
						17);
				break;
			case 1:
				// 打开系统相册
				ImagePickUtils.startAlbum(MyInfoActivity.this, 18);
				break;
			default:
				break;
			}
			avatarOptionsDialog.dismiss();
		}
	}

	private void uploadAvatar(String fileName) {
		if (new File(fileName).exists()) {
			showMiddleProgressBar(getTitleText());
			// The path is passed as both file and tag, and the listener later uses the tag to
			// delete the file.
			UploadManager.getInstance().upload(fileName, fileName);
		} else {
			showToastError("文件不存在");
		}
	}

	private void updateAvatar(final String avatarUrl) {
		MeDao.getInstance().updateUserInfo(avatarUrl,new ServerErrorHandler(MyInfoActivity.this,
						EApplication.getInstance().getUserInfoBase().getUserId()+ "") {
					@Override
					public void success(Object result) {
						// For a non-null URL, the image, the in-memory user info and result flag 0
						// are updated. The user info is persisted under SHARE_KEY_USER_INFO_BASE
						// in any case.
						if (avatarUrl != null) {
							showToastSuccess(AppResources.StringRes.modify_avatar_success);
							ImageLoader.getInstance().displayImage(avatarUrl, avatarView, AppConfig.getImageOptions());
							getUserInfoBase().setAvatar(avatarUrl);
							Intent intent = new Intent();
							intent.putExtra("INTENT_FLAG_TYPE", 0);
							setResult(RESULT_OK, intent);
						}
						SharedPrefCache.getInstance().saveSerializable(
								"SHARE_KEY_USER_INFO_BASE",
								getUserInfoBase(), false);
						hideMiddleProgressBar();
					}
					@Override
					public void failed(int rspCode, Object error) {
						super.failed(rspCode, error);
						hideMiddleProgressBar();
						showToastError(AppResources.StringRes.modify_avatar_fail);
					}
					@Override
					public void failed(Object error) {
						hideMiddleProgressBar();
						showToastError(AppResources.StringRes.modify_avatar_fail);
					}});
	}
	
	/**
	 * On success, the mobile number is stored under the per-user key and shown. A coded failure
	 * runs super.failed, then rspCode 60002 opens the rebind dialog. A NullPointerException while
	 * starting the request is caught with no action.
	 */
	public void loadBindInfo(EApplication application,String appId,String userId) {
		try {
		MeDao.getInstance().getBindInfo(application,appId,userId, new ServerErrorHandler(MyInfoActivity.this, EApplication
				.getInstance().getUserInfoBase().getUserId()
				+ "") {

			@Override
			public void failed(Object error) {
				DialogUtils.showRequestError(MyInfoActivity.this,error);
			}

			@Override
			public void success(Object result) {
				BindInfo info = (BindInfo) result;
				if(null != info) {
					CWSys.setSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE" + SharedPrefCache.getInstance().getUserSuffix(true), info.getMobile());
					phoneText.setText(info.getMobile());
				}			
			}

			@Override
			public void failed(int rspCode, Object error) {
				super.failed(rspCode, error);
				// 手机号绑定已被解除
				if(60002 == rspCode) {
					showRebindDialog();
				} 
			}});
		} catch (NullPointerException e) { }
	}
	
	private void showRebindDialog(){
		// The stored phone is cleared first, so onResume shows an empty number until the user
		// binds again.
		CWSys.setSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE"+SharedPrefCache.getInstance().getUserSuffix(true),"");

		try{
	    	// The dialog is skipped when the activity is finishing, and a BadTokenException on
	    	// show is caught.
	    	if (!isFinishing()) {
				CustomDialog customDialog = new CustomDialog(this);
				String userName = SharedPrefCache.getInstance().getUserSuffix(true);
				// The message shows the user suffix with any commas removed.
				if(userName != null && userName.contains(",")) {
					userName = userName.replace(",", "");
				}
				customDialog.setMessage("你的帐号("+ userName+")已被管理员解除手机号的绑定，为了保证正常使用，请重新绑定手机号。");
				customDialog.setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogoutHelper.logout(MyInfoActivity.this);
						dialog.dismiss();
					}
				});
				customDialog.setPositiveButton("重新绑定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bind screen returns as 10001, and onActivityResult then reloads bind
						// info.
						ActivityLauncher.startBindPhoneForResult(AppResources.StringRes.go_back, MyInfoActivity.this, "", "4", 1,10001);
						dialog.dismiss();
					}
				});
			    customDialog.show();
	        }	
		} catch (WindowManager.BadTokenException e) { }
	}

}
