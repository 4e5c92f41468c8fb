package com.google.firebase.k;

import android.net.Uri;

/**
 * Stand-in for ShortDynamicLink.
 */
public class e_2 {
    private final Uri shortLink;

    e_2(Uri shortLink) {
        this.shortLink = shortLink;
    }

    /** getShortLink */
    public Uri f() {
        return shortLink;
    }
}
