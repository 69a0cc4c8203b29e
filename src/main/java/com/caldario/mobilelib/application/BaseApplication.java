/*
 * Application subclass that, at process start, sets logging from the release flag, optionally
 * starts the lifecycle helper, gives the application context to the shared utility classes,
 * rebuilds the image loader, records version upgrades in shared preferences and loads a native
 * library, then stores itself as the static instance. The user profile is loaded lazily, and each
 * read or write of it copies the user id and real name into ExitTracker's static fields.
 */
package com.caldario.mobilelib.application;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;

import com.android.volley.VolleyLog;
import com.caldario.libs.jni.CWMedia;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWResource;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.FileUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.utils.ActivityStack;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.caldario.mobilelib.utils.AppDirs;
import com.caldario.mobilelib.utils.ImageLoaderManager;
import com.caldario.mobilelib.utils.ExitTracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class BaseApplication extends MultiDexApplication {
	public static int sMaxRetry = 4;

	public static boolean sDebugEnabled = false;

	private static int sRunState = 1;

	public static int sRequestCode = 1001;

	public boolean isRelease = true;

	private UserInfoBase userInfo;

	private int versionCode;

	private static BaseApplication sInstance;

	private String token;

	private boolean isUpgraded;

	private int savedVersionCode;

	/**
	 * Copied from isRelease in onCreate, so the lifecycle helper only starts when isRelease is
	 * true.
	 */
	private boolean needsInit = false;

	private LifecycleHelper lifecycleHelper;

	public void setNeedsInit(boolean needsInit) {
		this.needsInit = needsInit;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Initialize the singleton instance
	 */
	public static synchronized void createInstance() {
		if (null == sInstance) {
			sInstance = new BaseApplication();
		}
	}

	/**
	 * Called before onCreate finishes, this builds a plain object through createInstance, which
	 * onCreate overwrites when it runs.
	 */
	public static BaseApplication getInstance() {
		if (sInstance == null) {
			createInstance();
		}
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化的一些设置
		setNeedsInit(isRelease);
		CWLog.setDebug(!isRelease);
		
		VolleyLog.DEBUG=!isRelease;
		if (needsInit) {
			initLifecycleHelper();
		}
		initUtilities();
		checkVersion();
		CWMedia.loadLibrary("CWPatByPat");
		
		sInstance = this;
	}

	private void initLifecycleHelper() {
		lifecycleHelper = LifecycleHelper.getInstance();
		lifecycleHelper.init(this);
	}

	protected void initUtilities() {
		ContextInitializer.init(getApplicationContext());
		CWSys.setContext(getApplicationContext());
		CWResource.setContext(getApplicationContext());
		DeviceUtils.setContext(getApplicationContext());
		NetworkUtils.setContext(getApplicationContext());
		FileUtils.setLogPath(AppDirs.getLogPath());
		AppDirs.ensureDirs();
		// 图片库初始化
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();

		ImageLoaderManager.getInstance().init(getApplicationContext());
	}

	public UserInfoBase getUserInfo() {
		// A read error is printed and leaves userInfo null, so the next call tries shared storage
		// again.
		if (userInfo == null) {
			try {
				userInfo = (UserInfoBase) CWSys
						.getSharedSerializable("SHARE_KEY_USER_INFO_BASE");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Runs on every call, so ExitTracker gets 0 and an empty string whenever no profile is
		// available.
		ExitTracker.lastExitTime = userInfo == null ? 0 : userInfo.getUserId();
		ExitTracker.lastExitPosition = userInfo == null ? "" : userInfo
				.getRealName();
		return userInfo;
	}

	public void setUserInfo(UserInfoBase userInfo) {
		this.userInfo = userInfo;
		// Passing null clears the cached profile and resets ExitTracker to 0 and an empty string.
		ExitTracker.lastExitTime = this.userInfo == null ? 0 : userInfo
				.getUserId();
		ExitTracker.lastExitPosition = this.userInfo == null ? "" : userInfo
				.getRealName();
	}

	private void checkVersion() {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = pi.versionCode;
			savedVersionCode = CWSys.getSharedInt("versionCode", 0);
			// Only a higher installed code counts as an upgrade: saved 0 with installed 12 sets
			// isUpgraded, stores 12 and resets APK_UPDATE_CONFIG; equal or lower codes change
			// nothing.
			if (versionCode > savedVersionCode) {
				isUpgraded = true;
				CWSys.setSharedInt("versionCode", versionCode);
				CWSys.setSharedBoolean("APK_UPDATE_CONFIG", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void exitApp(boolean isForceQuit) {
		ActivityStack.getInstance().finishAll();
		// Without the force flag only the tracked activities finish and the process stays alive.
		if (isForceQuit) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void setEventListener(LifecycleHelper.EventListener eventListener) {
		// Ignored when the helper was never started because needsInit was false in onCreate.
		if (null != lifecycleHelper) {
			lifecycleHelper.setEventListener(eventListener);
		}
	}
}
