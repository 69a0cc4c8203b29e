/*
 * Gives fragments two lazily built progress dialogs and toast helpers, all bound to the Activity
 * captured in onAttach. Each dialog method creates its dialog on first use from that activity and
 * checks activity.isFinishing() before showing or dismissing, so onAttach must run before any of
 * them is called. The download-style dialog also carries cancel-button and cancelability state
 * that showCircleProgress, dismissCircleProgress, hideCircleProgressView and
 * showCircleProgressView switch back and forth. A listener given to setDismissListener is attached
 * to that dialog on the next showCircleProgress call.
 */
package com.caldario.epaper.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.caldario.libs.widget.CWToast;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.widget.CircleProgressDialog;
import com.caldario.mobilelib.widget.DownloadProgressDialog;

public class BaseFragment extends Fragment {
    /**
     * Null until onAttach runs; the dialog and toast helpers dereference it.
     */
    protected Activity activity;
    protected String message = "";
    protected CircleProgressDialog progressDialog;
    public DownloadProgressDialog circleProgressDialog;

    DialogInterface.OnDismissListener dismissListener;

    protected void showProgress() {
        showProgressDialog(null);
    }

    protected void showProgressDialog(String message) {
        // Built once and reused. Back can cancel it, but a touch outside cannot.
        if (progressDialog == null) {
            progressDialog = new CircleProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
        }
        if (!activity.isFinishing()) {
            // A null or empty message keeps the previous text, so showProgress() after
            // showProgressDialog("x") shows "x" again.
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

    }

    protected boolean isProgressDialogShowing() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }
        return false;
    }

    protected void dismissProgressDialog() {
        // Once the activity is finishing, nothing is dismissed here.
        if (progressDialog != null && !activity.isFinishing()) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }

    protected void showToast(int msg) {
        CWToast.makeText(activity, msg, Toast.LENGTH_SHORT, true).setToastType(0).show();
    }

    protected void showToast(String msg) {
        CWToast.makeText(activity, msg, Toast.LENGTH_SHORT, true).setToastType(0).show();
    }

    /**
     * Goes through the ToastUtil singleton, so it does not use the activity field.
     */
    protected void showSuccessToast(int resId){
        ToastUtil.INSTANCE.toastCenterSuccess(resId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    /**
     * 滚动进度条显示
     */
    public void showCircleProgress() {
        showCircleProgress("");
    }

    /**
     * 滚动进度条显示
     */
    public void showCircleProgress(String message) {
        // Created lazily like progressDialog. The cancelable(true) set here is overridden on each
        // fresh show below.
        if (circleProgressDialog == null) {
            circleProgressDialog = new DownloadProgressDialog(activity);
            circleProgressDialog.setCanceledOnTouchOutside(false);
            circleProgressDialog.setCancelable(true);
        }
        if (!activity.isFinishing()) {
            if (!TextUtils.isEmpty(message)) {
                circleProgressDialog.setMessage(message);
            }
            // Each fresh show makes the dialog non-cancelable. Only showCircleProgressView turns
            // cancelling back on.
            if (!isCircleProgressShowing()) {
                circleProgressDialog.setCancelable(false);
                circleProgressDialog.show();
            }
        }

        // This runs even when the activity is finishing. A listener set later takes effect only on
        // the next call.
        if (dismissListener != null){
            circleProgressDialog.setOnDismissListener(dismissListener);
        }

    }

    /**
     * 滚动进度条隐藏
     */
    public void dismissCircleProgress() {
        if (circleProgressDialog != null && !activity.isFinishing()) {
            if (isCircleProgressShowing()) {
                circleProgressDialog.dismiss();
            }
        }

        // This runs whether or not a dismiss happened, so the next show starts with the cancel
        // button hidden.
        hideCircleProgressView();
    }

    /**
     * 隐藏进度条控件
     */
    public void hideCircleProgressView() {
        if (circleProgressDialog != null) {
            circleProgressDialog.getCancelButton().setVisibility(View.GONE);
            circleProgressDialog.setCancelable(false);
        }
    }

    /**
     * 进度条控件重新显示
     */
    public void showCircleProgressView() {
        if (circleProgressDialog != null) {
            // This has no effect unless the dialog is currently showing.
            if (isCircleProgressShowing()) {
                circleProgressDialog.getCancelButton().setVisibility(View.VISIBLE);
                circleProgressDialog.setCancelable(true);
            }

        }
    }

    /**
     * 返回circleProgressDialog对话是否显示
     */
    public boolean isCircleProgressShowing() {
        if (circleProgressDialog != null) {
            return circleProgressDialog.isShowing();
        }
        return false;
    }


    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

}
