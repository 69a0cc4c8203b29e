package com.caldario.libs.utils.volley;

import java.util.Map;

/**
 * Builds URLs by hand for pages and calls made outside the request classes.
 */
public class HttpHelper {

	/**
	 * Appends "key=value" pairs to url, joined with "&amp;", after a "?" or "&amp;" as needed. Values
	 * are appended as they are (not encoded), so placeholders such as "%s" survive.
	 */
	public static String concatUrl(Map<String, String> params, String url) {
		StringBuilder sb = new StringBuilder(url == null ? "" : url);
		if (params == null || params.isEmpty()) {
			return sb.toString();
		}
		if (sb.indexOf("?") < 0) {
			sb.append('?');
		} else if (sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') {
			sb.append('&');
		}
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
			first = false;
		}
		return sb.toString();
	}

	/**
	 * The token query of the credentials, "?clientId=..&amp;accessToken=..", as HttpRequest sends
	 * it; "" without credentials.
	 */
	public static String getVerifyStr(BaseRequest.VerifyInfo info) {
		if (info == null) {
			return "";
		}
		return "?" + HttpRequest.PARAM_CLIENT_ID + "=" + info.getClientId() + "&" + HttpRequest.PARAM_ACCESS_TOKEN
				+ "=" + info.getAccessToken();
	}
}
