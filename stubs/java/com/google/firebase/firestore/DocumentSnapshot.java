package com.google.firebase.firestore;

import java.util.Map;

/**
 * Stand-in for Firestore's DocumentSnapshot under its real names; the logic is in i.
 */
public class DocumentSnapshot extends i {
    DocumentSnapshot(h ref, Map<String, Object> data) {
        super(ref, data);
    }

    public boolean exists() {
        return a();
    }

    public <T> T toObject(Class<T> type) {
        return a(type);
    }
}
