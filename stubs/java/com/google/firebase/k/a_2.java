package com.google.firebase.k;

/**
 * Stand-in for DynamicLink.AndroidParameters and its Builder (a_3).
 */
public class a_2 {
    final int minimumVersion;

    a_2(int minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public static class a_3 {
        private int minimumVersion;

        /** setMinimumVersion */
        public a_3 a(int minimumVersion) {
            this.minimumVersion = minimumVersion;
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(minimumVersion);
        }
    }
}
