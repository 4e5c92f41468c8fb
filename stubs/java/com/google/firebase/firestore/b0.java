package com.google.firebase.firestore;

import java.util.List;

/**
 * Stand-in for Firestore's QuerySnapshot.
 */
public class b0 {
    private final List<i> documents;

    b0(List<i> documents) {
        this.documents = documents;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    /** getDocuments */
    public List<i> e() {
        return documents;
    }
}
