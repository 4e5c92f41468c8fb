package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's FieldPath: a nested field given name by name.
 */
public class FieldPath {
    final String[] names;

    private FieldPath(String[] names) {
        this.names = names;
    }

    /**
     * Empty or missing names are accepted here, where Firestore throws.
     */
    public static FieldPath of(String... names) {
        return new FieldPath(names);
    }
}
