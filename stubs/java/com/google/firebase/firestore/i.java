package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

/**
 * Stand-in for Firestore's DocumentSnapshot under its short name: the data of one document as read.
 */
public class i {
    /** ServerTimestampBehavior (server times are filled in when written, so all act alike) */
    public enum c_2 { NONE, ESTIMATE, PREVIOUS }

    final h ref;
    final Map<String, Object> data;

    i(h ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    /** exists */
    public boolean a() {
        return data != null;
    }

    /** toObject: a new object of type, or null when the document does not exist */
    public <T> T a(Class<T> type) {
        return data == null ? null : n.decode(data, type);
    }

    /** getTimestamp */
    public Timestamp a(String field, c_2 behavior) {
        return data == null ? null : (Timestamp) data.get(field);
    }

    /** getReference */
    public h c() {
        return ref;
    }
}
