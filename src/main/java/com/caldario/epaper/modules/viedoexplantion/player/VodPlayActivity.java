/*
 * Plays on-demand video in a VodPlayerView and handles purchase checks, downloads and network
 * changes around it. init registers with the event bus and the download observer, then
 * readIntentData fills fields according to the video type and setupPlayer builds the view.
 * Playback uses a downloaded file when isDownloadedLocally finds one, and otherwise streams by
 * uuid and vuid. The player view reaches the activity through messageHandler and videoListener.
 * Purchases launch with request code 22, and onActivityResult then resumes, pauses or closes
 * playback. mPlayUrl is shared state: isDownloadedLocally writes it and its callers read it right
 * after.
 */
package com.caldario.epaper.modules.viedoexplantion.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.NetWorkChangeEvent;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.util.ServiceChooseDialog;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.CheckValidServiceBean;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.viedoexplantion.util.VideoSizeUtil;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.eventbus.EventBusManager;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.widget.CustomDialog;
import com.lecloud.sdk.download.control.DownloadCenter;
import com.lecloud.sdk.download.info.LeDownloadInfo;
import com.lecloud.sdk.download.observer.LeDownloadObserver;
import com.lecloud.sdk.utils.NetworkUtils;
import com.lecloud.sdk.videoview.VideoViewListener;
import com.lecloud.skin.entity.LeViedo;
import com.lecloud.skin.vod.VodPlayerView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VodPlayActivity extends BaseActivity {

	private VodPlayerView player;

	private String mVuid; // 视频vuid号
	private String mUuid; // 视频uuid号
	private String mProductId;
	/**
	 * Created on the first multi-service check and then only re-shown, so its header keeps the
	 * message from that first check.
	 */
	private ServiceChooseDialog mDialog;
	private List<CheckValidServiceBean> mServiceList;
	private int mServiceId;
	private String mTitle;

	private boolean mbufferIsFinish = true; // 缓冲是否完成
	private int mLeftTime = 0; // 缓冲时间

	private List<LeViedo> mLevelList;

	private int mVideoType; // 来源类型
	private int netWorkState = 0; // 网络状态 0:移动网络 -1:其他网络 1:WIFI
	private boolean previewMode;
	private boolean playLock = false; // 为true时移动网络下也继续播放

	/**
	 * Holds the latest player event code; it is only written.
	 */
	private int playState; // 播放状态
	private Bundle mbundle;
	private DownLoadInfo downloadInfo;
	private EpaperInfo epaperInfo;

	private LeViedo mLeViedo;
	private int mIndex = 0; // 视频集列表中索引
	// 视频地址
	private String mPlayUrl;

	/**
	 * Replaced by the player's map in onGetVideoRateList.
	 */
	LinkedHashMap<String, String> rateMap = new LinkedHashMap<String, String>();

	private DownloadCenter mDownloadCenter;
	private LeDownloadInfo mDownload;
	private List<LeDownloadInfo> downloadInfos;

	VideoViewListener videoListener = new VideoViewListener() {

		@Override
		public void onStateResult(int event, Bundle bundle) {
			handlePlayerState(event, bundle);
		}

		@Override
		public String onGetVideoRateList(LinkedHashMap<String, String> videoRateMap) {
			rateMap = videoRateMap;
			for (Map.Entry<String, String> entry : videoRateMap.entrySet()) {
				if (entry.getValue().equals("标清")) {
					return entry.getKey();
				}
			}
			return "";
		}
	};
	private Handler mHandlerDelge = new Handler();

	/**
	 * Buffering watchdog. Each run adds one second; it reposts itself while mLeftTime is 15 or
	 * less, so the error tip appears on the 16th tick, about 16 s after buffering starts. When
	 * mbufferIsFinish turns true, the next run does nothing and the chain stops.
	 */
	Runnable mCount15Second = new Runnable() {
		@Override
		public void run() {
			if (!mbufferIsFinish) {
				mLeftTime++;
				CWLog.i("VodPlayActivity", "-----------缓冲--------" + mLeftTime + "秒");

				if (mLeftTime <= 15) {
					mHandlerDelge.postDelayed(this, 1 * 1000);
				} else {
					// Skips the tip when the activity is already closing.
					if (!isFinishing())
						player.showErrorTip(
								getString(AppResources.StringRes.down_cash_buffer_error),
								getString(AppResources.StringRes.down_cash));
				}
			}
		}
	};
	/**
	 * Handles the what codes posted to the handler that setupPlayer gives to VodPlayerView.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 1:
				// 下载当前视频
				if (mVuid != null && !mVuid.equals("")) {
					downloadVideo(mVuid);
				}
				break;
			case 2:
				// arg1 is an index into mLevelList, and an index out of range is ignored. mVuid is
				// switched to the new episode before the local check, because that check matches
				// against it.
				mIndex = msg.arg1;

				if (mLevelList != null && mIndex < mLevelList.size()) {
					mLeViedo = mLevelList.get(mIndex);
					mVuid = mLeViedo.getLetv();
					if (mLeViedo != null) {
						// 从本地获取
						boolean b = isDownloadedLocally("YOUR_LECLOUD_UUID", mVuid);
						if (!b) {
							// 从服务器获取
							checkPurchaseAndPlay();
						} else {
							// The current stream is stopped before the local file is played;
							// mPlayUrl was just set by isDownloadedLocally.
							player.stopPlayback();
							playFromUrl(mPlayUrl);
						}
					}
				}
				break;
			case 3:
				// 下载指定vuid的视频
				String vuidStr = msg.getData().getString("vuid");
				if (vuidStr != null && vuidStr.length() > 0) {
					downloadVideo(vuidStr);
				}
				break;
			case 4:
				showBuyDialog("");
				break;

			case 5:
				// After this, handlePlayerState starts playback even on a mobile network.
				playLock = true;
				break;

			case 6:// 解锁
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 7:// 加锁
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Rewrites the intent's bundle with the current episode's ids and uses it as the stream
	 * source. When that bundle was null, readIntentData never built the player, so the player
	 * check stops this method.
	 */
	private void playFromServer() {
		if (mLeViedo != null && player != null) {
			mUuid = "YOUR_LECLOUD_UUID".trim();
			mVuid = mLeViedo.getLetv().trim();

			mbundle.putString("uuid", mUuid);
			mbundle.putString("vuid", mVuid);

			// 判断存储是否有下载文件
			boolean b = isDownloadedLocally(mUuid, mVuid);
			// The local branch plays the path that isDownloadedLocally stored in mPlayUrl as a
			// side effect.
			if (b) {
				player.setLocalSource(true);
				playFromUrl(mPlayUrl);
			} else {
				player.setLocalSource(false);
				player.showLoading();
				player.resetPlayer();
				player.setDataSource(mbundle);

			}

		}
	};

	private void playFromUrl(String url) {
		if (player != null) {
			player.setLocalSource(true);
			player.setDataSource(url);
		}
	}

	private void handlePlayerState(int event, Bundle bundle) {
		playState = event;
		switch (event) {

		case 208:
			// Whichever branch runs, the buffering watchdog is cancelled first.
			mHandlerDelge.removeCallbacks(mCount15Second);
			if (null != player) {
				// Playback starts only when playLock is set or the network is not mobile. Otherwise
				// netWorkState goes back to 0 and the mobile-network tip is shown instead.
				if (NetworkUtils.getNetworkType(this) == 0 && !playLock) {
					netWorkState = 0;
					player.showMobileNetworkTip();
				} else {
					player.onStart();
				}
			}
			break;
		case 206:
			// Without a connection, buffering events are dropped, so the watchdog does not start.
			if (!NetworkUtils.hasConnect(this)) {
				return;
			}

			switch (bundle.getInt("status_code")) {

			case 500004:
				// 缓冲开始
				mbufferIsFinish = false;
				// Resetting the counter gives each buffering episode its own 15-tick budget.
				mLeftTime = 0;
				mHandlerDelge.postDelayed(mCount15Second, 1 * 1000);
				break;
			case 500005:
				// 缓冲结束
				mbufferIsFinish = true;
				mHandlerDelge.removeCallbacks(mCount15Second);
				break;

			}
			break;
		case 8003:
			// The player's usehls flag picks between the two cache profiles below.
			applyCacheSettings(bundle.getBoolean("usehls"));
			break;
		}

	}

	private void applyCacheSettings(boolean usehls) {
		// The HLS profile uses larger values throughout: watermark 1000/100 against 500/100, max
		// delay 50000 against 1000, pre-size 1000 against 200, max size 40000 against 10000.
		if (usehls) {
			player.setCacheWatermark(1000, 100);
			player.setMaxDelayTime(50000);
			player.setCachePreSize(1000);
			player.setCacheMaxSize(40000);
		} else {

			player.setCacheWatermark(500, 100);
			player.setMaxDelayTime(1000);
			player.setCachePreSize(200);
			player.setCacheMaxSize(10000);
		}
	}

	@Override
	protected int setView() {
		return AppResources.LayoutRes.activity_vod_play;
	}

	@Override
	protected void findViews() {
		hideTitleBar();
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected void init() {
		// Both registrations are undone in onDestroy.
		EventBusManager.getInstance().register(this);
		mDownloadCenter = DownloadCenter.getInstances(getApplicationContext());
		mDownloadCenter.registerDownloadObserver(downloadObserver);
		readIntentData();
	}

	@Override
	protected void loadData() {

	}

	/**
	 * Type 1 reads one vuid and a title. Type 2 reads the service list, service id, free-book
	 * info, episode list, product id and current episode. A null bundle returns before
	 * setupPlayer, so no player view is created.
	 */
	protected void readIntentData() {
		Intent intent = getIntent();
		downloadInfo = (DownLoadInfo) intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
		previewMode = intent.getBooleanExtra("INTENT_FLAG_PRE_VIEW", false);
		if (intent != null) {
			mVideoType = intent.getIntExtra("INTENT_FLAG_VIEDO_TYPE", 0);
			mbundle = intent.getBundleExtra("INTENT_FLAG_OBJ");
			if (mbundle == null) {
				Log.i("VodPlayActivity", "--------------initdata--mbundle is null----");
				return;
			} else {
				switch (mVideoType) {
				case 1:
					// Type 1 callers must put a vuid in the bundle, because it is trimmed
					// immediately.
					mVuid = mbundle.getString("vuid").trim();
					mUuid = "YOUR_LECLOUD_UUID".trim();
					mTitle = intent.getStringExtra("INTENT_FLAG_TITLE");
					break;

				case 2:
					mServiceList = (List<CheckValidServiceBean>) mbundle.getSerializable("INTENT_FLAG_VIEDO_SERVERLIST");
					mServiceId = mbundle.getInt("INTENT_FLAG_SERVICE_ID");
					epaperInfo = (EpaperInfo) mbundle.getSerializable("INTENT_FLAG_VIEDO_BOOK_FREE");
					mLevelList = (List<LeViedo>) mbundle.getSerializable("INTENT_FLAG_VIEDO_LEVIEDOLIST");

					mProductId = mbundle.getString("INTENT_FLAG_VIEDO_PRODUCTID");
					mLeViedo = (LeViedo) mbundle.getSerializable("INTENT_FLAG_VIEDO_LEVIEDO");
					// mVuid is only set when a LeViedo is passed.
					mUuid = "YOUR_LECLOUD_UUID";
					if (mLeViedo != null) {
						mVuid = mLeViedo.getLetv();
					}
					break;
				default:
					break;
				}
			}
		}
		setupPlayer();
	}

	/**
	 * Becomes false when the purchase screen returns RESULT_OK without data; onResume then leaves
	 * the player paused.
	 */
	private boolean playEnabled = true;;

	/**
	 * 初始化播放器
	 */
	private void setupPlayer() {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The player is built only for types 1 and 2, and type 2 also gets the episode list and
		// the current episode.
		if (mVideoType != 0) {
			switch (mVideoType) {
			case 1:
				player = new VodPlayerView(VodPlayActivity.this, messageHandler, mTitle);
				break;

			case 2:
				player = new VodPlayerView(VodPlayActivity.this, messageHandler, mLevelList, mLeViedo);
				break;

			default:
				break;
			}

			player.setVideoViewListener(videoListener);
			RelativeLayout container = (RelativeLayout) findViewById(AppResources.IdRes.vod_container);
			// The container gets 16:9 layout params from VideoSizeUtil.
			RelativeLayout.LayoutParams rlp = VideoSizeUtil.getLayoutParams(this, 16, 9);
			container.addView(player,rlp );
			// The downloaded file wins over streaming. When mVuid is null and nothing local
			// matched, neither branch starts playback.
			boolean b = isDownloadedLocally(mUuid, mVuid);
			if (b) {
				player.setLocalSource(true);
				player.setDataSource(mPlayUrl);
			} else if (mVuid != null) {
				Bundle bundle = new Bundle();
				bundle.putString("uuid", mUuid.trim());
				bundle.putString("vuid", mVuid.trim());
				player.setLocalSource(false);
				player.setDataSource(bundle);
				player.showLoading();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (player != null && playEnabled) {
			player.onResume();
		}

		showSystemUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (player != null) {
			player.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBusManager.getInstance().unregister(this);
		mDownloadCenter.unregisterDownloadObserver(downloadObserver);

		// Removes a pending watchdog tick so that it cannot run after the activity is destroyed.
		mHandlerDelge.removeCallbacks(mCount15Second);
		if (player != null) {
			player.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 22 is the purchase screen started from the service chooser and from
		// showBuyDialog. OK with data streams the episode, OK without data blocks resuming, and
		// any other result closes the player.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 22:
				if (data != null) {
					playFromServer();
					playEnabled = true;
				} else {
					playEnabled = false;
				}
				break;

			default:
				break;
			}
		} else {
			if (requestCode == 22) {
				finish();
			}
		}
	}

	/**
	 * 根据uuid vuid来判断是否已经存在文件目录中
	 */
	private boolean isDownloadedLocally(String UUID, String VUID) {
		// Scans the download list for the first entry whose uu and vu end with the trimmed
		// arguments and whose file exists, and stores its path in mPlayUrl. Because the match is a
		// suffix match, a stored vu of abc123 matches VUID 123. When nothing matches, mPlayUrl
		// keeps its previous value.
		boolean isExistLocally = false;
		try {
			mDownloadCenter = DownloadCenter.getInstances(getApplicationContext());
			downloadInfos = mDownloadCenter.getDownloadInfoList();

			if ((downloadInfos != null) && (downloadInfos.size() > 0)) {
				try {
					for (int i = 0; i < downloadInfos.size(); i++) {
						LeDownloadInfo tmpDown = downloadInfos.get(i);
						if ((tmpDown != null) && (tmpDown.getUu().endsWith(UUID.trim())) && (tmpDown.getVu().endsWith(VUID.trim()))) {
							File f = new File(tmpDown.getFileSavePath());
							if (f.exists()) {
								isExistLocally = true;
								mPlayUrl = tmpDown.getFileSavePath();
								Log.i("lqi", "-----mPlayUrl----" + mPlayUrl);

								break;
							}
						}

					}
				} catch (NullPointerException ne) {
					// A null field in an entry ends the scan and is treated as not downloaded.
					isExistLocally = false;
				}
			}
		} catch (SQLiteException ex) {
			// A database error while reading the download list also counts as not downloaded.
			isExistLocally = false;
		}
		return isExistLocally;
	}

	/**
	 * 进入播放流程,先判断是否有权限
	 */
	private void checkPurchaseAndPlay() {
		// Preview mode and free books (getIsFree() == 1) skip the server check. Otherwise the
		// server decides: isValid 1 plays, and isValid 0 offers a purchase. Both failure callbacks
		// are empty, so a failed request leaves playback unstarted.
		if (previewMode) {
			playFromServer();
			return;
		}
		if (epaperInfo != null && epaperInfo.getIsFree() == 1) {
			playEnabled = true;
			playFromServer();
		} else {
			// appId and mServiceId are turned into strings by concatenating them with an empty
			// string.
			EpaperApi.checkValidity(EApplication.appId + "", mServiceId + "", mProductId, downloadInfo.getChapterId(), mLeViedo.getQuesId(), mLeViedo.getLetv(),
					new RequestCallback() {
						@Override
						public void success(Object result) {
							if (result != null) {
								final CheckValidBean checkBean = (CheckValidBean) result;
								if (checkBean.isValid == 1) {
									playFromServer();
									playEnabled = true;
								} else if (checkBean.isValid == 0) {
									// More than one service opens the chooser; otherwise the first
									// service's id becomes mServiceId for the buy dialog.
									if (checkBean.services.size() > 1) {
										if (mDialog == null) {
											mDialog = new ServiceChooseDialog(
													VodPlayActivity.this,
													checkBean.services,
													new ServiceChooseDialog.ServiceClickListener() {
														@Override
														public void onItemClick(
																View view,
																CheckValidServiceBean service) {
															ActivityLauncher
																	.startBuyService(
																			VodPlayActivity.this,
																			AppResources.StringRes.go_back,
																			service.id,
																			-1,
																			22,
																			checkBean.msg);
														}
													});
											mDialog.show();
											mDialog.setHeaderText(checkBean.msg);
										} else if (!mDialog.isShowing()) {
											mDialog.show();
										}
									} else {
										mServiceId = checkBean.services.get(0).id;
										showBuyDialog(checkBean.msg);
									}
								}
							}
						}

						@Override
						public void failed(int id, Object result) {

						}

						@Override
						public void failed(Object result) {

						}
					});
		}
	}

	/**
	 * Buy opens the purchase screen for mServiceId with request code 22, and the later button only
	 * closes the dialog. Handler code 4 calls this with an empty message.
	 */
	public void showBuyDialog(final String buyInfo) {
		new CustomDialog(VodPlayActivity.this, false, false).setMessage(buyInfo, 16, Color.BLACK)
				.setNegativeButton(AppResources.StringRes.str_buy_now, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityLauncher.startBuyService(VodPlayActivity.this, AppResources.StringRes.go_back, mServiceId, -1, 22, buyInfo);
					}
				}).setPositiveButton(AppResources.StringRes.later_remind, null).show();
	}

	/**
	 * 下载点播视频
	 */
	private void downloadVideo(String vuidStr) {
		// Builds a download request from the fixed uu and the given vu; progress arrives at
		// downloadObserver.
		mDownload = new LeDownloadInfo();
		mDownload.setUu("YOUR_LECLOUD_UUID");
		mDownload.setVu(vuidStr);

		mDownloadCenter.allowShowMsg(false);
		mDownloadCenter.downloadVideo(mDownload);
	}

	// 监听
	private LeDownloadObserver downloadObserver = new LeDownloadObserver() {

		@Override
		public void onDownloadInit(LeDownloadInfo download, String path) {
			Toast t = Toast.makeText(VodPlayActivity.this, AppResources.StringRes.down_vod_start, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}

		/* 这个回调我们暂时忽略 */
		@Override
		public void onGetVideoInfoRate(LeDownloadInfo download, List<String> videoRateList) {
		}

		@Override
		public void onDownloadWait(LeDownloadInfo download) {
		}

		@Override
		public void onDownloadStart(LeDownloadInfo download) {
		}

		@Override
		public void onDownloadProgress(LeDownloadInfo download) {
		}

		@Override
		public void onDownloadSuccess(LeDownloadInfo download) {
			// Tells the player view which vu has finished downloading.
			player.setDownloadState(true, download.getVu());
		}

		@Override
		public void onDownloadStop(LeDownloadInfo download) {
		}

		@Override
		public void onDownloadFailed(LeDownloadInfo download, String errorMsg) {
		}

		@Override
		public void onDownloadCancel(LeDownloadInfo download) {
		}
	};

	private void showSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/**
	 * Runs on the main thread for network change events from the event bus. The toast shows only
	 * when the state changes to mobile: going from WIFI (1) to mobile (0) shows it, and a second
	 * mobile event does not. Any type other than mobile or WIFI stores -1.
	 */
	public void onEventMainThread(NetWorkChangeEvent event) {
		int e = event.getEvent();
		if (e == ConnectivityManager.TYPE_MOBILE && e != netWorkState) {
			netWorkState = ConnectivityManager.TYPE_MOBILE;
			Log.i("VodPlayActivity", "--------------WIFI-切换4G--------------------");
			Toast toast = Toast.makeText(this,
					AppResources.StringRes.letv_network_message,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 100); // 屏幕下方
			toast.show();
		} else if (e == ConnectivityManager.TYPE_WIFI) {
			netWorkState = ConnectivityManager.TYPE_WIFI;
		} else {
			netWorkState = -1;
		}
	}
}
