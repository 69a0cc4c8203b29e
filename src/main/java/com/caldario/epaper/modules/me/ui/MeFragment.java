/*
 * Builds the "me" tab: a profile header (avatar, name, level, school and class, VIP or trial
 * label, square background image), a fixed list of entries and a bottom-sheet study-settings
 * dialog. Setup runs in a fixed order: onAttach stores the host activity, onCreateView wires the
 * views, and initData sizes the header and starts loadUserInfo. loadUserInfo fills in the user
 * data from the application object, local caches or a chain of server calls (school, then class
 * list, then services). The user can change the background by picking an album image or taking a
 * photo. onActivityResult crops that image and uploads it, and the upload listener then reports
 * the new path to the server through updateUserBg. The fields school, croppedFile, photoFile and
 * settingDialog are shared between these callbacks.
 */
package com.caldario.epaper.modules.me.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.adapter.MineEntranceAdapter;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.MenuOptionBean;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.bean.UserBg;
import com.caldario.epaper.modules.me.bean.UserInforDetailBean;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.scan.answercard.Navigator;
import com.caldario.epaper.ui.BaseFragment;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.DensityUtil;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ScreenUtils;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.epaper.util.UploadManager;
import com.caldario.epaper.widget.BottomMenuDialog;
import com.caldario.epaper.widget.DampScrollView;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.NoScrollListView;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.FileUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.PhotoUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MeFragment extends BaseFragment {
	private final String TAG = "MeFragment";

	private TextView accountName;

	private TextView serviceStatus;

	private TextView schoolClass;

	private UserInfoBase userInfo;

	private SchoolDetail school;

	private View rootView;

	private BottomMenuDialog menuDialog;

	private TextView rankView;
	public DampScrollView dampScrollView;
	private NoScrollListView listView;
	private MineEntranceAdapter adapter;
	private View contentView;
	private SimpleDraweeView avatarView;
	private SimpleDraweeView backgroundView;
	private View titleBarHandle;

	private View settingView;
	private Dialog settingDialog;
	private Button closeButton;
	private ImageView assessView;
	private ImageView listenSpeakView;

	/**
	 * Backgrounds for the level badge, chosen in showLevel: index 0 for levels up to 4 (and for
	 * levels of zero or below), 1 for 5–8, 2 for 9–11 and 3 for 12 and above.
	 */
	private int[] levelColors = new int[] {
			AppResources.DrawableRes.lv_green,
			AppResources.DrawableRes.lv_blue,
			AppResources.DrawableRes.lv_purple,
			AppResources.DrawableRes.lv_yellow };

	/**
	 * Host activity stored in onAttach; Android calls onAttach before onCreateView, so initData,
	 * the loaders and the click handlers can rely on it being set.
	 */
	private Activity activity;

	private RelativeLayout topHandle;

	/**
	 * Screen width in pixels, used to make the header container and the background image square.
	 */
	private int screenWidth;

	private int contentHeight;

	private EApplication application;

	/**
	 * Set only by loadSchoolFromCache from the school list that loadSchoolInfo persisted.
	 */
	private List<SchoolDetail> schoolList;

	/**
	 * Last vertical offset reported by the damp scroll view; it drives the title bar's fade.
	 */
	private int scrollY = 0;

	/**
	 * Scroll distance in pixels over which the title bar fades from transparent to its strongest
	 * tint.
	 */
	private int scrollThreshold = 250;

	public static MeFragment newInstance() {
		MeFragment meFragment = new MeFragment();
		return meFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.LayoutRes.fragment_me, null);
		// Views must be bound before initData runs, because initData reads avatarView, topHandle,
		// backgroundView and dampScrollView.
		bindViews(rootView);
		initData();
		return rootView;
	}

	private void bindViews(View view) {
		accountName = (TextView) view
				.findViewById(AppResources.IdRes.user_name_account);
		serviceStatus = (TextView) view
				.findViewById(AppResources.IdRes.tx_service_status);
		schoolClass = (TextView) view
				.findViewById(AppResources.IdRes.tx_school_class);
		rankView = (TextView) view.findViewById(AppResources.IdRes.tv_point_rank);
		dampScrollView = (DampScrollView) view
				.findViewById(AppResources.IdRes.dampScrollView);
		listView = (NoScrollListView) view
				.findViewById(AppResources.IdRes.noscroll_listview);
		contentView = view.findViewById(AppResources.IdRes.content_view);
		dampScrollView.setbackGroundView(contentView);
		avatarView = (SimpleDraweeView) view
				.findViewById(AppResources.IdRes.img_user_avatar);
		backgroundView = (SimpleDraweeView) view
				.findViewById(AppResources.IdRes.img_personal_page_top);
		titleBarHandle = view.findViewById(AppResources.IdRes.me_title_bar_handle);
		// Moves the title bar above its siblings so the content scrolling underneath does not
		// cover it.
		titleBarHandle.bringToFront();

		// Tints the title bar in proportion to the scroll offset. Offsets past the threshold match
		// neither branch, so the bar keeps the last tint set inside the range.
		dampScrollView.setOnScrollListener(new DampScrollView.OnScrollListener() {
            @Override
            public void onScroll(int y) {
                scrollY = y;
                if(scrollY <= 0){
                    // At or above the top the bar is fully transparent.
                    titleBarHandle.setBackgroundColor(Color.argb(0,0,0,0));
                }
                else if(scrollY >0 && scrollY <= scrollThreshold){
                    // Alpha rises linearly to at most 20% of 255. Example: y = 125 gives
                    // 125/250*255*0.2 = 25.5, which is cast to 25; y = 250 gives 51.
                    float alpha = (float) ((float)scrollY / (float)scrollThreshold * 255 * 0.2);
                    titleBarHandle.setBackgroundColor(Color.argb((int)alpha, 170,178,174));
                }

            }
		});
		listView.setFocusable(false);
		// List positions follow the order of getMenuItems, and settingsItemListener dispatches by
		// those same positions.
		adapter = new MineEntranceAdapter(getActivity(), getMenuItems());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(settingsItemListener);
		view.findViewById(AppResources.IdRes.btn_go_to_setting)
				.setOnClickListener(clickListener);
		view.findViewById(AppResources.IdRes.mine_order_bar).setOnClickListener(
				clickListener);
		view.findViewById(AppResources.IdRes.btn_micro_mall).setOnClickListener(
				clickListener);
		view.findViewById(AppResources.IdRes.btn_mine_order).setOnClickListener(
				clickListener);
		view.findViewById(AppResources.IdRes.btn_mine_grade).setOnClickListener(
				clickListener);
		view.findViewById(AppResources.IdRes.btn_my_point).setOnClickListener(
                clickListener);

		topHandle = (RelativeLayout)view.findViewById(AppResources.IdRes.handle_top);
	}

	/**
	 * The order of these labels is a contract with settingsItemListener: position 0 opens the
	 * study-settings dialog, 1 clears the cache, 2 starts a scan, 3 opens the FAQ and 4 dials the
	 * service line. Reordering them changes which action runs.
	 */
	public List<String> getMenuItems() {
		List<String> list = new ArrayList<>();
		list.add("学习设置");
		list.add("清除缓存");
		list.add("扫一扫");
		list.add("常见问题");
		list.add("客服电话");
		return list;
	}

	private void initData() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		contentHeight = getResources().getDisplayMetrics().heightPixels - DeviceUtils.dip2px(92.0F);
		avatarView.setOnClickListener(clickListener);

		// Makes the header container a square as wide as the screen; for example, a
		// 1080-pixel-wide display gives 1080 × 1080.
		RelativeLayout.LayoutParams cbarLp = (RelativeLayout.LayoutParams) topHandle.getLayoutParams();
		Log.d(TAG, "#####bWidth######" + screenWidth);
		Log.d(TAG, "#####bHeight######" + contentHeight);
		cbarLp.width = screenWidth;
		cbarLp.height = screenWidth;
		topHandle.setLayoutParams(cbarLp);

		// Applies the same square size to the background image so it fills the header.
		cbarLp=(RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
		Log.d(TAG, "#####bWidth######" + screenWidth);
		Log.d(TAG, "#####bHeight######" + contentHeight);
		cbarLp.width = screenWidth;
		cbarLp.height = screenWidth;
		backgroundView.setLayoutParams(cbarLp);

		backgroundView.setOnClickListener(clickListener);

		// Needs activity from onAttach; the cast assumes the app's Application class is
		// EApplication.
		application = (EApplication) activity.getApplication();
		loadUserInfo();
		// The bottom menu must exist before the background image can be tapped, because the click
		// handler calls menuDialog.show().
		initMenu();
		// Registered for the life of the fragment and removed again in onDestroy. Background
		// uploads report back through this listener.
		UploadManager.getInstance().addListener(downloadListener);
		// Pull-to-refresh forces the service list to be fetched again instead of reusing the
		// application's copy.
		dampScrollView.setOnHeaderRefreshListener(new DampScrollView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh() {

                Log.d(TAG, "######刷新个人信息#########");
				refreshServices(true);
			}
		});
	}

	/**
	 * Runs in two phases. The background comes from a per-user serialized cache, or the server is
	 * asked for the default. Avatar, name, school, class and VIP status then come from the
	 * application object, with network fallbacks for anything missing. It runs at start-up and
	 * again when the info page returns types 0–3.
	 */
	public void loadUserInfo() {
		try {
            Log.d(TAG, "#######befor get userBg########");
			// The key carries the user suffix, so each account keeps its own cached background.
			UserBg userBg =  (UserBg) CWSys.getSharedSerializable("SHARE_KEY_USER_BG" + SharedPrefCache.getInstance().getUserSuffix(true));
            Log.d(TAG, "#######after userBg########");
			if(null != userBg){
				Log.d(TAG, "#######null != userBg########" + userBg.getBackGround());
				backgroundView.setImageURI(Uri.parse(userBg.getBackGround()));
			}
			else{
				Log.d(TAG, "#######null == userBg########");
				// With nothing cached, this asks the server for the default background; on success
				// updateUserBg writes it under this same key, so later calls find it cached.
				updateUserBg(null, true);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			// A cache that cannot be read is treated like an empty one, and the default is
			// requested again.
			updateUserBg(null, true);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			updateUserBg(null, true);
		}

		try {
			// If an IllegalStateException or OutOfMemoryError is thrown anywhere in this block,
			// the remaining steps, including the service refresh, are skipped.
			userInfo = application.getUserInfoBase();

			if(null != userInfo){
                String avatar = userInfo.getAvatar();
                if (!TextUtils.isEmpty(avatar)) {
                    avatarView.setImageURI(Uri.parse(avatar));
                } else {
                    // An empty avatar URL falls back to the bundled default head image.
                    DensityUtil.setDraweeImage(avatarView, AppResources.DrawableRes.head);
                }
				// Shown as the real name, two spaces, the user id and a trailing space;
				// showUserInfo later writes the same format.
				accountName.setText(userInfo.getRealName() + "  " + userInfo.getUserId() + " ");
			}
			// Without a chosen school, loadSchoolInfo fetches one and then the classes. With a
			// school but no default class, only the class list is fetched.
			school = application.getChosenSchool();
			if(null == school){
				loadSchoolInfo();
			} else {
				schoolClass.setText(school.getSchoolName());
				Clazz clazz = application.getDefaultClazz();
				if(null != clazz) {
					schoolClass.append("  " + clazz.getClassName());
				} else {
					loadClassList();
				}
			}

			// Passing false reuses the application's service list when one is present.
			refreshServices(false);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e){
            e.printStackTrace();
        }
	}

	/**
	 * Fetches the classes and keeps the previously chosen class if the list still contains it,
	 * otherwise takes the first. The result is stored both in SharedPrefCache and in the
	 * application, and then the school/class label is rewritten.
	 */
	private void loadClassList() {
		MeDao.getInstance().getClassList(EApplication.appId, new RequestCallback() {
			@Override
			public void success(Object data) {
				List<Clazz> list = (List<Clazz>) data;
				Clazz cls = application.getDefaultClazz();
				Clazz defaultClazz = null;
				if(null != list && !list.isEmpty()) {
					// indexOf matches by equals. Example: the old default at index 2 yields
					// list.get(2); a class missing from the list gives -1, which falls back to
					// index 0.
					int idx = list.indexOf(cls);
					defaultClazz = list.get(idx < 0 ? 0 : idx);
                }
				// A null or empty list leaves defaultClazz null, and that null is still saved.
				SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_DEFAULT", defaultClazz);
				SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CLASS_LIST", (Serializable)list);

				application.setClassList(list);
				application.setDefaultClazz(defaultClazz);

				if(null != school) {
					schoolClass.setText(school.getSchoolName());
				}
				if(null != defaultClazz){
					schoolClass.append("  " + defaultClazz.getClassName());
				}
			}

            @Override
            public void failed(int status, Object data) {
                CWLog.d(TAG, "拉取班级列表失败:" + status);
            }

            @Override
            public void failed(Object data) {
                CWLog.d(TAG, "拉取班级列表失败:" + data);
            }
        });
	}

	/**
	 * Fetches the service list when none is cached or forceRefresh is set. This only happens while
	 * user info exists; otherwise the status label is left unchanged. On success the list is
	 * cached in SharedPrefCache and in the application, then rendered.
	 */
	public void refreshServices(boolean forceRefresh){
		List<ServiceDetail> serviceDetailList = application.getServiceDetailList();
		if(null == serviceDetailList || forceRefresh) {
			UserInfoBase userInfo = application.getUserInfoBase();
			if (null != userInfo) {
				MeDao.getInstance().getServiceDetails(application, EApplication.appId,
                        userInfo.getUserId(), 0,
                        new ServerErrorHandler(getActivity(), EApplication.getInstance().getUserInfoBase().getUserId() + "") {
                            @Override
                            public void failed(int status, Object data) {
                                super.failed(status, data);
                            }

                            @Override
                            public void failed(Object data) {
                                super.failed(data);
                            }

                            @Override
                            public void success(Object data) {
								// Saved to both stores so that later calls with forceRefresh false
								// skip the network.
								List<ServiceDetail> list = (List<ServiceDetail>) data;
								SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_LIST", (Serializable)list);
								application.setServiceDetailList(list);

								updateVipStatus(list);
							}
						});
			}
		}
		else{
			updateVipStatus(serviceDetailList);
		}
	}

	/**
	 * Turns the services into a label. Any VIP entry wins at once. Otherwise, an entry that is not
	 * expired, whose sign is not 3 and that is not bought marks a trial. Example: [trial-eligible,
	 * VIP] shows VIP because the loop keeps going until it meets the VIP entry; [expired only] or
	 * null hides the label.
	 */
	private void updateVipStatus(List<ServiceDetail> list) {
        Log.d(TAG, "########刷新vip 信息#########");

		String status = "";
		if(null != list) {
			for (ServiceDetail detail : list) {
				if (detail.isVip()) {
					status = "VIP";
					break;
				} else if (!detail.isbExpired() && 3 != detail.getSign() && !detail.isBuy()) {
					status = "试用";
				}
			}
		}
		if("VIP".equals(status)){
			serviceStatus.setVisibility(View.VISIBLE);
			serviceStatus.setText(AppResources.StringRes.me_vip);
		}
		else if("试用".equals(status)){
			serviceStatus.setVisibility(View.VISIBLE);
			serviceStatus.setText(AppResources.StringRes.on_trial);
		}
		else{
			serviceStatus.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs user info; without it the call only logs. On success the first school returned becomes
	 * the chosen school (null when the list is empty) and the class list is loaded. Both the
	 * choice and the full list are persisted; the full list is what loadSchoolFromCache reads back
	 * after a failure.
	 */
	private void loadSchoolInfo() {
		if (null == EApplication.getInstance().getUserInfoBase()) {
			Log.d("MeFragment", "#######null == EApplication.getInstance().getUserInfoBase()##########");
		} else {
			MeDao.getInstance().getSchoolInfo(new ServerErrorHandler(activity, EApplication.getInstance().getUserInfoBase().getUserId() + "") {

				@Override
				public void failed(Object data) {
					loadSchoolFromCache();
				}

                @Override
                public void failed(int status, Object data) {
                    // The status variant also runs the base handler's failure handling before the
                    // cache fallback; the single-argument variant goes straight to the cache.
                    super.failed(status, data);
                    loadSchoolFromCache();
                }

				@Override
				public void success(Object data) {
					List<SchoolDetail > schoolDetails = (List<SchoolDetail>) data;
					// An empty result clears the school, so loadClassList will not write a school
					// name.
					if(schoolDetails.isEmpty()){
						school = null;
					}
					else{
						school = schoolDetails.get(0);
					}
					application.setChosenSchool(school);

					loadClassList();

					SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_CHOOSE_SCHOOL", school);
					SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_ALL_SCHOOL", (Serializable)schoolDetails);
				}

			});
		}
	}

	/**
	 * Fallback used when the school request fails. It takes the first school in the persisted
	 * list, shows its name and loads the classes. A missing or empty cache leaves the label and
	 * the school as they were.
	 */
	private void loadSchoolFromCache() {
		SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_ALL_SCHOOL",
				new RequestCallback() {

                    @Override
                    public void failed(int status, Object data) {}

                    @Override
                    public void failed(Object data) {}

                    @Override
					public void success(Object data) {
						schoolList = (List<SchoolDetail>) data;
						if(null != schoolList && !schoolList.isEmpty()){
							school = schoolList.get(0);
							application.setChosenSchool(school);
							schoolClass.setText(school.getSchoolName());
							loadClassList();
						}
					}
				});
	}

	/**
	 * StatService page tracking is paired with onPause. The user detail is reloaded on every
	 * resume, so avatar, name and level refresh after returning from other screens.
	 */
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);

		loadUserDetail();
	}

	/**
	 * Failures are only logged; a non-null success is cast to UserInforDetailBean and shown.
	 */
	public void loadUserDetail() {
		MeDao.getInstance().getUserInforDetail(new RequestCallback() {

            @Override
            public void failed(int status, Object data) {
                CWLog.d(TAG, "data:" + data + status);
            }

            @Override
            public void failed(Object data) {
                CWLog.d(TAG, "data:" + data);
            }

            @Override
            public void success(Object data) {
                super.success(data);
                if(null != data) {
                    UserInforDetailBean userInforDetailBean = (UserInforDetailBean) data;
                    showUserInfo(userInforDetailBean);
                    CWLog.d(TAG, "data:" + data);
                }
            }
        });
    }

    /**
     * Overwrites the avatar and name set by loadUserInfo with the fresher detail and also sets the
     * level badge.
     */
    private void showUserInfo(UserInforDetailBean userInforDetailBean) {
        if (!TextUtils.isEmpty(userInforDetailBean.getAvatar())) {
            avatarView.setImageURI(Uri.parse(userInforDetailBean.getAvatar()));
        } else {
            DensityUtil.setDraweeImage(avatarView, AppResources.DrawableRes.head);
        }
        showLevel(userInforDetailBean.getLevel());
        accountName.setText(userInforDetailBean.getRealName() + "  " + userInforDetailBean.getUserId() + " ");
    }

    /**
     * Every int value falls into one branch. Examples: -3 or 0 shows the first background and the
     * text "Lv.1"; 5 uses index 1; 11 uses index 2; 12 or more uses index 3.
     */
    private void showLevel(int level) {
		if (level > 0 && level <= 4) {
			rankView.setBackgroundResource(levelColors[0]);
		} else if (level > 4 && level <= 8) {
			rankView.setBackgroundResource(levelColors[1]);
		} else if (level > 8 && level <= 11) {
			rankView.setBackgroundResource(levelColors[2]);
		} else if (level >= 12) {
			rankView.setBackgroundResource(levelColors[3]);
		} else if (level <= 0) {
			rankView.setBackgroundResource(levelColors[0]);
			// Levels of zero or below are displayed as level 1.
			level = 1;
		}
		rankView.setText("Lv." + level);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here matters because UploadManager is a singleton; without it the
		// listener, and through it this fragment, would stay registered after destruction.
		UploadManager.getInstance().removeListener(downloadListener);
	}

	/**
	 * The background-change flow: 17 (camera) and 18 (album) each start a 600 × 600 crop into a
	 * new croppedFile, with request codes 19 and 20. Either crop code then uploads croppedFile.
	 * Code 21 reloads user info. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// photo taken with the camera
			case 17:
				// The camera wrote its output to photoFile, which menuItemListener passed to
				// openCamera.
				imageUri = Uri.fromFile(photoFile);

				String fileName = DensityUtil.getImageFileName();
				Log.d(TAG, "#######fileName########" + fileName);

				// Each crop gets a fresh file name, and croppedFile is the path the upload
				// listener later matches against.
				croppedFile = new File(EpaperPathUtils.getImageDir(), fileName);

                Uri outputUri = Uri.fromFile(croppedFile);
                PhotoUtils.cropImage(this, imageUri, outputUri, 19, true, 600,
                        600);
				break;

			// image picked from the gallery
			case 18:

				if (data != null) {
					// The gallery returns the chosen image's URI in the result intent; without
					// data or a URI, nothing happens.
					imageUri = data.getData();
					if (imageUri != null) {
						croppedFile = new File(EpaperPathUtils.getImageDir(),
								DensityUtil.getImageFileName());
						Uri uri = Uri.fromFile(croppedFile);
						PhotoUtils.cropImage(this, imageUri, uri,
								20,true,600,600);
					}
				}
				break;

			// cropping finished
			case 19:
			case 20:
				// Both crop request codes end here; croppedFile is null only if no capture or pick
				// has started a crop since the fragment was created.
				if(null != croppedFile){
					uploadImage(croppedFile.getPath());
				}
                break;

			// back from the personal info page
			case 21:
				if(null != data){
					// A missing extra gives -1, which matches no case, so nothing is reloaded.
					int type = data.getIntExtra("INTENT_FLAG_TYPE", -1);
					switch (type){
						case 0:
						case 1:
						case 2:
						case 3:
							loadUserInfo();
                            break;
					}
				}
                break;
			}
		}
	}

	private Uri imageUri;

	private File croppedFile;

	/**
	 * Created once per fragment instance, so every camera capture from this instance writes to the
	 * same path.
	 */
	private File photoFile = new File(EpaperPathUtils.getImageDir(),
			DensityUtil.getImageFileName());

	/**
	 * Option positions are fixed by insertion order: 0 is the album and 1 is the camera, matching
	 * menuItemListener.
	 */
	private void initMenu() {
		menuDialog = new BottomMenuDialog(getActivity());
		menuDialog.addMenuOption(new MenuOptionBean(
				AppResources.DrawableRes.icon_photo, "从相册中选择"));
		menuDialog.addMenuOption(new MenuOptionBean(
				AppResources.DrawableRes.icon_caram, "拍照"));

		menuDialog.setOnItemClickListener(menuItemListener);
	}

    /**
     * A missing file shows a toast and nothing is uploaded. Otherwise a progress indicator is
     * shown, and it is dismissed later by the upload or background-update callbacks.
     */
    private void uploadImage(String path) {
        if(new File(path).exists()){
            showProgress();
            // The path is passed as both arguments; the listener compares the object it gets back
            // with croppedFile's path to recognise this upload.
            UploadManager.getInstance().uploadFile(path, path);
        }
        else {
            showToast("文件不存在");
        }
    }

	private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				PhotoUtils.openAlbum(MeFragment.this, 18);
				break;

			case 1:
				PhotoUtils.openCamera(MeFragment.this, photoFile, 17);
				break;
			}
			// The sheet is closed after any selection, including positions with no action.
			if (menuDialog != null && menuDialog.isShowing()) {
				menuDialog.dismiss();
			}
		}
	};

	/**
	 * Reacts only to uploads whose object equals the current croppedFile path, so other uploads
	 * through the shared UploadManager are ignored here. Progress events are ignored.
	 */
	private UploadManager.UploadListener downloadListener = new UploadManager.UploadListener() {

		@Override
		public void onProgress(Object obj, long count, long currentSize) {
		}

		@Override
		public void onSuccess(Object obj, String path) {

			if (croppedFile != null
					&& croppedFile.getPath().equals(obj)) {
				// The local cropped copy is deleted once uploaded; updateUserBg then records the
				// uploaded path as the new background.
				FileUtils.delete(String.valueOf(obj));

				updateUserBg(path, false);
			}
		}

		@Override
		public void onFailure(Object obj, int error) {
			// The progress indicator is dismissed for every failed upload, but the toast appears
			// only for this fragment's file.
			dismissProgressDialog();
			if (croppedFile != null
					&& croppedFile.getPath().equals(obj)) {
				// The toast is posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(AppResources.StringRes.upload_img_fail);
					}
				});
			}
		}

	};

	/**
	 * Shared by the header buttons and the settings dialog's controls, and dispatches on the view
	 * id. In debug mode, tapping the avatar or the background, or opening orders, shows the login
	 * prompt instead.
	 */
	private RepeatClickListener clickListener = new RepeatClickListener() {
		@Override
		public void avertRepeatOnClick(View view) {

			int id = view.getId();
			if (id == AppResources.IdRes.img_user_avatar) {
				if(AppConfig.isDebugMode){
                    new LoginPromptHelper(getActivity()).showDialog();
				}
				else{
					// Request code 21 brings the info page's result back to onActivityResult,
					// which may reload the user info.
					ActivityLauncher.startMyInfoFromFragment(MeFragment.this, AppResources.StringRes.go_back, 21);
				}
			} else if (id == AppResources.IdRes.btn_go_to_setting) {
				ActivityLauncher.startSetting(activity, AppResources.StringRes.go_back, 21, 102);
			} else if (id == AppResources.IdRes.img_personal_page_top) {
				if(AppConfig.isDebugMode){
                    new LoginPromptHelper(getActivity()).showDialog();
                }
                else {
					menuDialog.show();
				}
			} else if (id == AppResources.IdRes.iv_setting_assess) {
				// Flips the toggle and persists it under a key built from the user id;
				// showSettingDialog reads the same keys.
				view.setSelected(!view.isSelected());
				CWSys.setSharedBoolean("SHARE_KEY_IS_ASSESS" + ((MainActivity) activity).getUserInfoBase().getUserId(), view.isSelected());
			} else if (id == AppResources.IdRes.iv_setting_listen_speak) {
				view.setSelected(!view.isSelected());
				CWSys.setSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + ((MainActivity) activity).getUserInfoBase().getUserId(), view.isSelected());
			} else if (id == AppResources.IdRes.btn_micro_mall) {
				ActivityLauncher.startServices(AppResources.StringRes.go_back, activity, 103);
			} else if (id == AppResources.IdRes.btn_mine_order) {
				if(AppConfig.isDebugMode){
                    new LoginPromptHelper(getActivity()).showDialog();
				}
				else{
					ActivityLauncher.startMyServices(AppResources.StringRes.go_back, activity, 22);
				}
            } else if (id == AppResources.IdRes.btn_mine_grade) {
                ActivityLauncher.startMineGrade(AppResources.StringRes.go_back, activity);
            } else if (id == AppResources.IdRes.btn_my_point) {
                ActivityLauncher.startMinePoint(AppResources.StringRes.go_back, activity);
            } else if (id == AppResources.IdRes.btn_close_setting) {
                // This button exists only inside the dialog built by showSettingDialog, so
                // settingDialog is set by the time it is tapped.
                settingDialog.dismiss();
            }
        }
    };

	/**
	 * Positions mirror getMenuItems; unknown positions do nothing.
	 */
	private AdapterView.OnItemClickListener settingsItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position){
				case 0:
                    //学习设置
                    showSettingDialog();
                    break;

				case 1:
    				ActivityLauncher.startWipeCache(activity, AppResources.StringRes.go_back, 1011);
					break;

				case 2:
					Navigator.startScan(activity,1,0);
					break;

				case 3:
					ActivityLauncher.startFaq(AppResources.StringRes.go_back, activity, getString(AppResources.StringRes.faq_url), getString(AppResources.StringRes.faq));
					break;

				case 4:
					try{
						// ACTION_DIAL opens the dialer with the number filled in and leaves the
						// call to the user. A device without a dialer throws
						// ActivityNotFoundException, which is only logged.
						Intent intent = new Intent("android.intent.action.DIAL");
						intent.setData(Uri.parse("tel:" + getString(AppResources.StringRes.service_phone)));
						intent.putExtra("INTENT_FLAG_SOURCE", true);
						startActivity(intent);
					}catch (ActivityNotFoundException e){
						CWLog.e(TAG, "手机上没有安装拨号软件");
					}
					break;
			}
		}
	};

    /**
     * Two modes. With bDefault true (path null), the server supplies the default background URL.
     * With bDefault false, the uploaded path is shown along with a success toast. In both modes
     * the returned UserBg is cached under the per-user key that loadUserInfo reads. Without user
     * info it only dismisses progress.
     */
    private void updateUserBg(String bgPath, final boolean bDefault) {
        if (null == EApplication.getInstance().getUserInfoBase()) {
            Log.d(TAG, "#######null == EApplication.getInstance().getUserInfoBase()##########");
            dismissProgressDialog();
            return;
        }

        MeDao.getInstance().updateUserBgInfo(bgPath, bDefault, new ServerErrorHandler(getActivity(), EApplication.getInstance().getUserInfoBase().getUserId() + "") {
            @Override
            public void success(Object data) {
                if(null != data) {
                    UserBg userBg = (UserBg) data;
                    Uri uri = null;
                    if (bDefault) {

                        // In default mode the image URL comes from the server response.
                        uri = Uri.parse(((UserBg) data).getBackGround());
                    }
                    else if (!TextUtils.isEmpty(bgPath)) {
                        // For a custom background the locally known path is displayed, not the
                        // response's field.
                        uri = Uri.parse(bgPath);
                        showSuccessToast(AppResources.StringRes.modify_user_bg_success);
                    }
                    if (null != uri) {
                        backgroundView.setImageURI(uri);
                    }
                    if(null != userBg){
                        try {
                            CWSys.setSharedSerializable("SHARE_KEY_USER_BG" + SharedPrefCache.getInstance().getUserSuffix(true), userBg);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                dismissProgressDialog();
                return;
            }

            @Override
            public void failed(int status, Object data) {
                super.failed(status, data);
                dismissProgressDialog();
                // Failures in default mode stay silent; only a user-initiated change shows the
                // error toast.
                if(!bDefault) {
                    showToast(AppResources.StringRes.modify_avatar_fail);
                }
            }

            @Override
            public void failed(Object data) {
                dismissProgressDialog();
                if(!bDefault) {
                    showToast(AppResources.StringRes.modify_avatar_fail);
                }
            }
        });
    }

    /**
     * Builds a new dialog on each call and replaces settingDialog. The toggles start from the
     * persisted per-user flags: off by default for assess and on by default for stem audio.
     */
    public void showSettingDialog() {
    	settingDialog = new Dialog(activity, AppResources.StyleRes.ActionSheetDialogStyle);
		settingView = LayoutInflater.from(activity).inflate(AppResources.LayoutRes.activity_read_setting, null);
		assessView = (ImageView) settingView.findViewById(AppResources.IdRes.iv_setting_assess);
		closeButton = (Button) settingView.findViewById(AppResources.IdRes.btn_close_setting);
		listenSpeakView = (ImageView) settingView.findViewById(AppResources.IdRes.iv_setting_listen_speak);
		assessView.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		listenSpeakView.setOnClickListener(clickListener);
		settingDialog.setContentView(settingView);
		// Requires the host to be a MainActivity with user info present; otherwise the cast or the
		// getUserId call throws.
		boolean isAssess = CWSys.getSharedBoolean("SHARE_KEY_IS_ASSESS" + ((MainActivity) activity).getUserInfoBase().getUserId(), false);
		assessView.setSelected(isAssess);
		boolean isPlayStemAudio = CWSys.getSharedBoolean("SHARE_KEY_IS_PLAY_STEM_AUDIO" + ((MainActivity) activity).getUserInfoBase().getUserId(), true);
		listenSpeakView.setSelected(isPlayStemAudio);
		// Pins the sheet to the bottom edge and stretches it to the full screen width.
		settingDialog.getWindow().setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wlp = settingDialog.getWindow().getAttributes();
		wlp.width = ScreenUtils.getScreenWidth(activity.getApplicationContext());
		settingDialog.getWindow().setAttributes(wlp);
		settingDialog.show();
	}

}
