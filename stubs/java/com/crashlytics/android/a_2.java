package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics core under its short name: a(e) records a throwable like logException.
 */
public class a_2 extends Crashlytics {
    public static void a(Throwable e) {
        logException(e);
    }
}
