package com.caldario.mobilelib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.widget.CustomDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the upgrade URL for the newest version and offers it when it is newer than the installed
 * one. The reply is the API's JSON wrapper whose data is {versionCode, versionName, downloadUrl,
 * description}; "upgrade" opens downloadUrl in the system browser. Without an upgrade URL nothing
 * is checked. An automatic check stays quiet after the user declined (APK_UPDATE_CONFIG, reset by
 * BaseApplication when a new version is installed).
 */
public class UpgradeChecker {

	public interface UpgradeCallback {
		void onSuccess();

		/**
		 * obj[0] the error, obj[1] the code as text ("-1" check failed, "-2" download failed)
		 */
		void onError(Object... obj);
	}

	private static final String KEY_DECLINED = "APK_UPDATE_CONFIG";

	private final Activity activity;
	private final String url;
	private final UpgradeCallback callback;

	static class VersionInfo {
		int versionCode;
		String versionName;
		String downloadUrl;
		String description;
	}

	public UpgradeChecker(Activity activity, String url, UpgradeCallback callback) {
		this.activity = activity;
		this.url = url;
		this.callback = callback;
	}

	/**
	 * @param auto true for the check made on its own (quiet once the user declined)
	 */
	public void check(final boolean auto) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (auto && CWSys.getSharedBoolean(KEY_DECLINED, false)) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(BaseRequest.REQUEST_ACTION, url);
		HttpRequest request = new HttpRequest(false, params, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onError(error, "-1");
			}
		}, new BaseRequest.ResponseCallback() {
			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret != 0 || errcode != 0) {
					callback.onError(errmsg, "-1");
					return;
				}
				VersionInfo info = (VersionInfo) data;
				if (info != null && info.versionCode > installedVersionCode() && !activity.isFinishing()) {
					offer(info);
				}
				callback.onSuccess();
			}

			@Override
			public void error(int errorCode, String desc) {
				callback.onError(desc, "-1");
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(VersionInfo.class);
		ContextInitializer.getInstance().addRequest(request);
	}

	private int installedVersionCode() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	private void offer(final VersionInfo info) {
		CustomDialog dialog = new CustomDialog(activity);
		dialog.setTitle(activity.getString(AppResources.Strings.libs_upgrade_title,
				info.versionName == null ? "" : info.versionName));
		dialog.setMessage(info.description == null ? "" : info.description);
		dialog.setPositiveButton(AppResources.Strings.libs_upgrade_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl));
					intent.putExtra("INTENT_FLAG_SOURCE", true);
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					callback.onError(e, "-2");
				}
			}
		});
		dialog.setNegativeButton(AppResources.Strings.libs_upgrade_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				CWSys.setSharedBoolean(KEY_DECLINED, true);
			}
		});
		dialog.show();
	}
}
