package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

/**
 * Stand-in for Firestore's DocumentSnapshot: the data of one document as read.
 */
public class DocumentSnapshot {
    /** Server times are filled in when written, so all act alike. */
    public enum ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    final DocumentReference ref;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A new object of type, or null when the document does not exist. */
    public <T> T toObject(Class<T> type) {
        return data == null ? null : FirebaseFirestore.decode(data, type);
    }

    /**
     * The behavior is ignored here; in Firestore, NONE gives null for a server time still pending,
     * which never happens here.
     */
    public Timestamp getTimestamp(String field, ServerTimestampBehavior behavior) {
        return data == null ? null : (Timestamp) data.get(field);
    }

    public DocumentReference getReference() {
        return ref;
    }
}
