/*
 * Bottom-sheet dialog that shares the app's download link to WeChat or QQ. The constructor
 * inflates the share layout, wires the four share targets to onClick, and fills fixed share text
 * from string resources. After any click, the matching share is started and the dialog closes. A
 * QQ or Qzone success shows a toast; WeChat success is routed through a listener registered with
 * ShareManager2 just before the share is sent. Failures and cancels are ignored, and exceptions
 * raised while building or sending are caught and printed.
 */
package com.caldario.epaper.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.evaluate.bean.ShareBean;
import com.caldario.epaper.modules.share.QqShareListener;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.modules.share.WeixinShareListener;
import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.mobilelib.utils.ToastUtil;
import com.tencent.tauth.UiError;

public class ShareAppDialog extends Dialog implements View.OnClickListener {

    private View weixinFriendLayout;
    private View weixinLayout;
    private ImageView qqShareButton;
    private ImageView qqZoneShareButton;
    private Activity activity;
    private String shareContent;
    private String shareImagePath;
    private ShareBean shareBean;
    private int shareIconRes;
    private Context context;

    /**
     * The order matters: findViews needs the content view, listeners and hideQqIfUninstalled need
     * the found views, and getLayoutParams needs setContentView, because a view inflated with a
     * null root has no layout params of its own.
     */
    public ShareAppDialog(Context context) {
        super(context, AppResources.StyleRes.read_choose_dialog);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(
                AppResources.LayoutRes.share_dialog, null);
        setContentView(view);
        // The context must be an Activity, or this cast throws ClassCastException; the share
        // managers receive this Activity.
        activity = (Activity) context;
        findViews();
        bindClickListeners();
        setCanceledOnTouchOutside(true);
        initShareData();
        hideQqIfUninstalled();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Full screen width, a fixed height from a dimension resource, and bottom gravity together
        // make the dialog a strip along the bottom edge.
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        params.height = (int) context.getResources().getDimension(AppResources.DimenIds.share_dialog_hei);
        view.setLayoutParams(params);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Share data here does not depend on any caller input: URL, title and text come from
     * resources, and the icon and image path are fixed. When context is null, the bean keeps no
     * URL or title and shareContent stays null.
     */
    private void initShareData() {
        shareBean = new ShareBean();
        if (context != null) {
            shareBean
                    .setUrl(context.getResources().getString(AppResources.StringRes.download_url));
            shareBean
                    .setTitle(context.getResources().getString(AppResources.StringRes.app_name));
            shareContent = context.getResources().getString(
                    AppResources.StringRes.download_tips);
        }
        shareIconRes = AppResources.MipmapRes.share_ic_launcher;
        shareImagePath = ShareImageUtil.getLauncherShareImagePath(getContext());
    }

    private void findViews() {
        weixinFriendLayout = findViewById(AppResources.IdRes.weixin_friend_lin);
        weixinLayout = findViewById(AppResources.IdRes.weixin_lin);
        qqShareButton = (ImageView) findViewById(AppResources.IdRes.share_qq);
        qqZoneShareButton = (ImageView) findViewById(AppResources.IdRes.share_qq_space);
    }

    private void bindClickListeners() {
        weixinFriendLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        qqShareButton.setOnClickListener(this);
        qqZoneShareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Layout weixin_lin maps to type 1 and weixin_friend_lin to type 2; any other id starts no
        // share.
        if (v.getId() == AppResources.IdRes.weixin_lin) {
            shareToWeixin(1);
        } else if (v.getId() == AppResources.IdRes.weixin_friend_lin) {
            shareToWeixin(2);
        } else if (v.getId() == AppResources.IdRes.share_qq) {
            shareToQq();
        } else if (v.getId() == AppResources.IdRes.share_qq_space) {
            shareToQqZone();
        }

        // The dialog is dismissed after every click, whether or not a share was started.
        dismiss();
    }

    /**
     * The listener must be registered before share is called so the result is delivered to it.
     * Only success gives feedback, a centred toast; failure and cancel do nothing. Any exception
     * is logged under tag "TAG".
     */
    private void shareToWeixin(final int wxType) {
        try {

            ShareManager2.getInstance().setShareListener(activity, new WeixinShareListener() {

                @Override
                public void onSuccess(String result) {
                    ToastUtil.INSTANCE.toastCenterSuccess(EApplication.getInstance().getResources().getString(AppResources.StringRes.share_success));
                }

                @Override
                public void onFailure(int errorCode, String result) {

                }

                @Override
                public void onCancel() {

                }

            });

            ShareMsgObj wxMsgObj = new ShareMsgObj();
            wxMsgObj.setWxType(wxType);
            wxMsgObj.setShareType(5);
            // The thumbnail bitmap is decoded again from shareIconRes on each click.
            wxMsgObj.setThunbBmp(BitmapFactory.decodeResource(getContext()
                    .getResources(), shareIconRes));
            wxMsgObj.setUrl(shareBean.getUrl());
            // Type 1 sends the app name as title and the tips as description; type 2 sends the
            // tips alone as title. Any other type leaves the title unset.
            switch (wxType) {
                case 1:
                    wxMsgObj.setMsgTitle(shareBean.getTitle());
                    wxMsgObj.setMsgDesription(shareContent);
                    break;
                case 2:
                    wxMsgObj.setMsgTitle(shareContent);
                    break;
            }
            ShareManager2.getInstance().share(wxMsgObj);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "weixinShare: " + e.getMessage());
        }
    }

