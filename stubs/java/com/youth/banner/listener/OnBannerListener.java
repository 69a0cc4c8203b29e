package com.youth.banner.listener;

/**
 * Stand-in for youth banner 1.x (not served): only the members this app calls.
 * Click on a banner page; position counts from 0.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
