/*
 * Static helpers that open the main, login, register, login-expired dialog and word-reread result
 * screens. Each builds its intent through BaseJumpManager.buildIntent with a goBackId, and the
 * startRegisterActivity and startRereadWordResultActivity helpers add screen-specific extras under
 * fixed keys. None of them wait for a result.
 */
package com.caldario.epaper.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caldario.epaper.modules.evaluate.ui.RereadWordResultActivity;
import com.caldario.epaper.ui.DialogActivity;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.ui.NewLoginActivity;
import com.caldario.epaper.ui.RegisterActivity;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.mobilelib.utils.BaseJumpManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 启动、登录、注册等页面跳转
 */
public class ActivityNavigator extends BaseJumpManager {

    public static void startMainActivity(int goBackId, Activity activity) {
        Intent intent = buildIntent(goBackId, activity, MainActivity.class);
        activity.startActivity(intent);
    }

    public static void startLoginActivity(int goBackId, Activity activity) {
        // The login screen opened here is NewLoginActivity.
        Intent intent = buildIntent(goBackId, activity, NewLoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 短信验证通过后注册：验证码放在INTENT_FLAG_SMS，手机号放在INTENT_FLAG_STR
     */
    public static void startRegisterActivity(int goBackId, Activity activity, String verityCode, String phone) {
        Intent intent = buildIntent(goBackId, activity, RegisterActivity.class);
        intent.putExtra("INTENT_FLAG_SMS", verityCode);
        intent.putExtra("INTENT_FLAG_STR", phone);
        activity.startActivity(intent);
    }

    /**
     * 登录失效提示，确定后注销
     */
    public static void startDialogActivity(Activity activity) {
        Intent intent = buildIntent(0, activity, DialogActivity.class); // BaseActivity drops a start without INTENT_FLAG_SOURCE
        activity.startActivity(intent);
    }

    /**
     * Same as startDialogActivity.
     */
    public static void handleAuthFailure(Activity activity) {
        startDialogActivity(activity);
    }

    /**
     * 单词跟读结果
     */
    public static void startRereadWordResultActivity(int goBackId, Activity activity, Serializable requirementContent,
                                                     ArrayList<?> userAnswerList, ArrayList<?> answerRecorders,
                                                     ArrayList<?> wordDetails, String uuid, Serializable answer,
                                                     DownLoadInfo downLoadInfo, Serializable module, int position,
                                                     Serializable workContents, int readMode, int requestCodeFrom) {
        Intent intent = buildIntent(goBackId, activity, RereadWordResultActivity.class);
        // The lists and larger objects go together in one Bundle under INTENT_FLAG_OBJ, while the
        // scalar values and the remaining objects are put directly on the intent.
        Bundle bundle = new Bundle();
        bundle.putSerializable("INTENT_FLAG_USERANSWERROCORD", answerRecorders);
        bundle.putSerializable("INTENT_FLAG_USERANSWERLIST", userAnswerList);
        bundle.putSerializable("INTENT_FLAG_WORDSLIST", wordDetails);
        bundle.putSerializable("INTENT_FLAG_ANSWER", answer);
        bundle.putSerializable("INTENT_FLAG_DOWNLOADINFO", downLoadInfo);
        bundle.putSerializable("INTENT_FLAG_MODULE", module);
        intent.putExtra("INTENT_FLAG_OBJ", bundle);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        intent.putExtra("INTENT_FLAG_UUID", uuid);
        intent.putExtra("INTENT_FLAG_READMODLE", readMode);
        intent.putExtra("INTENT_FLAG_WORK_CONTENTS", workContents);
        // Started with startActivity, so this code reaches the result screen only as an extra and
        // no result comes back to the caller.
        intent.putExtra("INTENT_FLAG_REQUEST_CODE_FROM", requestCodeFrom);
        intent.putExtra("INTENT_FLAG_REQU_CONTENT", requirementContent);
        activity.startActivity(intent);
    }
}
