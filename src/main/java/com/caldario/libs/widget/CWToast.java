package com.caldario.libs.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.libs.utils.CWResource;

/**
 * Toast with an icon telling its kind: {@link #TYPE_ERROR} (0), {@link #TYPE_ALERT} (1) or
 * {@link #TYPE_PLAIN} (2, text only). Built with makeText, typed with setToastType, then shown.
 */
public class CWToast {

	public static final int TYPE_ERROR = 0;
	public static final int TYPE_ALERT = 1;
	public static final int TYPE_PLAIN = 2;

	private final Context context;
	private final CharSequence text;
	private final int duration;
	private final boolean center;
	private int toastType = TYPE_PLAIN;

	private CWToast(Context context, CharSequence text, int duration, boolean center) {
		this.context = context;
		this.text = text;
		this.duration = duration;
		this.center = center;
	}

	/**
	 * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 * @param center   true shows it in the middle of the screen, false at the default place
	 */
	public static CWToast makeText(Context context, CharSequence text, int duration, boolean center) {
		return new CWToast(context, text, duration, center);
	}

	public static CWToast makeText(Context context, int resId, int duration, boolean center) {
		return makeText(context, context.getResources().getText(resId), duration, center);
	}

	public static CWToast makeText(Context context, CharSequence text, int duration) {
		return makeText(context, text, duration, false);
	}

	/**
	 * Error toast of a string resource in the middle of the screen.
	 */
	public static CWToast centerSquareError(Context context, int resId) {
		return makeText(context, resId, Toast.LENGTH_SHORT, true).setToastType(TYPE_ERROR);
	}

	public CWToast setToastType(int toastType) {
		this.toastType = toastType;
		return this;
	}

	public void show() {
		Toast toast = new Toast(context.getApplicationContext());
		View view = LayoutInflater.from(context).inflate(CWResource.getLayout("toast_custom_general"), null);
		ImageView icon = (ImageView) view.findViewById(CWResource.getId("iv_toast"));
		TextView message = (TextView) view.findViewById(CWResource.getId("tv_toast"));
		message.setText(text);
		int iconId = 0;
		if (toastType == TYPE_ERROR) {
			iconId = CWResource.getDrawableId("ic_error");
		} else if (toastType == TYPE_ALERT) {
			iconId = CWResource.getDrawableId("ic_alert");
		}
		if (iconId != 0) {
			icon.setImageResource(iconId);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		toast.setView(view);
		toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}
}
