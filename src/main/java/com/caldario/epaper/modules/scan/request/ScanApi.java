/*
 * Wraps four scan-related server calls in the same Volley pattern: each method fills a parameter
 * map naming ScanAction and one action, builds an HttpRequest with a network-error listener and a
 * response callback, sets how the reply body is parsed, queues the request through
 * ContextInitializer and then gives the request URL to the caller's RequestCallback. Results reach
 * the caller only through that callback, either through success or through one of its two failed
 * overloads.
 */
package com.caldario.epaper.modules.scan.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.scan.bean.EpaperQRInfo;
import com.caldario.epaper.modules.scan.bean.PaperCodeInfo;
import com.caldario.epaper.modules.scan.bean.QrBook;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanApi {
	
	/**
	 * Asks for the server list of a brand and product. The brand id is sent as its decimal string,
	 * so 12 becomes "12".
	 */
	public static void requestServers(int brandId, String productId, final RequestCallback callback) {
		Map<String , String> para = new HashMap<String , String>();
		// Each request carries the ScanAction class name and one action constant under these two
		// keys, next to its own parameters.
		para.put("REQUEST_MODULES", ScanAction.class.getName());
		para.put("REQUEST_ACTION", ScanAction.SERVERS);
		para.put("brandId", brandId + "");
		para.put("productId", productId);
		
		HttpRequest request = new HttpRequest(para,
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley-level failures arrive as a VolleyError and go to the
						// single-argument failed overload.
						callback.failed((Object)error);
					}
				},

				new BaseRequest.ResponseCallback() {

					@Override
					public void success(Object data, int moduleId,
							int errorCode, String msg) {
						// A reply counts as success only when moduleId and errorCode are both 0.
						// Any other pair, such as moduleId 0 with errorCode 3, goes to
						// failed(errorCode, msg) with the server's message.
						if(moduleId == 0 && errorCode == 0) {
							callback.success(data);
						} else {
							callback.failed(errorCode, msg);
						}
					}

					@Override
					public void error(int statusCode, String data) {
						// The status code and text from BaseRequest's error path are forwarded
						// unchanged.
						callback.failed(statusCode, data);
					}
				});
		
		// A TypeToken is needed because the reply is a generic List of servers, which a plain
		// Class object cannot describe after erasure.
		Type type = new TypeToken<List<EpaperInfo.Server>>(){}.getType(); 
		request.setResponseType(type);
		request.setResponseDataType(2);
		ContextInitializer.getInstance().addRequest(request);
		// setUrl runs on the calling thread right after queuing, not when the reply arrives.
		callback.setUrl(request.getUrl());
	}

	/**
	 * Resolves a scanned QR URL into one EpaperQRInfo object.
	 */
	public static void requestQrInfo(String url, final RequestCallback callback) {
		Map<String , String> para = new HashMap<String , String>();
		para.put("REQUEST_MODULES", ScanAction.class.getName());
		para.put("REQUEST_ACTION", ScanAction.QR_INFO);
		para.put("url", url);
		
		HttpRequest request = new HttpRequest(para,
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.failed((Object)error);
					}
				},

				new BaseRequest.ResponseCallback() {


					@Override
					public void error(int statusCode, String data) {
						callback.failed(statusCode, data);
					}

					@Override
					public void success(Object data, int moduleId,
							int errorCode, String msg) {
						if(moduleId == 0 && errorCode == 0) {
							callback.success(data);
						} else {
							callback.failed(errorCode, msg);
						}
					}
				});
		// A single Class is enough here because the reply is one object rather than a generic
		// list.
		request.setResponseClazz(EpaperQRInfo.class);
		request.setResponseDataType(2);
		ContextInitializer.getInstance().addRequest(request);
		callback.setUrl(request.getUrl());
	}

	/**
	 * The argument named url is sent under the packageId key; ScanManager.loadBookInfo passes a
	 * scanned package id into it.
	 */
	public static void requestQrBook(String url, final RequestCallback callback) {
		Map<String , String> para = new HashMap<String , String>();
		para.put("REQUEST_MODULES", ScanAction.class.getName());
		para.put("REQUEST_ACTION", ScanAction.QR_BOOK);
		para.put("packageId", url);

		HttpRequest request = new HttpRequest(para,
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.failed((Object)error);
					}
				},

				new BaseRequest.ResponseCallback() {


					@Override
					public void error(int statusCode, String data) {
						callback.failed(statusCode, data);
					}

					@Override
					public void success(Object data, int moduleId,
										int errorCode, String msg) {
						if(moduleId == 0 && errorCode == 0) {
							callback.success(data);
						} else {
							callback.failed(errorCode, msg);
						}
					}
				});
		request.setResponseClazz(QrBook.class);
		request.setResponseDataType(2);
		ContextInitializer.getInstance().addRequest(request);
		callback.setUrl(request.getUrl());
	}

	/**
	 * 请求试卷信息
	 * @param codeId
	 * @param callback
	 */
	public static void requestPaperCode(int codeId, final RequestCallback callback) {
		Map<String , String> para = new HashMap<String , String>();
		para.put("REQUEST_MODULES", ScanAction.class.getName());
		para.put("REQUEST_ACTION", ScanAction.PAPER_CODE);
		para.put("codeId", codeId + "");

		HttpRequest request = new HttpRequest(para,
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						callback.failed((Object)error);
					}
				},

				new BaseRequest.ResponseCallback() {


					@Override
					public void error(int statusCode, String data) {
						callback.failed(statusCode, data);
					}

					@Override
					public void success(Object data, int moduleId,
										int errorCode, String msg) {
						if(moduleId == 0 && errorCode == 0) {
							callback.success(data);
						} else {
                            // Error code 5158 gets a fixed local message in place of the server's
                            // text before it is passed on. Every other code keeps the server
                            // message.
                            if(errorCode == 5158){
                                msg = "试卷编码不存在！";
                            }
							callback.failed(errorCode, msg);
						}
					}
				});
		request.setResponseDataType(2);
		request.setResponseClazz(PaperCodeInfo.class);
		ContextInitializer.getInstance().addRequest(request);
		callback.setUrl(request.getUrl());
	}

}
