package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash log: writes to android.util.Log.
 */
public class Crashlytics {
    static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Only writes to Logcat, whereas Crashlytics records the exception as a non-fatal report in
     * its console.
     */
    public static void logException(Throwable e) {
        Log.e(TAG, "logException", e);
    }
}
