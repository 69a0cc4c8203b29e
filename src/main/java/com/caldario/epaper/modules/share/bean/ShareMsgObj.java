package com.caldario.epaper.modules.share.bean;

import android.graphics.Bitmap;

/**
 * What to share: a title, a description, the link, and a picture (a local image for QQ, an image
 * address for QZone, a thumbnail for WeChat).
 */
public class ShareMsgObj {
    /** Kind of share; 5 is a web page link with a picture, the only kind the app shares. */
    private int shareType;
    /** WeChat target: 1 a chat with a friend, 2 Moments. */
    private int wxType;
    private String msgTitle;
    private String msgDesription;
    private String url;
    private String localImgUrl;
    private String img_url;
    private Bitmap thunbBmp;

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getWxType() {
        return wxType;
    }

    public void setWxType(int wxType) {
        this.wxType = wxType;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgDesription() {
        return msgDesription;
    }

    public void setMsgDesription(String msgDesription) {
        this.msgDesription = msgDesription;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalImgUrl() {
        return localImgUrl;
    }

    public void setLocalImgUrl(String localImgUrl) {
        this.localImgUrl = localImgUrl;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public Bitmap getThunbBmp() {
        return thunbBmp;
    }

    public void setThunbBmp(Bitmap thunbBmp) {
        this.thunbBmp = thunbBmp;
    }
}
