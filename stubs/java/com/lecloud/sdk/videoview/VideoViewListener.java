package com.lecloud.sdk.videoview;

import android.os.Bundle;

import java.util.LinkedHashMap;

/**
 * Stand-in for the unserved lecloud video SDK: only the members this app calls.
 * Player events: 208 ready to play, 206 buffering (status_code 500004 start, 500005 end),
 * 8003 stream info (usehls).
 */
public interface VideoViewListener {

    void onStateResult(int event, Bundle bundle);

    /**
     * @param videoRateMap rate key to its label
     * @return the key of the rate to play
     */
    String onGetVideoRateList(LinkedHashMap<String, String> videoRateMap);
}
