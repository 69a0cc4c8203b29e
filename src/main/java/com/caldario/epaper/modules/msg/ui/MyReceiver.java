/*
 * Receives JPush broadcasts and handles each one according to its action. Custom messages and
 * received notifications are relayed to the app as a BROADCAST_JPUSH_GET_CUSTOM_MSG broadcast. An
 * opened notification leads to the my-messages screen, and other actions are only logged. Every
 * intent is first logged together with all its extras by printBundle, which also stores the push
 * message id in msgId as a side effect.
 */
package com.caldario.epaper.modules.msg.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.modules.msg.navigation.MessageNavigator;
import com.caldario.libs.utils.CWLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光推送接收消息的广播接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private int pushCounter = 1;
    /**
     * It starts at 0, and printBundle sets it when the extras carry a message id. Because
     * printBundle runs before the branches, the value logged below belongs to the current intent
     * whenever that intent carried an id.
     */
    private long msgId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // printBundle is called here for its side effect on msgId as well as for the log text.
        CWLog.d("JPush", "[PushReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            CWLog.d("JPush", "[PushReceiver] 接收Registeration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            CWLog.d("JPush", "[PushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

            // The relayed intent carries no extras, so listeners learn only that something
            // arrived, not its content.
            context.sendBroadcast(new Intent("BROADCAST_JPUSH_GET_CUSTOM_MSG"));
            CWLog.e("JPush", "mMsgId " + msgId);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // A received notification sends the same action as a custom message, so listeners
            // cannot tell the two cases apart.
            context.sendBroadcast(new Intent("BROADCAST_JPUSH_GET_CUSTOM_MSG"));

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            CWLog.d("JPush", "[PushReceiver] 用户点击打开了通知");
            CWLog.d("JPush", "type:" + bundle.getString(JPushInterface.EXTRA_EXTRA));

            // The extras are inspected before navigating, but the screen that opens does not
            // depend on them.
            handleNotificationExtras(context, bundle);
            // The message list opens in every case once a notification is tapped.
            MessageNavigator.openMyMessage(context, StringRes.go_back);

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            CWLog.d("JPush", "[PushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            CWLog.d("JPush", "[PushReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            CWLog.d("JPush", "[PushReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    //打印所有的 intent extra 数据
    private String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Each known key is read with the getter for its type: the notification id as an int, the
        // connection flag as a boolean, and everything else as a string.
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_MSG_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
                CWLog.d("JPush", "JPushInterface.EXTRA_MSG_ID:" + bundle.getString(key));
                // Long.valueOf throws when the id string is missing or not numeric.
                msgId = Long.valueOf(bundle.getString(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
                CWLog.d("JPush", "JPushInterface.EXTRA_EXTRA:" + bundle.getString(key));
            } else {
                // Unknown keys are read as strings, so a value of another type shows as null in
                // the log.
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    private void handleNotificationExtras(Context context, Bundle bundle) {
        String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Log.d("JPush", "extras : " + extra);
        String refId = "";
        String refType = "";
        // A JSONException from a malformed extra is caught and printed, so the receiver still goes
        // on to open the message list.
        try {
            new JSONObject(extra);
            Log.d("JPush", "######refId######: " + refId);
            Log.d("JPush", "######refType######: " + refType);

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }
}
