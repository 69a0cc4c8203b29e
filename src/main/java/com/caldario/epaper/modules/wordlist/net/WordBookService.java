/*
 * Holds a lazily created single instance that passes word-book calls to WordBookRequests. The list
 * call is forwarded as it is, while the detail call wraps the caller's callback. In that wrapper,
 * failure messages are turned into strings.
 */
package com.caldario.epaper.modules.wordlist.net;

import com.caldario.mobilelib.callback.RequestCallback;

public class WordBookService
{

    private static WordBookService instance = null;

    private WordBookService()
    {

    }

    /**
     * The first check avoids taking the lock once the instance exists. createInstance checks again
     * under the lock, so concurrent first calls create one instance.
     */
    public static WordBookService getInstance()
    {
        if (instance == null)
        {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance()
    {
        if (instance == null)
        {
            instance = new WordBookService();
        }
    }

    public void fetchWordBooks(int brandId, long userId, int page,
            int pageSize, String scoreRange, RequestCallback callback)
    {
        WordBookRequests.requestWordBooks(brandId, userId, page, pageSize,
                scoreRange, callback);
    }

    /**
     * requestWordBookPost calls setUrl on the wrapper, so the callback passed in here never
     * receives the request URL.
     */
    public void fetchWordBookDetail(String body, final RequestCallback callback)
    {
        WordBookRequests.requestWordBookPost(body, new RequestCallback()
        {

            @Override
            public void success(Object result)
            {
                callback.success(result);
            }

            @Override
            public void failed(int code, Object errMsg)
            {
                // Concatenating with "" turns a null message into "null" and any object into its
                // toString.
                callback.failed(code, "" + errMsg);
            }

            @Override
            public void failed(Object result)
            {
                callback.failed(result);
            }
        });
    }
}
