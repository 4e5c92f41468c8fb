/*
 * Reports Home and Recent Apps presses by listening for the system's close-system-dialogs
 * broadcast and reading its "reason" extra. setCallback creates the receiver, so register and
 * unregister do nothing until it has been called.
 */
package com.brabefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyWatcher {
    private Context context;
    private IntentFilter filter;
    private SystemDialogReceiver receiver;
    private HomeKeyCallback callback;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * Only unregister a receiver that register has registered; the null check covers just the case
     * where setCallback was never called.
     */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public void setCallback(HomeKeyCallback callback) {
        this.callback = callback;
        receiver = new SystemDialogReceiver();
    }

    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    class SystemDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the reasons "homekey" and "recentapps" reach the callback; a missing reason or
            // any other reason is ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.e("hg", "action:" + action + ",reason:" + reason);
                    if (callback != null) {
                        if (reason.equals("homekey")) {
                            callback.onHomePressed();
                        } else if (reason.equals("recentapps")) {
                            callback.onRecentAppsPressed();
                        }
                    }
                }
            }
        }
    }

    public interface HomeKeyCallback {

        void onHomePressed();
        void onRecentAppsPressed();
    }
}
