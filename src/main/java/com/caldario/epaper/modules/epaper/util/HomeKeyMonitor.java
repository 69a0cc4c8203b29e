/*
 * Relays Home key presses to a HomeKeyListener through a receiver registered on the Context given
 * at construction. startWatch registers a receiver only while none is held, so repeated calls
 * register once. stopWatch unregisters and drops it, so a later startWatch registers afresh. The
 * listener is read on each broadcast, so it can be set or changed while watching. Broadcasts that
 * carry no reason, or that arrive with no listener set, are ignored.
 */
package com.caldario.epaper.modules.epaper.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the Home key through the system's "close system dialogs" broadcast: reason "homekey" is
 * a press, "recentapps" a long press. startWatch registers, stopWatch unregisters.
 */
public class HomeKeyMonitor {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private Context context;
    private HomeKeyListener listener;
    private HomeKeyReceiver receiver;

    public HomeKeyMonitor(Context context) {
        this.context = context;
    }

    public void setHomeKeyListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        if (receiver == null) {
            receiver = new HomeKeyReceiver();
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public void stopWatch() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            // Cleared even when unregistering threw, so startWatch can register again.
            receiver = null;
        }
    }

    public interface HomeKeyListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (reason == null || listener == null) {
                return;
            }
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                listener.onHomePressed();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                listener.onHomeLongPressed();
            }
        }
    }
}
