/*
 * Stores the class name of the exiting context and the current time in shared storage through
 * CWSys, and declares the visit-statistics and data-flow endpoints built on baseUrl.
 */
package com.caldario.mobilelib.utils;

import android.content.Context;

import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.volley.BaseRequest;

public class ExitTracker {
	
	private static final String TAG = ExitTracker.class.getSimpleName();

    public static int sessionCount =0;
    public static int launchCount =0;
	public static long lastExitTime = 0;
	public static String lastExitPosition;

	/**
	 * Synchronized on the class, so the position and time written by one call are not interleaved
	 * with those of another call.
	 */
	public static synchronized void saveLastExit(Context context) {
        CWSys.setSharedString("SHARE_KEY_LAST_EXIT_POSITION", context.getClass().getName());
        CWSys.setSharedLong("SHARE_KEY_LAST_EXIT_TIME", System.currentTimeMillis());
	}

	public static String baseUrl ="http://visits.sample-host.example";
	/**
	 * getActionUrl returns its argument only when it equals one of the two constants, and null
	 * otherwise; a null argument throws on the equals call.
	 */
	public static  class ApiUrls implements BaseRequest.CWAction{
        /**
         * 设备访问数量上传接口
         */
        public static final String STATISTICS_URL = baseUrl + "/v2/pay/Statistic/Visits";
        public static final String FLOW_URL = baseUrl + "/v1/epaperwork/send_data_flow";

        @Override
        public String getActionUrl(String sourceUrl) {
            if(sourceUrl.equals(STATISTICS_URL)){
                return STATISTICS_URL;
            } else if(sourceUrl.equals(FLOW_URL)) {
                return FLOW_URL;
            }
            return null;
        }
    }

}
