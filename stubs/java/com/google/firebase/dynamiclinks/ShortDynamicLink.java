package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for ShortDynamicLink.
 */
public class ShortDynamicLink {
    /** The suffix options of buildShortDynamicLink. */
    public interface Suffix {
        int SHORT = 2;
    }

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
