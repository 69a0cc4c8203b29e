/*
 * upload puts the URL into a routing map, wraps the text fields and files in a MultipartRequest
 * and queues it through ContextInitializer. Volley failures go to Callback.failed, and the
 * request's parsed reply goes to Callback.success. MultipartRequest writes the whole body itself:
 * every text field first, then every file, then the closing delimiter, all separated by one
 * boundary string.
 */
package com.caldario.mobilelib.utils.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Multipart uploads (text fields and files) to the API. The request carries the signed-in user's
 * token like every HttpRequest (clientId and accessToken in the query string); the reply is the
 * API's JSON wrapper, its data parsed into clazz (or type).
 */
public class HttpHelper {

	/**
	 * Reported as errorNo when the failure carries no HTTP response to take a status code from.
	 */
	private static final int ERROR_NETWORK = -1;

	/**
	 * Reply of an upload, on the main thread.
	 */
	public interface Callback {
		/** The wrapper's data, ret, errcode and errmsg. */
		void success(Object item, int ret, int errcode, String msg);

		/** Network failure (HTTP status or -1) or unreadable reply (-2). */
		void failed(int errorNo, String errorMsg);
	}

	/**
	 * @param method Request.Method.POST or PUT
	 */
	public void upload(int method, String url, RequestParams params, final Callback callback, Class<?> clazz,
			Type type) {
		// The URL travels as the action entry of this map, the same way UpgradeChecker builds its
		// request.
		Map<String, String> routing = new HashMap<String, String>();
		routing.put(BaseRequest.REQUEST_ACTION, url);
		MultipartRequest request = new MultipartRequest(method, routing, params, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				NetworkResponse response = error.networkResponse;
				// String.valueOf passes the text "null" rather than null when the error has no
				// message.
				callback.failed(response != null ? response.statusCode : ERROR_NETWORK, String.valueOf(error.getMessage()));
			}
		}, new BaseRequest.ResponseCallback() {
			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				callback.success(data, ret, errcode, errmsg);
			}

			@Override
			public void error(int errorCode, String desc) {
				callback.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		// clazz is used when both are given; with neither, no parse target is set.
		if (clazz != null) {
			request.setResponseClazz(clazz);
		} else if (type != null) {
			request.setResponseType(type);
		}
		ContextInitializer.getInstance().addRequest(request);
	}

	private static class MultipartRequest extends HttpRequest {
		/**
		 * The same field feeds the content type header and every delimiter in the body, so both
		 * always agree.
		 */
		private final String boundary = "----CWBoundary" + System.currentTimeMillis();
		private final RequestParams parts;

		MultipartRequest(int method, Map<String, String> routing, RequestParams parts,
				Response.ErrorListener errorListener, ResponseCallback callback) {
			super(method, routing, errorListener, callback);
			this.parts = parts;
		}

		@Override
		public String getBodyContentType() {
			return "multipart/form-data; boundary=" + boundary;
		}

		@Override
		public byte[] getBody() {
			// The whole body, file contents included, is built in memory before it is sent.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				// Each text field becomes its own part with a UTF-8 text/plain header.
				for (Map.Entry<String, String> field : parts.getUrlParams().entrySet()) {
					write(body, "--" + boundary + "\r\n");
					write(body, "Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n");
					write(body, "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
					write(body, field.getValue());
					write(body, "\r\n");
				}
				// Each file part is named by its key, with the file's own name as filename and
				// application/octet-stream when no content type was given.
				for (Map.Entry<String, RequestParams.FileParam> file : parts.getFileParams().entrySet()) {
					File f = file.getValue().file;
					String contentType = file.getValue().contentType == null ? "application/octet-stream"
							: file.getValue().contentType;
					write(body, "--" + boundary + "\r\n");
					write(body, "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
							+ f.getName() + "\"\r\n");
					write(body, "Content-Type: " + contentType + "\r\n\r\n");
					InputStream in = new FileInputStream(f);
					try {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							body.write(buffer, 0, len);
						}
					} finally {
						in.close();
					}
					write(body, "\r\n");
				}
				// The closing delimiter has two extra dashes after the boundary, marking the end
				// of the body.
				write(body, "--" + boundary + "--\r\n");
			} catch (IOException e) {
				// getBody cannot throw IOException, so an unreadable file surfaces as an unchecked
				// exception.
				throw new IllegalStateException("cannot read upload file", e);
			}
			return body.toByteArray();
		}

		private static void write(ByteArrayOutputStream out, String text) throws UnsupportedEncodingException {
			// Headers, field names and values are all encoded as UTF-8.
			byte[] bytes = text.getBytes("UTF-8");
			out.write(bytes, 0, bytes.length);
		}
	}
}
