/*
 * Holds gateway URLs as static strings built from a host chosen by BaseApplication.sMaxRetry, and
 * lets the local config file override BASE_HOST and HOST. getHost and getH5Update map the values
 * 2, 3 and 4 to fixed strings and return an empty string for any other value.
 */
package com.caldario.mobilelib.utils;

import com.caldario.libs.utils.LocalConfigUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.application.BaseApplication;

public class ApiConfig implements BaseRequest.CWAction
{
	/**
	 * These run once, when the class is loaded, with sMaxRetry's value at that moment; later
	 * changes do not update them. An empty host leaves just "/gateway".
	 */
	public static String BASE_HOST = getHost() + "/gateway";
	public static String HOST = getHost() + "/gateway";
	public static String H5_RESOURCE_UPDATE_URL = getHost() + "/gateway";
    public static String UPGRADE_URL;

    /**
     * The static block runs after the field initialisers above, so a non-empty config value
     * replaces the computed one. H5_RESOURCE_UPDATE_URL has no override, and nothing in this class
     * assigns UPGRADE_URL.
     */
    static
	{
		String baseHost = LocalConfigUtils.getUrl("BASE_HOST",AppDirs.configPath);
		if(baseHost!=null&&!"".equals(baseHost)){
			BASE_HOST = baseHost;
		}

        String host = LocalConfigUtils.getUrl("MY_APP_HOST",AppDirs.configPath);
		if(host!=null&&!"".equals(host)){
			HOST = host;
		}
	}

    public static String getUpgradeUrl(){
        return UPGRADE_URL;
    }

    /**
     * Returns null for every input.
     */
    @Override
    public String getActionUrl(String arg0){
        return null;
    }

	public static String getHost() {
		String host = "";
		if(BaseApplication.sMaxRetry == 1) {
			return host;
		}
		if(BaseApplication.sMaxRetry == 2) {
			host = "http://gateway.partner-host.example";
		}else if(BaseApplication.sMaxRetry == 3){
			host = "http://gateway.staging-host.example";
		}else if(BaseApplication.sMaxRetry == 4)
		{
			host = "https://gateway.main-host.example";
		}
		return host;
	}

	public static String getH5Update() {
		String host = "";
		if(BaseApplication.sMaxRetry == 1) {
			return host;
		}
		if(BaseApplication.sMaxRetry == 2) {
			host = "/v1/repos/hybrid/v1805_2_6";
		}else if(BaseApplication.sMaxRetry == 3){
			host = "/v1/repos/hybrid/v1805_2_6P";
		}else if(BaseApplication.sMaxRetry == 4)
		{
			host = "/v1/repos/hybrid/v1805_2_6";
		}
		return host;
	}
}
