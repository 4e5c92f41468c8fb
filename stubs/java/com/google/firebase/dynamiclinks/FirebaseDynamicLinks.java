package com.google.firebase.dynamiclinks;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links: remembers the deep link each short link it made stands for.
 */
public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    static final Map<Uri, Uri> LINKS = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /** The deep link a short link made here stands for, or null. */
    public static synchronized Uri getLink(Uri shortLink) {
        return LINKS.get(shortLink);
    }
}
