package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;

/**
 * Stand-in for Firestore's FieldValue: an increment, or the server time of the write.
 */
public class FieldValue {
    private final Long increment;

    private FieldValue(Long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long n) {
        return new FieldValue(n);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(null);
    }

    /** The stored value this gives in place of current. */
    Object apply(Object current, Date now) {
        // Uses this device's clock at once, where Firestore sets the time on its server.
        if (increment == null) return new Timestamp(now);
        if (current instanceof Double) return (Double) current + increment;
        return current instanceof Long ? (Long) current + increment : increment;
    }
}
