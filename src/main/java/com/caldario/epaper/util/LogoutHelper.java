/*
 * Ends the signed-in session. `logout` clears the stored user id and verification info and blanks
 * the per-user selections held on the application object. It then finishes the current activity,
 * opens the next entry screen and tears down shared state through `releaseSession`.
 * `releaseSession` runs in a fixed order: stop the shared task executor, release the manager
 * singletons, clear download and study-record storage, then finish the activities tracked by
 * `ActivityStack`. `releaseManagers` and `clearDatabases` are public, so they can also be called
 * on their own.
 */
package com.caldario.epaper.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Grade;
import com.caldario.epaper.modules.epaper.cache.EpaperModuleCache;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.dao.db.db.StudyRecordDB;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.AnswerSubmitter;
import com.caldario.epaper.modules.scan.request.ScanManager;
import com.caldario.epaper.util.download.DownloadDao;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.libs.utils.CWSys;
import com.caldario.mobilelib.utils.ActivityStack;
import com.caldario.mobilelib.utils.TaskExecutor;

import java.io.IOException;
import java.util.List;

/**
 * 注销工具类
 */
public class LogoutHelper {

    public static void logout(Activity activity) {
        EApplication app = (EApplication) activity.getApplication();
        // Writing 0 as the current user id also changes `SharedPrefCache.getUserSuffix` to ",0",
        // so later per-user cache keys stop pointing at this user's entries.
        CWSys.setSharedLong("SHARE_PRE_CURR_LOGIN_USER", 0);
        try {
            CWSys.setSharedSerializable("SHARE_KEY_VERITIFY_INFO", null);
        } catch (IOException e) {
            // A failed write only prints the trace, and logout continues regardless.
            e.printStackTrace();
        }
        // Clears the verification copy held by `ApiRequest` as well as the stored one.
        ApiRequest.setVerifyInfo(null);
        app.setServiceDetailList(null);
        app.setServiceDetail(null);
        app.setChosenSchool(null);
        app.setClassList(null);
        app.setDefaultClazz(null);
        app.setGrade(null);
        // Null is checked because the stack may have no current activity.
        if (ActivityStack.getInstance().getCurrentActivity() != null) {
            ActivityStack.getInstance().getCurrentActivity().finish();
        }
        // Only `loginType` 1002 goes to the relogin splash, and any other value opens the login
        // screen.
        if (EApplication.loginType != 1002) {
            ActivityLauncher.startLogin(activity);
        } else {
            ActivityLauncher.startReloginSplash(activity);
        }
        // Teardown runs after the next screen has been started.
        releaseSession(false, activity);
    }

    private static void releaseSession(boolean isSaveData, Context context) {
        // The executor is shut down first so that queued background tasks, such as
        // `SharedPrefCache` writes, stop before the managers and databases behind them are
        // released.
        TaskExecutor.getInstance().shutdown();
        releaseManagers();
        clearDatabases();
        ActivityStack.getInstance().finishAll();
    }


    /**
     * 释放所有Manager管理类的实例
     */
    public static void releaseManagers() {
        AnswerSubmitter.getInstance().release();
        MeDao.getInstance().release();
        AnswerManager.getInstance().release();
        ScanManager.getInstance().clearInstance();
        EpaperModuleCache.getInstance().release();
    }

    /**
     * 清除数据库数据
     */
    public static void clearDatabases() {
        Log.i("lqi","-------------------------LOG OUT DB----------------------------------------------------------");
        // Downloads are stopped before their records are cleared, so no running task writes into
        // download storage after it is emptied.
        DownloadManager.getInstance().stopAllTasks();
        DownloadDao.clearAll();
        StudyRecordDB.logOut();

    }
}