    /**
     * Qzone receives the image path through setImg_url and uses the tips as its only title.
     * Success shows a toast; cancel and error are ignored.
     */
    private void shareToQqZone() {
        try {
            final ShareMsgObj qqMsgObj = new ShareMsgObj();
            qqMsgObj.setShareType(5);
            qqMsgObj.setImg_url(shareImagePath);
            qqMsgObj.setUrl(shareBean.getUrl());
            qqMsgObj.setMsgTitle(shareContent);

            ShareManager.getInstance().shareToQzone(activity, qqMsgObj,
                    new QqShareListener() {

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onComplete(Object result) {
                            ToastUtil.INSTANCE.toastCenterSuccess(EApplication.getInstance().getResources().getString(AppResources.StringRes.share_success));

                        }

                        @Override
                        public void onError(UiError result) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "qqZoneShare: " + e.getMessage());
        }
    }

    /**
     * QQ receives the same image path through setLocalImgUrl, along with the title and
     * description. Exceptions here are printed but not written to Log.
     */
    private void shareToQq() {
        try {
            final ShareMsgObj qqMsgObj = new ShareMsgObj();
            qqMsgObj.setShareType(5);
            qqMsgObj.setMsgTitle(shareBean.getTitle());
            qqMsgObj.setLocalImgUrl(shareImagePath);
            qqMsgObj.setUrl(shareBean.getUrl());
            qqMsgObj.setMsgDesription(shareContent);

            ShareManager.getInstance().shareToQQ(activity, qqMsgObj,
                    new QqShareListener() {

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onComplete(Object result) {
                            ToastUtil.INSTANCE.toastCenterSuccess(EApplication.getInstance().getResources().getString(AppResources.StringRes.share_success));

                        }

                        @Override
                        public void onError(UiError result) {

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires findViews to have run. It only greys out and disables the two buttons, so disabled
     * buttons never reach onClick; nothing re-enables them later.
     */
    public void hideQqIfUninstalled() {
        // QQ AppId为空则把QQ分享图标置灰并禁用
        if (AppConfig.qqAppId == null || AppConfig.qqAppId.equals("")) {
            qqShareButton.setImageResource(AppResources.DrawableRes.share_qq_unstalled);
            qqZoneShareButton
                    .setImageResource(AppResources.DrawableRes.share_qq_space_unstalled);
            qqShareButton.setEnabled(false);
            qqZoneShareButton.setEnabled(false);
        }

    }

}
