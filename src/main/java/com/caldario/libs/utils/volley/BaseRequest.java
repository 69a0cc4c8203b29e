package com.caldario.libs.utils.volley;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.xml.sax.helpers.DefaultHandler;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request of the app's JSON API.
 * <p>
 * The URL comes from two routing params: REQUEST_MODULES names a class implementing
 * {@link CWAction}, whose getActionUrl(REQUEST_ACTION) gives the URL; when it gives null the
 * action itself is used (it may already be a full URL). Both routing params are removed, every
 * other param is sent: for GET in the query string, otherwise as a UTF-8 form body.
 * <p>
 * Reply: with response data type 1 (the default) the whole body is handed to
 * {@link ResponseCallback#success(String)}. With type 2 the body is the JSON wrapper
 * {"ret":int,"errcode":int,"errmsg":string,"data":...}; "data" is parsed with Gson into the class
 * given by setResponseClazz or the type given by setResponseType (with neither, data is its JSON
 * text, or the plain string for a JSON string) and
 * {@link ResponseCallback#success(Object, int, int, String)} gets (data, ret, errcode, errmsg).
 * A body that is not such JSON, or a successful reply (ret and errcode 0) whose data does not fit
 * the class, goes to {@link ResponseCallback#error(int, String)} with {@link #ERROR_PARSE}.
 * Network and HTTP failures go to the Volley ErrorListener.
 */
public class BaseRequest extends Request<BaseRequest.Reply> {

	public static final String REQUEST_MODULES = "REQUEST_MODULES";
	public static final String REQUEST_ACTION = "REQUEST_ACTION";

	/** Whole body as a String. */
	public static final int RESPONSE_DATA_TYPE_STRING = 1;
	/** JSON wrapper; data parsed with Gson. */
	public static final int RESPONSE_DATA_TYPE_JSON = 2;

	/** Code given to ResponseCallback.error when the reply cannot be parsed. */
	public static final int ERROR_PARSE = -2;

	private static final int TIMEOUT_MS = 20000;

	/**
	 * OAuth credentials of the signed-in user.
	 */
	public static class VerifyInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		private String accessToken;
		private String refreshToken;
		private String clientId;
		private String expiresIn;
		private String clientIp;
		private String oauthVersion;
		private String scope;
		private String tokenType;
		private String openId;
		private int termType;

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getRefreshToken() {
			return refreshToken;
		}

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}

		public String getClientId() {
			return clientId;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		public void setExpiresIn(String expiresIn) {
			this.expiresIn = expiresIn;
		}

		public void setClientIp(String clientIp) {
			this.clientIp = clientIp;
		}

		public void setOauthVersion(String oauthVersion) {
			this.oauthVersion = oauthVersion;
		}

		public void setScope(String scope) {
			this.scope = scope;
		}

		public void setTokenType(String tokenType) {
			this.tokenType = tokenType;
		}

		public void setOpenId(String openId) {
			this.openId = openId;
		}

		public void setTermType(int termType) {
			this.termType = termType;
		}
	}

	/**
	 * Resolves the URL of a REQUEST_ACTION key.
	 */
	public interface CWAction {
		String getActionUrl(String action);
	}

	/**
	 * Reply callback, called on the main thread. Override the forms the request's data type uses.
	 */
	public static abstract class ResponseCallback {

		/** Data type 2: parsed data and the wrapper's codes and message. */
		public void success(Object data, int ret, int errcode, String errmsg) {
		}

		/** Data type 1: the whole reply body. */
		public void success(String data) {
		}

		public void success(XmlHandler xmlHandler) {
		}

		/** The reply could not be parsed. */
		public void error(int errorCode, String desc) {
		}
	}

	/**
	 * SAX handler for XML replies.
	 */
	public static class XmlHandler extends DefaultHandler {
	}

	/**
	 * Parsed reply, made on the network thread and delivered on the main thread.
	 */
	static class Reply {
		String body;
		int ret;
		int errcode;
		String errmsg;
		Object data;
		String parseError;
	}

	private final Map<String, String> params;
	private final ResponseCallback callback;
	private int responseDataType = RESPONSE_DATA_TYPE_STRING;
	private Class<?> responseClazz;
	private Type responseType;

	protected BaseRequest(int method, String url, Map<String, ?> params, Response.ErrorListener errorListener,
			ResponseCallback callback) {
		super(method, url, errorListener);
		this.params = sendParams(params);
		this.callback = callback;
		setShouldCache(false);
		setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * The params to send: all but the routing params, values as Strings (null values dropped).
	 */
	protected static Map<String, String> sendParams(Map<String, ?> params) {
		Map<String, String> result = new HashMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				String key = entry.getKey();
				if (key == null || entry.getValue() == null || REQUEST_MODULES.equals(key) || REQUEST_ACTION.equals(key)) {
					continue;
				}
				result.put(key, String.valueOf(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * URL of the routing params, see the class comment. Null when there is no action.
	 */
	protected static String resolveUrl(Map<String, ?> params) {
		if (params == null) {
			return null;
		}
		Object module = params.get(REQUEST_MODULES);
		Object actionValue = params.get(REQUEST_ACTION);
		String action = actionValue == null ? null : String.valueOf(actionValue);
		String url = null;
		if (module != null && action != null) {
			try {
				Object instance = Class.forName(String.valueOf(module)).newInstance();
				if (instance instanceof CWAction) {
					url = ((CWAction) instance).getActionUrl(action);
				}
			} catch (Exception e) {
				url = null;
			}
		}
		return url != null ? url : action;
	}

	public void setResponseDataType(int responseDataType) {
		this.responseDataType = responseDataType;
	}

	public void setResponseClazz(Class<?> responseClazz) {
		this.responseClazz = responseClazz;
	}

	public void setResponseType(Type responseType) {
		this.responseType = responseType;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}

	@Override
	protected String getParamsEncoding() {
		return "UTF-8";
	}

	@Override
	protected Response<Reply> parseNetworkResponse(NetworkResponse response) {
		Reply reply = new Reply();
		try {
			reply.body = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			reply.body = new String(response.data);
		}
		if (responseDataType == RESPONSE_DATA_TYPE_JSON) {
			parseJson(reply);
		}
		return Response.success(reply, HttpHeaderParser.parseCacheHeaders(response));
	}

	private void parseJson(Reply reply) {
		JsonObject root;
		try {
			root = new JsonParser().parse(reply.body).getAsJsonObject();
		} catch (Exception e) {
			reply.parseError = "invalid reply: " + e.getMessage();
			return;
		}
		reply.ret = intMember(root, "ret");
		reply.errcode = intMember(root, "errcode");
		JsonElement msg = root.get("errmsg");
		reply.errmsg = msg == null || msg.isJsonNull() ? null : msg.isJsonPrimitive() ? msg.getAsString() : msg.toString();
		JsonElement data = root.get("data");
		if (data == null || data.isJsonNull()) {
			return;
		}
		try {
			Gson gson = new Gson();
			if (responseClazz != null) {
				reply.data = gson.fromJson(data, responseClazz);
			} else if (responseType != null) {
				reply.data = gson.fromJson(data, responseType);
			} else {
				reply.data = data.isJsonPrimitive() ? data.getAsString() : data.toString();
			}
		} catch (Exception e) {
			if (reply.ret == 0 && reply.errcode == 0) {
				reply.parseError = "invalid data: " + e.getMessage();
			}
		}
	}

	private static int intMember(JsonObject root, String name) {
		JsonElement element = root.get(name);
		if (element == null || element.isJsonNull()) {
			return 0;
		}
		try {
			return element.getAsInt();
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected void deliverResponse(Reply reply) {
		if (callback == null) {
			return;
		}
		if (responseDataType == RESPONSE_DATA_TYPE_JSON) {
			if (reply.parseError != null) {
				callback.error(ERROR_PARSE, reply.parseError);
			} else {
				callback.success(reply.data, reply.ret, reply.errcode, reply.errmsg);
			}
		} else {
			callback.success(reply.body);
		}
	}
}
