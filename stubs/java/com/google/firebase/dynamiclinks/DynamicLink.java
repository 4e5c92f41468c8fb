package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Random;

/**
 * Stand-in for Firebase's DynamicLink: holds its Builder and AndroidParameters.
 */
public class DynamicLink {
    /**
     * Stand-in for DynamicLink.Builder: builds a short link under the domain prefix for the deep link.
     */
    public static class Builder {
        private static final Random RANDOM = new Random();
        private Uri link;
        private String domainUriPrefix;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * Ignores the parameters, whereas Firebase builds them into the link.
         */
        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        /** A SHORT suffix has 4 characters, any other (unguessable) 17. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int option) {
            // The link is made locally and the task completes at once, whereas Firebase asks its
            // server for the short link.
            Uri shortLink;
            synchronized (FirebaseDynamicLinks.class) {
                do {
                    StringBuilder suffix = new StringBuilder();
                    for (int i = 0; i < (option == ShortDynamicLink.Suffix.SHORT ? 4 : 17); i++)
                        suffix.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(RANDOM.nextInt(62)));
                    shortLink = Uri.parse(domainUriPrefix + "/" + suffix);
                } while (FirebaseDynamicLinks.LINKS.containsKey(shortLink));
                FirebaseDynamicLinks.LINKS.put(shortLink, link);
            }
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    /**
     * Stand-in for DynamicLink.AndroidParameters and its Builder.
     */
    public static class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }
}
