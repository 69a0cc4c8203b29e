package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the unserved WeChat SDK: only the members this app calls. A web page link to
 * share.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
