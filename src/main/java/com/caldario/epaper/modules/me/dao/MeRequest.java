/*
 * Builds the app's account, login, class, service and study-record requests and queues them on the
 * shared queue from ContextInitializer. Each static method fills a string map with request fields
 * plus the REQUEST_ACTION and REQUEST_MODULES routing keys, then wraps the map in an ApiRequest
 * (or an AuthRequest) with an error listener and a response callback. Replies arrive
 * asynchronously. Transport failures go to failed(VolleyError), a reply counts as success only
 * when both ret and errcode are 0, and any other reply goes to failed(code, message). Most methods
 * also pass the request URL to the caller's callback through setUrl, and a few return it too. The
 * methods keep no state between calls, so they can run in any order; the only shared value is the
 * login tag constant.
 */
package com.caldario.epaper.modules.me.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.LoginErrorLog;
import com.caldario.epaper.bean.LoginInfo;
import com.caldario.epaper.bean.LoginTokenInfo;
import com.caldario.epaper.bean.NewRegistUser;
import com.caldario.epaper.bean.RfTokenInfo;
import com.caldario.epaper.modules.epaper.api.AuthRequest;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.me.bean.BindInfo;
import com.caldario.epaper.modules.me.bean.BindPhoneInfo;
import com.caldario.epaper.modules.me.bean.ClassMember;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.DoWorkReport;
import com.caldario.epaper.modules.me.bean.ExperimentService;
import com.caldario.epaper.modules.me.bean.Issued;
import com.caldario.epaper.modules.me.bean.NewUserInfo;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.ServiceInfo;
import com.caldario.epaper.modules.me.bean.ServicePriceInfo;
import com.caldario.epaper.modules.me.bean.UserBg;
import com.caldario.epaper.modules.me.bean.UserInforDetailBean;
import com.caldario.epaper.modules.me.bean.UserPointRankBean;
import com.caldario.epaper.modules.me.bean.WrongQuestion;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.CommonUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.StringUtils;
import com.caldario.libs.utils.volley.BaseRequest.ResponseCallback;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static request builders only; there are no instance members, and its one field is the tag
 * constant below.
 */
class MeRequest {

	/**
	 * getUserToken, updateToken and getUserIdByPhone queue their requests under this tag, so any
	 * queue operation addressed to it reaches all three together. Every other method queues its
	 * request without a tag.
	 */
	public static final String TAG_REQUEST_LOGIN = "TAG_REQUEST_LOGIN";

	/**
	 * Registers an account with an SMS verification code and reads the reply as NewRegistUser. The
	 * name is URL-encoded in the "realName" field, but the "code" signature is computed from the
	 * raw name, so the two can differ for any name that needs encoding.
	 */
	public static void registerUser(String businessId, String mobile, String verifyCode, final String username,
                                    final String gender, final String password, String userId, final RequestCallback callBack) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("business_id", businessId);
		params.put("verify_code", verifyCode);
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into '+', so a name "a b" goes out as "a+b".
		params.put("realName", URLEncoder.encode(username));
		params.put("sex", gender);
		params.put("mobile", mobile);
		params.put("password", password);

		// Joins name, gender and password with underscores and appends a fixed suffix; for name
		// "amy", gender "1" and password "pw" the text starts "amy_1_pw_". The char literal '_' is
		// appended as text because the left side is already a String.
		String temp = username + "_" + gender + '_' + password + "_SIGN_KEY_PLACEHOLDER";
		// The digest of the joined text is digested a second time, and only that second result is
		// sent as "code".
		String signature = StringUtils.md5(StringUtils.md5(temp));

		params.put("code", signature);

		params.put("REQUEST_ACTION", MeAction.ACTION_REGIST_USER);
		params.put("REQUEST_MODULES", MeAction.class.getName());

