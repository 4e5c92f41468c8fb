package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for ShortDynamicLink.
 */
public class ShortDynamicLink {
    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
