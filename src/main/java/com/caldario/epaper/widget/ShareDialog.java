/*
 * Bottom-sheet dialog for sharing a homework or ranking result, driven by a caller-supplied
 * ShareBean, to WeChat or QQ. The constructor inflates the layout, wires the four targets, and
 * chooses icon, image and text from the bean's module id, score and work status. A click starts
 * the matching share and dismisses the dialog. A successful WeChat, QQ or Qzone share awards
 * points through MeDao, using the id and type given in setPointParams. Exceptions while building
 * or sending a share are caught and printed.
 */
package com.caldario.epaper.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.evaluate.bean.ShareBean;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.share.QqShareListener;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.modules.share.WeixinShareListener;
import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.libs.utils.CWLog;
import com.tencent.tauth.UiError;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private View weixinFriendLayout;
    private View weixinLayout;
    private ImageView qqShareButton;
    private ImageView qqZoneShareButton;
    private Activity activity;
    private String shareContent;
    private String shareImagePath;
    private ShareBean shareBean;
    private int shareIconRes;
    /**
     * Both point fields stay null until setPointParams is called and are read only when a success
     * callback runs.
     */
    private String pointId;//积分修改key
    private String pointType;//积分修改

    /**
     * The context must be an Activity, or the cast below throws. A null bean is accepted: icon and
     * text stay unset, and any later share throws on getUrl inside its try block, where the
     * exception is only printed.
     */
    public ShareDialog(Context context, ShareBean shareBean) {
        super(context, AppResources.StyleRes.read_choose_dialog);
        View view = LayoutInflater.from(context).inflate(
                AppResources.LayoutRes.share_dialog, null);
        setContentView(view);
        this.shareBean = shareBean;
        activity = (Activity) context;
        findViews();
        bindClickListeners();
        setCanceledOnTouchOutside(true);
        initShareContent();
        hideQqIfUninstalled();
        // getLayoutParams relies on setContentView having attached the view; together with the
        // full width, fixed height and bottom gravity it makes the dialog a bottom strip.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        params.height = (int) context.getResources().getDimension(AppResources.DimenIds.share_dialog_hei);
        view.setLayoutParams(params);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Chooses the icon, image path and text by module id. For example, module 10 formats the score
     * into speech_word_score and wraps that result in str_share_contentword. Module -1 uses a
     * fixed literal and ignores the score. Unmatched ids fall to default.
     */
    private void initShareContent() {
        if (shareBean != null) {
            switch (shareBean.getModuleId()) {
                case -1:
                    shareIconRes = AppResources.DrawableRes.rank_share_icon;
                    shareImagePath = ShareImageUtil.getRankShareImagePath(getContext());
                    shareContent = "快来看看我在作业排行榜上的排名吧~";
                    break;
                // 单词
                case 10:
                    shareIconRes = AppResources.MipmapRes.word_share_icon;
                    shareImagePath = ShareImageUtil.getWordShareImagePath(getContext());
                    String scoreStr2 = getContext().getString(
                            AppResources.StringRes.speech_word_score,
                            shareBean.getScore());
                    shareContent = getContext().getString(
                            AppResources.StringRes.str_share_contentword, scoreStr2);
                    break;
                // 在线答疑
                case 124:
                    shareIconRes = AppResources.DrawableRes.onlineanswer_share_icon;
                    shareImagePath = ShareImageUtil.getOnlineAnswerShareImagePath(getContext());
                    String scoreStr3 = getContext().getString(
                            AppResources.StringRes.speech_word_score,
                            shareBean.getScore());
                    shareContent = getContext().getString(
                            AppResources.StringRes.str_share_content, scoreStr3);
                    // Status 17 replaces the score text built just above with str_share_content2.
                    if (shareBean.getWorkStatus() == 17) {
                        shareContent = getContext().getString(
                                AppResources.StringRes.str_share_content2);
                    }
                    break;
                default:
                    shareIconRes = AppResources.MipmapRes.lsw_share_icon;
                    shareImagePath = ShareImageUtil.getLswShareImagePath(getContext());
                    String scoreStr = getContext().getString(
                            AppResources.StringRes.speech_word_score,
                            shareBean.getScore());
                    // For statuses 15, 16 and 17, the no-score text is used and scoreStr is
                    // discarded.
                    if (shareBean.getWorkStatus() == 15
                            || shareBean.getWorkStatus() == 16
                            || shareBean.getWorkStatus() == 17) {
                        shareContent = getContext().getString(
                                AppResources.StringRes.str_share_content_noscore);
                    } else {
                        shareContent = getContext().getString(
                                AppResources.StringRes.str_share_content, scoreStr);
                    }
                    break;
            }
        }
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
        if (v.getId() == AppResources.IdRes.weixin_lin) {
            shareToWeixin(1);
        } else if (v.getId() == AppResources.IdRes.weixin_friend_lin) {
            shareToWeixin(2);
        } else if (v.getId() == AppResources.IdRes.share_qq) {
            shareToQq();
        } else if (v.getId() == AppResources.IdRes.share_qq_space) {
            shareToQqZone();
        }

        // The dialog closes after every click, including ids that start no share.
        dismiss();
    }

    /**
     * The listener is registered before share so the result reaches this dialog. Only success
     * awards points; failure and cancel just log. wxType 1 sends the bean title plus shareContent
     * as description, while 2 sends shareContent as the title alone.
     */
    private void shareToWeixin(final int wxType) {

        try {

            ShareManager2.getInstance().setShareListener(activity, new WeixinShareListener() {

                @Override
                public void onSuccess(String result) {

                    CWLog.d("Share==>> ", "ShareDialog onWxShareSucc成功：" + result);
                    System.out.println("Share==>> ShareDialog onWxShareSucc成功："
                            + result);

                    // pointId and pointType are read when the callback fires, so setPointParams
                    // must be called before the share completes or the award uses nulls.
                    addPoint3(pointId, pointType);
                }

                @Override
                public void onFailure(int errorCode, String result) {
                    System.out
                            .println("Share==>> ShareDialog onWxShareFailure："
                                    + errorCode);
                    CWLog.d("Share==>> ", "ShareDialog onWxShareFailure："
                            + errorCode);
                }

                @Override
                public void onCancel() {
                    System.out
                            .println("Share==>> ShareDialog onWxShareCancel：");
                    CWLog.d("Share==>> ", "ShareDialog onWxShareCancel：");
                }

            });

            ShareMsgObj wxMsgObj = new ShareMsgObj();
            wxMsgObj.setWxType(wxType);
            wxMsgObj.setShareType(5);
            // Decodes the thumbnail from the module's icon on each share; shareIconRes is 0 when
            // the bean was null.
            wxMsgObj.setThunbBmp(BitmapFactory.decodeResource(getContext()
                    .getResources(), shareIconRes));
            wxMsgObj.setUrl(shareBean.getUrl());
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
        }
    }

    /**
     * Qzone gets the image through setImg_url and shareContent as its only title. Success awards
     * points; cancel and error are written to both stdout and CWLog.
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
                            System.out
                                    .println("Share==>> onQQShareCancel：");
                            CWLog.d("Share==>> ", "onQQShareCancel：");
                        }

                        @Override
                        public void onComplete(Object result) {

                            System.out.println("Share==>> onQQShareSucc："
                                    + result);
                            CWLog.d("Share==>> ", "onQQShareSucc：" + result);
                            addPoint3(pointId, pointType);
                        }

                        @Override
                        public void onError(UiError result) {

                            System.out.println("Share==>> onQQShareFailure："
                                    + result);
                            CWLog.d("Share==>> ", "onQQShareFailure："
                                    + result);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * QQ gets the local image path, the bean title and shareContent as description. Completion
     * awards points; cancel and error are silent.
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
                            addPoint3(pointId, pointType);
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
     * Needs findViews first. It only disables and greys out the QQ and Qzone buttons, so they
     * never reach onClick.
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

    /**
     * Call this before showing the dialog, so that any success callback awards points with these
     * values.
     */
    public void setPointParams(String id, String type) {
        this.pointId = id;
        this.pointType = type;
    }

    /**
     * The type travels in the pointName parameter. String concatenation turns a null pointId into
     * the text "null", and user info is fetched again on every award.
     */
    private void addPoint3(String pointId, String pointName) {
        MeDao.getInstance().addPoint(EApplication.getInstance().getUserInfo().getUserId() + "",
                EApplication.getInstance().getUserInfo().getRealName(), pointName, pointId + "");
    }

}
