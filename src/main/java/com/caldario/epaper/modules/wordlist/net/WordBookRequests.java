/*
 * Builds the two word-book calls as Volley requests that name their target through the
 * REQUEST_MODULES and REQUEST_ACTION parameters. Each request is queued through
 * ContextInitializer, and then the request URL is handed to the caller's callback. A response
 * counts as success only when both result codes are 0; other codes and transport errors reach the
 * callback's failed overloads.
 */
package com.caldario.epaper.modules.wordlist.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.epaper.modules.epaper.api.AuthRequest;
import com.caldario.epaper.modules.wordlist.bean.WorkBookBean;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ContextInitializer;

import java.util.HashMap;
import java.util.Map;

public class WordBookRequests
{

    /**
     * All values are sent as strings, and scoreRange is left out entirely when it is null. The
     * response is parsed into WorkBookBean.
     */
    public static void requestWordBooks(int brandId, long userId, int page,
            int pageSize, String scoreRange, final RequestCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", WordlistAction.class.getName());
        params.put("REQUEST_ACTION", WordlistAction.WORD_BOOKS);
        params.put("userId", "" + userId);
        params.put("brandId", "" + brandId);
        params.put("page", "" + page);
        params.put("pageSize", "" + pageSize);
        if (scoreRange != null)
        {
            params.put("scoreRange", scoreRange);
        }
        ApiRequest request = new ApiRequest(params, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // The callback is told before the error is logged, so logging never delays it.
                callback.failed(volleyError);
                CWLog.e("TAT", String.valueOf(volleyError));
            }
        }, new BaseRequest.ResponseCallback()
        {

            @Override
            public void success(Object result, int modeAtion, int action,
                    String errMsg)
            {
                // The base handling runs before the result is forwarded to the caller.
                super.success(result, modeAtion, action, errMsg);
                if (modeAtion == 0 && action == 0)
                {
                    callback.success(result);
                }
                else
                {
                    // The failure carries the action code, not modeAtion.
                    callback.failed(action, errMsg);
                }
            }

            @Override
            public void error(int serverAction, String errMsg)
            {
                super.error(serverAction, errMsg);
                callback.failed(serverAction, errMsg);
            }
        });
        request.setResponseDataType(2);
        request.setResponseClazz(WorkBookBean.class);
        // callback must be non-null, because setUrl is called right after queueing.
        ContextInitializer.getInstance().addRequest(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * POSTs the given body unchanged and expects a Boolean result. body must be non-null, because
     * getBody dereferences it.
     */
    public static void requestWordBookPost(final String body, final RequestCallback callback)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("REQUEST_MODULES", WordlistAction.class.getName());
        params.put("REQUEST_ACTION", WordlistAction.WORD_BOOK_POST);
        AuthRequest request = new AuthRequest(Request.Method.POST, params,
                new Response.ErrorListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        callback.failed(volleyError);
                    }
                }, new BaseRequest.ResponseCallback()
                {

                    @Override
                    public void error(int serverAction, String errMsg)
                    {
                        callback.failed(serverAction, errMsg);
                    }

                    @Override
                    public void success(Object result, int modeAtion,
                            int action, String errMsg)
                    {
                        if (modeAtion == 0 && action == 0)
                        {
                            if (callback != null)
                            {
                                callback.success(result);
                            }
                        }
                        else
                        {
                            if (callback != null)
                            {
                                callback.failed(action, errMsg);
                            }
                        }
                    }
                })
        {

            @Override
            public byte[] getBody()
            {
                // The no-argument getBytes uses the platform default charset.
                return body.getBytes();
            }
        };
        request.setResponseDataType(2);
        request.setResponseClazz(Boolean.class);
        ContextInitializer.getInstance().addRequest(request);
        callback.setUrl(request.getUrl());
    }
}
