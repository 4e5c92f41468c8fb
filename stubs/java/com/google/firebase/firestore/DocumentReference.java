package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firestore's DocumentReference.
 */
public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.done(new DocumentSnapshot(this, FirebaseFirestore.getInstance().read(path)));
    }

    public Task<Void> set(Object data) {
        FirebaseFirestore.getInstance().write(path, data);
        return FirebaseFirestore.done(null);
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(FieldPath field, Object value) {
        if (FirebaseFirestore.getInstance().update(path, field.names, value)) return FirebaseFirestore.done(null);
        // Firestore fails with a FirebaseFirestoreException of code NOT_FOUND, while here it is an
        // IllegalStateException.
        return Tasks.<Void>forException(new IllegalStateException("NOT_FOUND: " + path));
    }

    public Task<Void> delete() {
        FirebaseFirestore.getInstance().write(path, null);
        return FirebaseFirestore.done(null);
    }
}
