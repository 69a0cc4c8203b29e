/*
 * Shows centred custom toasts through the single enum instance, which holds one Toast shared by
 * all calls, so each new message replaces what that Toast shows. toastInCenter builds a text-only
 * layout once and reuses its TextView. toastCenter inflates a layout with an optional icon on
 * every call and clears mTvToast, which makes the next toastInCenter rebuild its own layout. The
 * error and success helpers resolve strings through BaseApplication and add the matching icon, and
 * cancelToast drops the Toast so the next call creates a new one.
 */
package com.caldario.mobilelib.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.AppResources;
import com.caldario.mobilelib.application.BaseApplication;

public enum ToastUtil {
	INSTANCE;

	private Toast mToast;
	private String TAG = ToastUtil.class.getSimpleName();
	private TextView mTvToast;

	private void toastInCenter(Context context, int resId) {
		toastInCenter(context,context.getResources().getString(resId));
	}

    public void toastInCenter(Context context, String msg) {
        toastInCenter(context, msg, Toast.LENGTH_SHORT);
    }

    public void toastInCenter(Context context, String msg, int duration){
        try {
            // Switching to the application context keeps the shared Toast from holding on to an
            // activity.
            context = context.getApplicationContext();
            // The Toast and its view are built when missing, with the application context. Later
            // calls only change the text and duration.
            if (mToast == null || mTvToast == null) {
                mToast = new Toast(context);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                View v = LayoutInflater.from(context).inflate(
                        AppResources.Layout.toast_custom_common, null);
                mTvToast = (TextView) v
                        .findViewById(AppResources.Id.tvCustomToast);
                mToast.setView(v);
            }
            // Any duration other than LENGTH_LONG becomes LENGTH_SHORT, in this method and in
            // toastCenter alike.
            if (duration == Toast.LENGTH_LONG) {
                mToast.setDuration(Toast.LENGTH_LONG);
            } else {
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mTvToast.setText(msg);
            mToast.show();
        } catch (Exception e) {
            Log.i(TAG, "toast Exception" + e.getMessage());
        }
    }

    /**
     * Shows nothing when BaseApplication is not available, because getString then returns null.
     */
    public void toastCenterNoNetError() {
        String noNetError = getString(AppResources.Strings.connect_disable5);
        if (noNetError != null) {
            toastCenter(BaseApplication.getInstance(), noNetError, Toast.LENGTH_SHORT, AppResources.Drawables.ic_error);
        }
    }

    /**
     * When the device is online, shows the server_error message; when offline, shows the
     * no-network message.
     */
    public void toastCenterNoNetErrorOrServerError() {
        if (NetworkUtils.isOnline()) {
            INSTANCE.toastCenterError(AppResources.Strings.server_error);
        } else {
            INSTANCE.toastCenterNoNetError();
        }
    }

    public void toastCenterError(String msg) {
        toastCenter(BaseApplication.getInstance(), msg, Toast.LENGTH_SHORT, AppResources.Drawables.ic_error);
    }

    public void toastCenterError(int resId) {
        String str = getString(resId);
        if (str != null) {
            toastCenter(BaseApplication.getInstance(), str, Toast.LENGTH_SHORT, AppResources.Drawables.ic_error);
        }
    }

    public void toastCenterErrorWithErrorCode(int errorid, int errorcode) {
        // Error codes 17, 27 and 10004 show nothing; for example, code 27 is silent, while code
        // 500 shows the toast.
        if (!(errorcode == 17 || errorcode == 27 || errorcode == 10004)) {
            toastCenterError(errorid);
        }
    }


    public void toastCenterErrorWithErrorCode(String errormessage, int errorcode) {
        if (!(errorcode == 17 || errorcode == 27 || errorcode == 10004)) {
            toastCenterError(errormessage);
        }
    }

    public void toastCenterSuccess(String msg) {
        toastCenter(BaseApplication.getInstance(), msg, Toast.LENGTH_SHORT, AppResources.Drawables.ic_success);
    }

    public void toastCenterSuccess(int resId) {
        String str = getString(resId);
        if (str != null) {
            toastCenter(BaseApplication.getInstance(), str, Toast.LENGTH_SHORT, AppResources.Drawables.ic_success);
        }
    }

    /**
     * Returns null when no application instance exists; the callers then skip the toast.
     */
    private String getString(int resId) {
        BaseApplication application = BaseApplication.getInstance();
        if (application == null) {
            return null;
        }
       return application.getString(resId);
    }

    public void toastCenter(Context context, int resId) {
        // An icon id of -1 hides the icon, as do the other overloads that pass -1.
        toastCenter(context, context.getResources().getString(resId), Toast.LENGTH_SHORT, -1);
    }

    public void toastCenter(Context context, String msg) {
        toastCenter(context, msg, Toast.LENGTH_SHORT, -1);
    }


    public void toastCenter(Context context, int resId, int iconId) {
        toastCenter(context, context.getResources().getString(resId), Toast.LENGTH_SHORT, iconId);
    }

    public void toastCenter(Context context, CharSequence msg, int iconId) {
        toastCenter(context, msg, Toast.LENGTH_SHORT, iconId);
    }

    public void toastCenter(Context context, CharSequence msg, int duration, int iconId) {
        try {
            context = context.getApplicationContext();
            // The Toast object is reused, but a fresh view is inflated on every call, so the icon
            // and text never carry over from the previous message.
            if (mToast == null) {
                mToast = new Toast(context);
            }
            mToast.setGravity(Gravity.CENTER, 0, 0);
            View v = LayoutInflater.from(context).inflate(AppResources.Layout.toast_custom_general, null);
            ImageView iv = (ImageView) v.findViewById(AppResources.Id.iv_toast);
            // Only a positive id shows the icon; zero or a negative value hides it.
            if (iconId > 0) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(iconId);
            } else {
                iv.setVisibility(View.GONE);
            }
            TextView tv = (TextView) v.findViewById(AppResources.Id.tv_toast);
            tv.setText(msg);
            mToast.setView(v);
            // The Toast now shows this layout, so the stored TextView is dropped, and
            // toastInCenter will inflate its own layout again on its next call.
            mTvToast = null;

            if (duration == Toast.LENGTH_LONG) {
                mToast.setDuration(Toast.LENGTH_LONG);
            } else {
                mToast.setDuration(Toast.LENGTH_SHORT);
            }

            mToast.show();
        } catch (Exception e) {
            Log.e(TAG, "toast Exception" + e.getMessage());
        }
    }

	public void cancelToast() {
		// Clearing both fields makes the next toastInCenter or toastCenter create a new Toast.
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
			mTvToast = null;
		}
	}

}
