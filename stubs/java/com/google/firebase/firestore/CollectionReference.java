package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firestore's CollectionReference: the query of a whole collection, which also
 * names and adds its documents.
 */
public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(path + "/" + id);
    }

    /** Under a new id. */
    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document(FirebaseFirestore.newId());
        ref.set(data);
        return FirebaseFirestore.done(ref);
    }
}
