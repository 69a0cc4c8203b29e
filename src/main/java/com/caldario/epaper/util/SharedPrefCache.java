/*
 * Stores and reads `Serializable` values in shared preferences through `CWSys`, running the work
 * on the shared `TaskExecutor` and posting loaded results back on the main thread. Keys can take a
 * per-user suffix of a comma plus the current login user id, so the same key maps to a separate
 * entry for each user. Reads and writes both lock the singleton, so a load waits for any save
 * running in the same instance.
 */
package com.caldario.epaper.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.TaskExecutor;

import java.io.IOException;
import java.io.Serializable;

/**
 * 缓存Serializable类型数据到SharedPreferences中，在后台线程执行
 */
public class SharedPrefCache {
    /**
     * Lazily created in the same double-checked way as the other factories: an unlocked check,
     * then a second check under the class lock.
     */
    private static SharedPrefCache instance;
    private Handler mainHandler;

    private SharedPrefCache() {
        // Bound to the main looper so that `loadSerializable` callbacks run on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static SharedPrefCache getInstance() {
        if (null == instance) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (null == instance) {
            instance = new SharedPrefCache();
        }
    }

    public void saveSerializable(final String key, final Serializable value) {
        saveSerializable(key, value, true);
    }

    public void saveSerializable(final String key, final Serializable value, final boolean hasSuffix) {
        // Null or empty keys are ignored without any feedback to the caller.
        if (!TextUtils.isEmpty(key)) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (SharedPrefCache.this) {
                            // The suffix is computed when the task runs, not when it is queued. A
                            // logout in between writes the value under the ",0" key.
                            CWSys.setSharedSerializable(key + getUserSuffix(hasSuffix), value);
                        }
                    } catch (IOException e) {
                        Log.d("retryscore2", "########序列化异常##########" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, 10);
        }
    }

    public String getUserSuffix(boolean suffix){
        // For example, user 1234 gives ",1234"; after logout the stored id is 0, giving ",0".
        return suffix ? "," + CWSys.getSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0) : "";
    }
    public String getSavedPhone(boolean suffix){
        // With `suffix` false nothing is read and null is returned.
        return  suffix ? CWSys.getSharedString("SHARE_PRE_CURR_LOGIN_USER_PHONE" + getUserSuffix(true), null) : null;
    }
    public boolean isFirstLogin(boolean suffix){
        // Returns true when the flag was never stored or when `suffix` is false.
        return  suffix ? CWSys.getSharedBoolean("SHARE_KEY_IS_FIRST_LOGIN" + getUserSuffix(true), true) : true;
    }

    public void loadSerializable(final String key, final RequestCallback callback) {
        loadSerializable(key, callback, true);

    }

    public void loadSerializable(final String key, final RequestCallback callback, final boolean hasSuffix) {
        if (!TextUtils.isEmpty(key)) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object object;
                        synchronized (SharedPrefCache.this) {
                            object = CWSys.getSharedSerializable(key + getUserSuffix(hasSuffix));
                        }
                        // A null object read from storage is still delivered as a success.
                        if (null != callback) {
                            final Object userData = object;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.success(userData);
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (null != callback) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // -6 reports an IO failure and -5 a class missing during
                                    // deserialization. Both are delivered on the main thread.
                                    callback.failed(-6, e.getMessage());
                                }
                            });
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        if (null != callback) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.failed(-5, e.getMessage());
                                }
                            });
                        }
                    }
                }
            }, 10);

        } else {
            if (null != callback) {
                // An empty key fails at once with -7, on the caller's thread rather than through
                // the handler.
                callback.failed(-7, "Key is null！");
            }
        }
    }
}
