package com.caldario.libs.utils.volley;

import com.android.volley.Request;
import com.android.volley.Response;
import com.caldario.libs.utils.CWSys;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Request of the app's API that carries the signed-in user's token (see {@link BaseRequest} for
 * routing and replies).
 * <p>
 * Token: when verification is wanted (the default; the boolean constructors can turn it off, as
 * the login and token calls do) and a VerifyInfo with an access token is stored, the URL gets
 * "clientId=&lt;VerifyInfo.clientId&gt;&amp;accessToken=&lt;VerifyInfo.accessToken&gt;" in its query
 * string, for every method. Without a method argument a request is a GET.
 * <p>
 * The VerifyInfo store is shared by every request class; it starts from the one saved under
 * {@link #SHARE_KEY_VERIFY_INFO} with CWSys.setSharedSerializable, so a login survives a restart.
 */
public class HttpRequest extends BaseRequest {

	public static final String SHARE_KEY_VERIFY_INFO = "SHARE_KEY_VERITIFY_INFO";
	public static final String PARAM_CLIENT_ID = "clientId";
	public static final String PARAM_ACCESS_TOKEN = "accessToken";

	private static VerifyInfo verifyInfo;
	private static boolean verifyInfoLoaded;

	public HttpRequest(Map<String, ?> params, Response.ErrorListener errorListener, ResponseCallback callback) {
		this(true, Request.Method.GET, params, errorListener, callback);
	}

	public HttpRequest(int method, Map<String, ?> params, Response.ErrorListener errorListener,
			ResponseCallback callback) {
		this(true, method, params, errorListener, callback);
	}

	public HttpRequest(boolean needVerify, Map<String, ?> params, Response.ErrorListener errorListener,
			ResponseCallback callback) {
		this(needVerify, Request.Method.GET, params, errorListener, callback);
	}

	public HttpRequest(boolean needVerify, int method, Map<String, ?> params, Response.ErrorListener errorListener,
			ResponseCallback callback) {
		super(method, buildUrl(needVerify, method, params), params, errorListener, callback);
	}

	private static String buildUrl(boolean needVerify, int method, Map<String, ?> params) {
		StringBuilder url = new StringBuilder(String.valueOf(resolveUrl(params)));
		StringBuilder query = new StringBuilder();
		VerifyInfo info = needVerify ? getVerifyInfo() : null;
		if (info != null && info.getAccessToken() != null) {
			appendParam(query, PARAM_CLIENT_ID, info.getClientId());
			appendParam(query, PARAM_ACCESS_TOKEN, info.getAccessToken());
		}
		if (method == Request.Method.GET) {
			for (Map.Entry<String, String> entry : sendParams(params).entrySet()) {
				appendParam(query, entry.getKey(), entry.getValue());
			}
		}
		if (query.length() > 0) {
			char last = url.length() == 0 ? '?' : url.charAt(url.length() - 1);
			if (url.indexOf("?") < 0) {
				url.append('?');
			} else if (last != '?' && last != '&') {
				url.append('&');
			}
			url.append(query);
		}
		return url.toString();
	}

	private static void appendParam(StringBuilder query, String key, String value) {
		if (query.length() > 0) {
			query.append('&');
		}
		try {
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The stored credentials; on first use they are read back from the saved settings. Null when
	 * nobody is signed in.
	 */
	public static synchronized VerifyInfo getVerifyInfo() {
		if (verifyInfo == null && !verifyInfoLoaded) {
			try {
				verifyInfo = (VerifyInfo) CWSys.getSharedSerializable(SHARE_KEY_VERIFY_INFO);
				verifyInfoLoaded = true;
			} catch (Exception e) {
				// settings not ready yet or unreadable: try again on the next call
				verifyInfo = null;
			}
		}
		return verifyInfo;
	}

	/**
	 * Replaces the stored credentials (null signs out). Saving them is the caller's job.
	 */
	public static synchronized void setVerifyInfo(VerifyInfo info) {
		verifyInfo = info;
		verifyInfoLoaded = true;
	}
}