		// A transport-level failure reaches onErrorResponse and passes the VolleyError on
		// unchanged. Every builder in this class follows this same pattern.
		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			// A parsed reply is a success only when ret and errcode are both 0. For example, ret 0
			// with errcode 1003 calls failed(1003, errmsg), and ret is never passed to the caller.
			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}

			// error() carries a code and description produced while handling the reply rather than
			// a server errcode; it is forwarded as is.
			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}

		});
		// Response data type 2 is paired with a target class for the reply data, here
		// NewRegistUser; most builders below use the same pairing.
		request.setResponseDataType(2);
		request.setResponseClazz(NewRegistUser.class);
		ContextInitializer.getInstance().addRequest(request);
		// The URL is read after the request is queued and handed to the caller's callback.
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Sends a request whose REQUEST_ACTION is a fixed full address string rather than a MeAction
	 * constant, and reads the reply as NewRegistUser. Unlike registerUser, it never calls setUrl,
	 * so the callback gets no URL.
	 */
	public static void test(final RequestCallback callBack) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("REQUEST_ACTION", "http://pay.example/cash/AlipayMobileNotify&service=mobile.securitypay.pay&payment_type=1&_input_charset=utf-8&it_b_pay=30m&sign=SIGN_PLACEHOLDER&sign_type=RSA");
		params.put("REQUEST_MODULES", MeAction.class.getName());

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}

		});
		request.setResponseDataType(2);
		request.setResponseClazz(NewRegistUser.class);
		ContextInitializer.getInstance().addRequest(request);
	}
	/**
	 * Logs in with a user name and password, sending the client id, version code, device model, OS
	 * version and brand id with them; the reply is read as LoginInfo. Server-reported failures and
	 * error() failures are saved as login error records before the callback hears about them.
	 * Transport failures in onErrorResponse go straight to the callback with no record.
	 */
	public static void getUserToken(Context context, String phoneUserName, String phonePassword, final RequestCallback callBack) {

		
		Map<String, String> params = new HashMap<String, String>();

		params.put("REQUEST_ACTION", MeAction.ACTION_GET_USER_TOKEN);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("userName", phoneUserName);
		// The password is URL-encoded before sending, so characters such as '&' and '+' go out as
		// %26 and %2B, while the user name is sent as given.
		params.put("passWord", URLEncoder.encode(phonePassword));

		params.put("clientId", AppConfig.appId);
		params.put("appVersionId", CommonUtils.getVersionCode(context));
		params.put("phoneVersion", CommonUtils.getEncodedModel());
		params.put("osVersion", CommonUtils.getEncodedOsVersion());
		params.put("brandId", String.valueOf(EApplication.appId));


		// One record is created per call and captured by both failure paths below, so the code and
		// message written into it belong to this login attempt only.
		final LoginErrorLog loginErrorLog = new LoginErrorLog();
		// the password is masked so it never ends up in the error log
		loginErrorLog.setParams("userName:" + phoneUserName + "passWord: "
				+ "******" + "clientId: " + AppConfig
				.appId + "brandId: " + String.valueOf(EApplication.appId));

		ApiRequest request = new ApiRequest(false, params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					// String.valueOf turns a null errmsg into the text "null", so the saved record
					// always has a message string.
					loginErrorLog.setErrorCode(errcode);
					loginErrorLog.setErrorMsg(String.valueOf(errmsg));
					// The record is saved before failed() runs, so it is already stored by the
					// time the caller reacts to the failure.
					ErrorLogReporter.getInstance().saveLoginError(loginErrorLog);

					callBack.failed(errcode, errmsg);

				}
			}

			@Override
			public void error(int errorCode, String desc) {
				// This path fills the same record from the error() code and description instead of
				// the server's errcode.
				loginErrorLog.setErrorCode(errorCode);
				loginErrorLog.setErrorMsg(String.valueOf(desc));
				ErrorLogReporter.getInstance().saveLoginError(loginErrorLog);
				callBack.failed(errorCode, desc);
			}

		});
		request.setResponseDataType(2);
		request.setResponseClazz(LoginInfo.class);
		// Queued under TAG_REQUEST_LOGIN, the same tag used by updateToken and getUserIdByPhone.
		ContextInitializer.getInstance().addRequestWithTag(request, TAG_REQUEST_LOGIN);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Posts the user's id, name, mobile and device details and reads the reply as Issued. The
	 * whole build runs inside try/catch. If anything throws before the request is queued, the
	 * stack trace is printed and the callback receives neither success nor failure.
	 */
	public static void getIssued(Context context, String userId, String phoneUserName, String phoneUsermobile, final ServerErrorHandler callBack) {
		try {
			Map<String, String> params = new HashMap<>();
			params.put("REQUEST_ACTION", MeAction.ACTION_GET_ISSUED);
			params.put("REQUEST_MODULES", MeAction.class.getName());
			params.put("brandId", EApplication.appId + "");
			// Only app id "100151" reads a brand name from shared storage; every other app id
			// sends the app_name string resource. With that id, a saved non-empty name is sent,
			// and an empty or missing one falls back to app_name.
			if (!"100151".equals(AppConfig.appId)) {
				params.put("appName", context.getResources().getString
						(AppResources.StringRes.app_name));
			} else {
				String currentShcoolName = CWSys.getSharedString(
						"KEY_NO_PWD_TO_LOGIN_CURRENT_BRAND_NAME");
				// Logs at error level on every pass through this branch, including when the saved
				// name is empty.
				Log.e("getIssued","brandName: "+ currentShcoolName);
				if(!TextUtils.isEmpty(currentShcoolName)){
					params.put("appName", currentShcoolName);
				}else {
					params.put("appName", context.getResources().getString
							(AppResources.StringRes.app_name));
				}

			}
			params.put("userName", phoneUserName);
			params.put("mobile", phoneUsermobile);

			// Sends the version name under appVersionId, whereas getUserToken puts the version
			// code under the same key.
			params.put("appVersionId", CommonUtils.getVersionName(context));
			params.put("phoneVersion", CommonUtils.getEncodedModel());
			params.put("osVersion", CommonUtils.getEncodedOsVersion());
			// The user id goes out in the "content" field, not under a userId key.
			params.put("content", userId);

			// The constructor takes an explicit POST method, unlike the default constructor used
			// by most methods here.
			ApiRequest request = new ApiRequest(true, Request.Method.POST,
					params, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callBack.failed(error);
				}
			}, new ResponseCallback() {

				@Override
				public void success(Object data, int ret, int errcode, String
						errmsg) {
					if (ret == 0 && errcode == 0) {
						callBack.success(data);
					} else {

						callBack.failed(errcode, errmsg);

					}
				}

				@Override
				public void error(int errorCode, String desc) {
					callBack.failed(errorCode, desc);
				}

			});
			request.setResponseDataType(2);
			request.setResponseClazz(Issued.class);
			ContextInitializer.getInstance().addRequest(request);
			callBack.setUrl(request.getUrl());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Trades a refresh token for a new token, read as RfTokenInfo, and queues it under the login
	 * tag.
	 */
	public static void updateToken(String refreshToken, final RequestCallback callBack) {

		HashMap<String, String> params = new HashMap<>();

		params.put("refreshToken", refreshToken);
		// Sends what truncateTo15 returns for the secret key as publicKey, not the whole key.
		params.put("publicKey", CommonUtils.truncateTo15(AppConfig.secretKey));
		params.put("clientId", AppConfig.appId);
		// The signature is computed while the map holds only refreshToken, publicKey and clientId.
		// Because the routing keys are added after this line, they stay out of what gets signed,
		// and moving them above it would change the "sign" value.
		params.put("sign", CommonUtils.buildSignedParams(params));

		params.put("REQUEST_ACTION", MeAction.ACTION_UPDATE_USER_TOKEN);
		params.put("REQUEST_MODULES", MeAction.class.getName());

		ApiRequest request = new ApiRequest(false, params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);

			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);

			}

		});
		request.setResponseDataType(2);
		request.setResponseClazz(RfTokenInfo.class);
		ContextInitializer.getInstance().addRequestWithTag(request, TAG_REQUEST_LOGIN);
		callBack.setUrl(request.getUrl());
	}


	/**
	 * Looks up a user by brand and mobile number, reads the reply as NewUserInfo, and queues it
	 * under the login tag.
	 */
	public static void getUserIdByPhone(final int brandId,String mobile, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_USER_ID_BY_PHONE);
		// The int brand id is sent as decimal text, so 7 becomes "7".
		params.put("brandId", brandId + "");
		params.put("mobile", mobile);
		// Writes the mobile number to the debug log on every call.
		Log.d("xinxi","----\u4f60\u6ca12---" + mobile);
		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}
			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(NewUserInfo.class);
		ContextInitializer.getInstance().addRequestWithTag(request, TAG_REQUEST_LOGIN);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Exchanges an authorization code for a LoginTokenInfo. It sends the client id and secret with
	 * the fixed values scope "all", oauth_version "2.0" and termtype "5".
	 */
	public static void getTokenByCode(String appId, String code, String svrtype, int schoolId, final RequestCallback callBack) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("client_secret", AppConfig.secretKey);
		params.put("client_id", AppConfig.appId);
		params.put("scope", "all");
		params.put("oauth_version", "2.0");
		params.put("termtype", "5");
		params.put("appid", appId);
		params.put("code", code);
		params.put("svrtype", svrtype);

		// A school id of 0 leaves "flag" out entirely, while a school id of 12 is sent as flag
		// "12".
		if (schoolId != 0) {
			params.put("flag", String.valueOf(schoolId));
		}

		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_TOKEN_BY_CODE);

		ApiRequest request = new ApiRequest(false, params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(LoginTokenInfo.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Uses the same fixed client fields as getTokenByCode, but sends an open id, access token and
	 * expiry instead of a code. The reply is read as LoginTokenInfo, and setUrl is never called,
	 * so the callback gets no URL.
	 */
	public static void getTokenByOpenId(String appId, String openId, String token, String expires_in, String refresh_token, String svrType, final RequestCallback callBack) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("client_secret", AppConfig.secretKey);
		params.put("client_id", AppConfig.appId);
		params.put("scope", "all");
		params.put("oauth_version", "2.0");
		params.put("termtype", "5");
		params.put("appid", appId);
		params.put("openid", openId);
		params.put("access_token", token);
		params.put("expires_in", expires_in);

		// TextUtils.isEmpty is true for both null and "", so either value leaves refresh_token or
		// svrtype out rather than sending an empty value.
		if (!TextUtils.isEmpty(refresh_token)) {
			params.put("refresh_token", refresh_token);
		}
		if (!TextUtils.isEmpty(svrType)) {
			params.put("svrtype", svrType);
		}

		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_TOKEN_BY_OPENID);

		ApiRequest request = new ApiRequest(false, params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(LoginTokenInfo.class);
		ContextInitializer.getInstance().addRequest(request);
	}
	
	/**
	 * Requests phone-binding details for a user within a business and reads them as BindInfo.
	 */
	public static void getBindInfo(String businessId, String userId, final RequestCallback callBack) {

		Map<String, String> params = new HashMap<String, String>();

		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.GET_BIND_PHONE_INFO);
		
		params.put("business_id", businessId);
		params.put("userId", userId);


		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {

					callBack.failed(errcode, errmsg);

				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(BindInfo.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Takes the callback before the user id, the reverse of the other methods here; the reply is
	 * read as UserInfoBase.
	 */
	public static void getUserInfoBase(final RequestCallback callBack, String userId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("userId", userId);
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_USER_INFO_BASE);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(UserInfoBase.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());

	}

	/**
	 * Sends only the routing keys and expects a list of SchoolDetail.
	 */
	public static void getSchoolInfo(final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_SCHOOL_INFO);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);

			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}

			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		// The anonymous TypeToken subclass keeps the List<SchoolDetail> element type at run time,
		// which List.class alone would lose.
		request.setResponseType(new TypeToken<List<SchoolDetail>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Requests one page of study records, read as a BasePaging of Answer. All four numbers go out
	 * as decimal text, so page 2 with pageSize 20 sends "2" and "20".
	 */
	public static void getMyStudyRecord(int brandId, int isOnline,int page,int pageSize, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_MY_STUDY_RECORD);
		params.put("brandId", brandId+"");
		params.put("isOnline",isOnline+"");
		params.put("page",page+"");
		params.put("pageSize",pageSize+"");

		ApiRequest request = new ApiRequest(params, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<BasePaging<Answer>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
	/**
	 * Overrides the raw success(String) callback and sets no response data type or class, so it
	 * parses the reply body itself instead of receiving ret, errcode and data already split out.
	 */
	public static void getListenWorkCorrect(String doWorkId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_LISTEN_WORK_CORRECT);
		params.put("doworkId", doWorkId);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(String data) {
				try {
				// getInt throws when ret or errcode is missing or not numeric; the catch below
				// then reports failed(-1, "").
				JSONObject jsonObject = new JSONObject(data);
				int ret=jsonObject.getInt("ret");
				int errcode=jsonObject.getInt("errcode");
				if (ret == 0 && errcode == 0) {
					// The "data" member is handed on as a string, not as a bean; getString gives a
					// nested object or array as its JSON text.
					String answerString=jsonObject.getString("data");
					callBack.success(answerString);
				} else {
					// On failure the message passed on is the whole raw body, not a separate
					// errmsg field.
					callBack.failed(errcode, data);
				}
				}catch (JSONException e){
					e.printStackTrace();
					callBack.failed(-1, "");
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Requests work reports for a brand and a moduleIds string sent exactly as given, read as a
	 * list of DoWorkReport.
	 */
	public static void getDoWorkReport(int brandId, String moduleIds,final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_DOWORK_REPORT);
		params.put("brandId", brandId + "");
		params.put("moduleIds",moduleIds);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<DoWorkReport>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Opens a trial service for a user and reads the reply as ExperimentService. All ids and
	 * counts are sent as decimal text, and the count key is spelled "Num" with a capital letter.
	 * Returns the same URL it passes to setUrl.
	 */
	public static String openExperiment(long userId, int serviceTypeId, int versionType, int num, int typeId,
                                      final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_OPEN_EXPERIMENT);
		params.put("userId", userId+"");
		params.put("serviceTypeId", serviceTypeId+"");
		params.put("versionType", versionType+"");
		params.put("Num", num+"");
		params.put("typeId", typeId+"");

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(ExperimentService.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
		return request.getUrl();
	}

	/**
	 * Queries service state, read as a list of ServiceInfo, and returns the request URL. uIds is a
	 * single long sent as text, so 1001 becomes "1001".
	 */
	public static String serviceState(int brandId, long uIds, int serviceTypeId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_SERVICE_STATE);
		params.put("uIds", uIds+"");
		params.put("serviceTypeId", serviceTypeId+"");
		params.put("brandId", brandId+"");

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<ServiceInfo>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
		return request.getUrl();
	}

	/**
	 * Lists subjects for a grade. acId is sent as brandId and saleType as salesType, and the reply
	 * is a list of Subject.
	 */
	public static void getSubjectListByGrade(int acId, int classGrade, int saleType, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_SUBJECT_LIST);
		params.put("gradeId", classGrade+"");
		params.put("brandId", acId+"");
		params.put("salesType", saleType+"");

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<Subject>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Updates the avatar through the same action that updateUserName uses. No response class or
	 * type is set, so the reply data is not mapped to a bean here.
	 */
	public static void updateUserInfo(String heardImage, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_POST_UPDATE_USER_INFO);
		params.put("avatar", heardImage);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * 修改姓名，与修改头像同一个接口
	 */
	public static void updateUserName(String realName, final RequestCallback callBack) {
		// Besides the routing keys, the map carries only realName, so no avatar key is sent with
		// it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_POST_UPDATE_USER_INFO);
		params.put("realName", realName);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Sets a custom background or resets to the default, reading the reply as UserBg. A custom
	 * image sends backGround and uses POST. The default case sends only brandId and the routing
	 * keys through the constructor without a method argument.
	 */
	public static void updateUserBgInfo(String imagePath, boolean isDefault, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_POST_UPDATE_USER_BG_INFO);
		params.put("brandId", EApplication.appId+"");
		// Each branch below assigns the request, so it is never null when the shared setup after
		// the if/else runs.
		ApiRequest request=null;

		if (!isDefault) {
			params.put("backGround", imagePath);
			request = new ApiRequest(Request.Method.POST, params, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callBack.failed(error);
				}
			}, new ResponseCallback() {

				@Override
				public void success(Object data, int ret, int errcode, String errmsg) {
					if (ret == 0 && errcode == 0) {
						callBack.success(data);
					} else {
						callBack.failed(errcode, errmsg);
					}
				}

				@Override
				public void error(int errorCode, String desc) {
					callBack.failed(errorCode, desc);
				}
			});
		}else {
			request = new ApiRequest(params, new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callBack.failed(error);
				}
			}, new ResponseCallback() {

				@Override
				public void success(Object data, int ret, int errcode, String errmsg) {
					if (ret == 0 && errcode == 0) {
						callBack.success(data);
					} else {
						callBack.failed(errcode, errmsg);
					}
				}

				@Override
				public void error(int errorCode, String desc) {
					callBack.failed(errorCode, desc);
				}
			});
		}

		// This setup is shared by both branches, so either request reads its reply as UserBg.
		request.setResponseDataType(2);
		request.setResponseClazz(UserBg.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Joins a class with an apply code sent as "_applyCode" and reads the joined class as Clazz.
	 */
	public static void joinClassByApplyCode(int brandID, String mApplyCode, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("_applyCode", mApplyCode);
		params.put("brandId", "" + brandID);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_JOIN_CLASS);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Clazz.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Lists the user's classes for a brand. "version" is always "3", and the reply is a list of
	 * Clazz.
	 */
	public static void getClassList(int brandID, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", "3");
		params.put("brandId", "" + brandID);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_CLASS_LIST);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<Clazz>>() {
		}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * The "version" key is always "3". The version argument is sent under "flag" and the flag
	 * argument under "role", so version 2 with flag 1 sends flag "2" and role "1". The reply is a
	 * list of ClassMember.
	 */
	public static void getClassMembers(int brandID, long classId, int version, int flag, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("version", "3");
		params.put("brandId", "" + brandID);
		params.put("_classId", "" + classId);
		params.put("flag", "" + version);
		params.put("role", "" + flag);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_CLASS_MEMBERS);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<ClassMember>>() {
		}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Concatenating with "" turns a null phone number into the text "null" instead of leaving the
	 * key out. The reply is a list of Clazz.
	 */
	public static void getClassListByTeacherPhoneNum(int brandID, String phoneNum, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brandId", "" + brandID);
		params.put("mobile", "" + phoneNum);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_CLASS_LIST_BY_MOBILE);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<Clazz>>() {
		}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * from_Id and to_Id are longs sent as text. The reply type is set through setResponseType with
	 * Clazz.class rather than setResponseClazz.
	 */
	public static void joinClassById(int brandID, int role, long fromId, long toId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brandId", "" + brandID);
		params.put("from_Id", "" + fromId);
		params.put("to_Id", "" + toId);
		params.put("role", "" + role);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_JOIN_CLASS_BY_ID);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(Clazz.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Fetches one class by brand and class id, read as Clazz.
	 */
	public static void getClassDetail(int brandID, long classId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("brandId", "" + brandID);
		params.put("classId", "" + classId);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_CLASS_DETAIL);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Clazz.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Asks for an SMS code to be sent to the mobile with the given template and reads the reply as
	 * Boolean.
	 */
	public static void getSmsVerityCode(String businessId, String mobile, String templateId,
                                        final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_SMS_VERITY_CODE);

		params.put("business_id", businessId);
		params.put("mobile", mobile);
		params.put("template_id", templateId);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Boolean.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Binds a mobile number to a user id with a verify_code such as one requested through
	 * getSmsVerityCode, and reads the reply as BindPhoneInfo.
	 */
	public static void BindPhone(String userId, String businessId, String mobile, String verifyCode,
                                 final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_BIND_PHONE);

		params.put("userId", userId);
		params.put("business_id", businessId);
		params.put("mobile", mobile);
		params.put("verify_code", verifyCode);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(BindPhoneInfo.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Checks an SMS code against the business id and mobile number, and reads the reply as
	 * Boolean.
	 */
	public static void ValidSmsVerityCode(String userId,String businessId,String mobile, String verifyCode,
            final RequestCallback callBack) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("REQUEST_MODULES", MeAction.class.getName());
			params.put("REQUEST_ACTION", MeAction.ACTION_CHECK_SMS_VERITY_CODE);


			params.put("business_id",businessId);
			params.put("mobile",mobile);
			params.put("verify_code", verifyCode);

			ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			callBack.failed(error);
			}
			}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
			if (ret == 0 && errcode == 0) {
			callBack.success(data);
			} else {
			callBack.failed(errcode, errmsg);
			}
			}

			@Override
			public void error(int errorCode, String desc) {
			callBack.failed(errorCode, desc);
			}
			});
			request.setResponseDataType(2);
			request.setResponseClazz(Boolean.class);
			ContextInitializer.getInstance().addRequest(request);
			callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Sends only brandId with the SMS-code action and reads the reply as Clazz.
	 */
	public static void ModifyPhone(int brandId, String userId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_SMS_VERITY_CODE);
		params.put("brandId", "" + brandId);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Clazz.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Resets a password with an SMS code. password and confirmPassword are both sent exactly as
	 * given, and the two are not compared here. The reply is read as Boolean.
	 */
	public static void reSetPSW(String userId,String businessId,String mobile, String verifyCode,String Pwd, String ConfirmPwd,
	                            final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_RESET_PSW);


		params.put("business_id",businessId);
		params.put("mobile",mobile);
		params.put("verify_code", verifyCode);
		params.put("password", Pwd);
		params.put("confirmPassword", ConfirmPwd);


		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Boolean.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * "_cId" is always "0", so applyCode is the only class-specific value sent; the reply is read
	 * as Clazz.
	 */
	public static void getClassInfoByApplyCode(int brandId, String applyCode, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_CLASS_INFO);
		
		params.put("brandId", "" + brandId);
		params.put("_cId","0");
		params.put("applyCode", applyCode);


		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Clazz.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
	
	/**
	 * Fetches wrong answers for one piece of finished work, read as a list of WrongQuestion.
	 */
	public static void getMyWrongQuestion(String doWorkId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("doWorkId", doWorkId);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_WRONG_QUESTON);
		
		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<WrongQuestion>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Sends the current password as "pwd" to be checked and reads the reply as Integer.
	 */
	public static void verifyPossword(String oldPaw,final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pwd", oldPaw);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_VERIFY_PWD);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Integer.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Sends the old and new passwords, reads the reply as Integer, and returns the request URL.
	 */
	public static String modifyPossword(String oldPaw,String newPaw, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("oldPwd", oldPaw);
		params.put("newPwd", newPaw);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_MODIFY_PWD);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(Integer.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
		return request.getUrl();
	}

	/**
	 * Lists services for a brand, sending the type argument as serviceId. The reply is a list of
	 * Service, and the method returns the request URL.
	 */
	public static String getServices(final int acId, int type, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_GET_SERVICE_LIST);
		params.put("brandId", "" + acId);
		params.put("serviceId", "" + type);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<Service>>() {}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
		return request.getUrl();
	}

	/**
	 * Requests prices, sending typeId as sTypeId and ServiceTypeId as versionType; the reply is a
	 * list of ServicePriceInfo.
	 */
	public static void getServicePirce(int typeId,int ServiceTypeId, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_ACTION", MeAction.GET_GET_SERVICE_PIRCE);
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("sTypeId", typeId+"");
		params.put("versionType", ServiceTypeId+"");

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseType(new TypeToken<List<ServicePriceInfo>>(){}.getType());
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}


	/**
	 * Posts a feedback or error log as a JSON body through AuthRequest and reads the reply as
	 * Integer.
	 */
	public static void addFeedbackLog(int brandId, String appVersion, String phoneVersion,
                                      String osVersion,String netWorkType,int errorType,String logDesc,String remark, final RequestCallback callBack) {

		// Returns without queuing anything, and without calling the callback, when no verify info
		// is available.
		if(AuthRequest.getVerifyInfo() == null){
			return;
		}

		String clientId = ApiRequest.getVerifyInfo().getClientId();

		// A null client id also ends the call silently, before any map is built.
		if(clientId == null){
			return;
		}

		if (AuthRequest.getVerifyInfo() == null) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("brandId", brandId+"");
		map.put("appVersion", appVersion);
		map.put("phoneVersion", phoneVersion);
		map.put("osVersion", osVersion);
		map.put("netWorkType", netWorkType);
		map.put("errorType", errorType+"");
		map.put("logDesc", logDesc);
		map.put("remark", remark);
		map.put("clientId",clientId);
		map.put("accessToken", AuthRequest.getVerifyInfo().getAccessToken());
		map.put("client_id", AuthRequest.getVerifyInfo().getClientId());
		// The JSON text is taken before the routing keys are added. It therefore holds the eleven
		// log and auth fields but not REQUEST_MODULES or REQUEST_ACTION, which exist only in the
		// map given to AuthRequest.
		final String jsonstr = new JSONObject(map).toString();

		map.put("REQUEST_MODULES", MeAction.class.getName());
		map.put("REQUEST_ACTION", MeAction.ACTION_ADD_FEEDBACK_LOG);

		AuthRequest authRequest = new AuthRequest(Request.Method.POST, map, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				// Each use of the callback in this method is preceded by a null check.
				if ((ret == 0) && (errcode == 0)) {
					if(callBack != null){
						callBack.success(data);
					}
				} else {
					if(callBack != null){
						callBack.failed(errcode, errmsg);
					}
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		}) {
			// Overriding getBody makes the POST body exactly the JSON text, encoded with the
			// platform default charset by getBytes(), instead of a body built from the map.
			@Override
			public byte[] getBody() {
				return jsonstr.getBytes();
			}
		};
		authRequest.setResponseDataType(2);
		authRequest.setResponseClazz(Integer.class);
		// Queued without setUrl, so the callback gets no URL.
		ContextInitializer.getInstance().addRequest(authRequest);
	}
	
	/**
	 * Queries a recharge record by user id and order number, with REQUEST_ACTION set to a fixed
	 * full address rather than a MeAction constant. The reply is read as NewUserInfo.
	 */
	public static void toRefPlayState(int userId, String orderId,final RequestCallback callBack) {

		
		Map<String, String> params = new HashMap<String, String>();

		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", "http://api.example/v2/pay/User/GetRechargeInfo");
		params.put("userId", userId+"");
		params.put("rechargeNo", orderId);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(NewUserInfo.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

    /**
     * Returns the current time as text in the device's default time zone. It is formatted as
     * year-month-day, then two spaces, then 24-hour hours:minutes:seconds.
     */
    public static String getCurrentTime() {
        // 获取当前时间
        Date d1 = new Date(System.currentTimeMillis());
        // The pattern keeps two spaces between date and time, and HH is 24-hour, so a time of
        // 9:05:07 p.m. prints as 21:05:07. A fresh SimpleDateFormat is made per call, so no
        // instance of that non-thread-safe class is shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String time = format.format(d1);
        return time;
    }



	/**
	 * Awards points for integralKey as a POST and hands the callback the integer "data" value as
	 * text. objectId is optional and is left out when null.
	 */
	public static void addPoint(String userId, String userName, String integralKey, String
			objectId,final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_ADD_POINT);
		params.put("userId", userId);
		params.put("userName", userName);
		params.put("integralKey", integralKey);
		if(objectId != null)
			params.put("objectId", objectId);

		ApiRequest request = new ApiRequest(Request.Method.POST, params, new ErrorListener
				() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			// Data type 1 delivers the raw body here, so ret, errcode and data are parsed by hand.
			// A data value of 15 reaches the callback as "15".
			@Override
			public void success(String data) {
				try {
					JSONObject jsonObject = new JSONObject(data);
					int ret=jsonObject.getInt("ret");
					int errcode=jsonObject.getInt("errcode");
					if (ret == 0 && errcode == 0) {
						// getInt throws on a missing or non-numeric data value, which the catch
						// turns into failed(-1, "").
						String time=jsonObject.getInt("data")+"";
						callBack.success(time);
					} else {
						// The failure message is the whole raw body rather than an errmsg field.
						callBack.failed(errcode, data);
					}
				}catch (JSONException e){
					e.printStackTrace();
					callBack.failed(-1, "");
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(1);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Requests the user's point ranking with only userId besides the routing keys, read as
	 * UserPointRankBean.
	 */
	public static void getUserPointRank(String userId,int rankCount, final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());
		params.put("REQUEST_ACTION", MeAction.ACTION_USER_POINT_RANK);

		params.put("userId",userId);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(UserPointRankBean.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}

	/**
	 * Fetches the user's detailed profile with only the routing keys, read as UserInforDetailBean.
	 */
	public static void getUserInforDatile(final RequestCallback callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("REQUEST_MODULES", MeAction.class.getName());

		params.put("REQUEST_ACTION", MeAction.ACTION_USER_GET_USERINFOR_DETAIL);

		ApiRequest request = new ApiRequest(params, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.failed(error);
			}
		}, new ResponseCallback() {

			@Override
			public void success(Object data, int ret, int errcode, String errmsg) {
				if (ret == 0 && errcode == 0) {
					callBack.success(data);
				} else {
					callBack.failed(errcode, errmsg);
				}
			}

			@Override
			public void error(int errorCode, String desc) {
				callBack.failed(errorCode, desc);
			}
		});
		request.setResponseDataType(2);
		request.setResponseClazz(UserInforDetailBean.class);
		ContextInitializer.getInstance().addRequest(request);
		callBack.setUrl(request.getUrl());
	}
}
