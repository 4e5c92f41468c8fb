package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's FieldPath: a nested field given name by name.
 */
public class l {
    final String[] names;

    private l(String[] names) {
        this.names = names;
    }

    /** of */
    public static l a(String... names) {
        return new l(names);
    }
}
