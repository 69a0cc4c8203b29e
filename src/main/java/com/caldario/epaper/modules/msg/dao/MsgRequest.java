package com.caldario.epaper.modules.msg.dao;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.msg.bean.IsDelWorkBean;
import com.caldario.epaper.modules.msg.bean.MessageCount;
import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.modules.msg.bean.PushInfo;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each method builds a param map with REQUEST_MODULES and REQUEST_ACTION, so MsgAction can resolve
 * the URL, plus the call's own fields. It then queues the request and hands its URL to the
 * callback. Numbers become strings with + "", so userId 42 is sent as "42".
 */
public class MsgRequest {

    /**
     * 获取未读消息个数方法
     */
    public static void getNoReadMsgCount(int brandId, long userId,
                                         final RequestCallback callBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", MsgAction.class.getName());
        params.put("REQUEST_ACTION", MsgAction.ACTION_GET_NOREAD_MSGCOUNT);
        params.put("brandId", brandId + "");
        params.put("userId", userId + "");
        // Volley transport failures arrive here, separate from the error(state, msg) path that the
        // response callback handles.
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                // Base handling runs first, before the result is forwarded to the caller.
                super.success(obj, errCode, statusCode, msg);

                // The call counts as a success only when both errCode and statusCode are 0. Any
                // other pair goes to failed with statusCode and the server message, so callers get
                // a single failure path.
                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
                } else {
                    callBack.failed(statusCode, msg);
                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);
                callBack.failed(state, msg);
            }

        });
        request.setResponseDataType(2);
        // The TypeToken keeps the generic List<MessageCount> type at runtime, so the body is
        // parsed into typed objects instead of raw maps.
        request.setResponseType(new TypeToken<List<MessageCount>>() {
        }.getType());
        ContextInitializer.getInstance().addRequest(request);
        // The callback gets the URL of the request just queued.
        callBack.setUrl(request.getUrl());
    }

    /**
     * 获取所有消息方法
     */
    public static void getMessageList(int brandId, long userId,
                                      final RequestCallback callBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", MsgAction.class.getName());
        params.put("REQUEST_ACTION", MsgAction.ACTION_GET_MSG);
        params.put("brandId", brandId + "");
        params.put("userId", userId + "");
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                super.success(obj, errCode, statusCode, msg);

                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
                } else {
                    callBack.failed(statusCode, msg);
                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);

                callBack.failed(state, msg);
            }

        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<List<MessageInfo>>() {
        }.getType());
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());
    }

    /**
     * 根据作业id，封装要请求的参数
     */
    public static void isDelWork(String workId, int brandId, long userId, int msgSender,
                                 final RequestCallback callBack) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("REQUEST_MODULES", MsgAction.class.getName());
        paramsMap.put("REQUEST_ACTION", MsgAction.ACTION_ISDELWORK);
        paramsMap.put("senderId", "" + msgSender);
        paramsMap.put("userId", "" + userId);
        paramsMap.put("brandId", "" + brandId);
        // Concatenating with "" turns a null workId into the text "null".
        paramsMap.put("workId", "" + workId);
        ApiRequest request = new ApiRequest(paramsMap, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            // Every success variant is forwarded as is, without checking errCode or statusCode.
            // Callers must read the IsDelWorkBean themselves to learn the outcome.
            @Override
            public void success(String data) {
                callBack.success(data);
            }

            @Override
            public void success(Object obj, int errCode, int statusCode, String msg) {
                callBack.success(obj);
            }

            @Override
            public void success(BaseRequest.XmlHandler xmlHandler) {
                callBack.success(xmlHandler);
            }

            @Override
            public void error(int state, String msg) {
                callBack.failed(state, msg);
            }
        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<IsDelWorkBean>() {
        }.getType());
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());
    }

    public static void getMsgsBySenderId(int brandId, long senderId, int messageType,
                                         final int page, int pageSize, final RequestCallback callBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", MsgAction.class.getName());
        params.put("REQUEST_ACTION", MsgAction.ACTION_GET_MSG_BY_SENDERID);
        params.put("page", page + "");
        params.put("pageSize", pageSize + "");
        params.put("msgType", messageType + "");
        params.put("brandId", "" + brandId);
        params.put("senderId", "" + senderId);
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callBack.failed(volleyError);
                // Both checks are needed so that logging a missing message cannot throw. The
                // failure has already been reported above.
                if(null!=volleyError && null!=volleyError.getMessage())
				CWLog.e("TAT", "volleyError="+volleyError.getMessage().toString());
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                super.success(obj, errCode, statusCode, msg);

                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
					CWLog.e("TAT", "obj="+obj);
                } else {
                    callBack.failed(statusCode, msg);
					CWLog.e("TAT", "error-else-msg="+msg);
                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);
                callBack.failed(state, msg);
				CWLog.e("TAT", "error msg="+msg);
            }

        });
        request.setResponseDataType(2);
        // The reply is one page of messages wrapped in BasePaging, covering the page and pageSize
        // sent above.
        request.setResponseType(new TypeToken<BasePaging<MessageInfo>>() {
        }.getType());
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());
    }

    public static void setUserPushId(int brandId, long userId, String tagNo, int ptypeId,
                                     String pushId, final RequestCallback callBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", MsgAction.class.getName());
        params.put("REQUEST_ACTION", MsgAction.ACTION_GET_MSG_PUSHID);
        params.put("ptypeId", ptypeId + "");
        // Unlike the numeric fields, pushId and tagNo are put in the map as given, without + "".
        params.put("pushId", pushId);
        params.put("userId", "" + userId);
        params.put("brandId", "" + brandId);
        params.put("tagno", tagNo);
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                super.success(obj, errCode, statusCode, msg);

                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
					CWLog.e("TAT", "【setPushId】 success!");
                } else {
                    callBack.failed(statusCode, msg);
                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);
                callBack.failed(state, msg);
				CWLog.e("TAT", "【setPushId】 error msg="+msg);
            }

        });
        request.setResponseDataType(2);
        // The reply is a single object, so a plain class is enough here and no TypeToken is
        // needed.
        request.setResponseClazz(PushInfo.class);
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());
    }

    /**
     * msgType and brandId arrive already as strings; + "" turns a null into the text "null".
     */
    public static void setMsgStateAllRead(
            String msgType, String brandId, final RequestCallback baseCallBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", MsgAction.class.getName());
        params.put("REQUEST_ACTION", MsgAction.ACTION_GET_MSG_SETALLREAD);
        params.put("msgType", msgType + "");
        params.put("brandId", brandId + "");
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                // The result is forwarded as is, without the errCode/statusCode check or the super
                // call used elsewhere.
                baseCallBack.success(obj);
            }

            @Override
            public void error(int state, String msg) {
                baseCallBack.failed(state, msg);
            }
        });
        request.setResponseDataType(2);
        // The body is parsed as one Boolean.
        request.setResponseType(new TypeToken<Boolean>() {
        }.getType());
        ContextInitializer.getInstance().addRequest(request);
        baseCallBack.setUrl(request.getUrl());
    }

    public static void setMsgStateRead(long userId, String msgIds,
                                       final RequestCallback callBack) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", MsgAction.class.getName());
        params.put("REQUEST_ACTION", MsgAction.ACTION_GET_MSG_SETREAD);
        // msgIds is sent exactly as the caller built it, as one string.
        params.put("msgIds", msgIds);
        params.put("userId", userId + "");
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                super.success(obj, errCode, statusCode, msg);

                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
                } else {
                    callBack.failed(statusCode, msg);

                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);

                callBack.failed(state, msg);
            }

        });
        request.setResponseDataType(2);
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());
    }

    /**
     * 根据作业id，封装要请求的参数
     */
    public static void getUserWorkDetail(String workId, final long userId,
                                         final RequestCallback callBack) {

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("REQUEST_MODULES", MsgAction.class.getName());
        paramsMap.put("REQUEST_ACTION", MsgAction.ACTION_GET_MSG_WORKDETAIL);
        paramsMap.put("workId", workId);
        paramsMap.put("userId", userId + "");
        ApiRequest request = new ApiRequest(paramsMap, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object obj, int errCode, int statusCode, String msg) {
                super.success(obj, errCode, statusCode, msg);
                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
                } else {
                    callBack.failed(statusCode, msg);
                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);
                callBack.failed(state, msg);
            }
        });
        request.setResponseDataType(2);
        // The reply is a single MyWork, so a plain class is used.
        request.setResponseClazz(MyWork.class);
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());
    }

    public static void getDoWorkInfoFromNet(String doWorkId, final RequestCallback callBack) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("REQUEST_MODULES", MsgAction.class.getName());
        paramsMap.put("REQUEST_ACTION", MsgAction.ACTION_GET_DO_WORK_INFO);
        paramsMap.put("doWorkId", doWorkId);
        ApiRequest request = new ApiRequest(paramsMap, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callBack.failed(volleyError);
				CWLog.e("TAT", "volleyError.toString()");
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void success(Object obj, int errCode, int statusCode,
                                String msg) {
                super.success(obj, errCode, statusCode, msg);

                if (errCode == 0 && statusCode == 0) {
                    callBack.success(obj);
                } else {
                    callBack.failed(statusCode, msg);
                }
            }

            @Override
            public void error(int state, String msg) {
                super.error(state, msg);
                callBack.failed(state, msg);
            }

        });
        request.setResponseDataType(2);
        // The reply is a single WorkContents, so a plain class is used.
        request.setResponseClazz(WorkContents.class);
        ContextInitializer.getInstance().addRequest(request);
        callBack.setUrl(request.getUrl());

    }
}
