package com.google.firebase.k;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links (short names as the app calls them): remembers the deep link
 * each short link it made stands for.
 */
public class c_2 {
    private static final c_2 INSTANCE = new c_2();
    static final Map<Uri, Uri> LINKS = new HashMap<>();

    /** getInstance */
    public static c_2 b() {
        return INSTANCE;
    }

    /** createDynamicLink */
    public b_2 a() {
        return new b_2();
    }

    /** The deep link a short link made here stands for, or null. */
    public static synchronized Uri getLink(Uri shortLink) {
        return LINKS.get(shortLink);
    }
}
