package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;

/**
 * Stand-in for Firestore's FieldValue: an increment, or the server time of the write.
 */
public class m {
    private final Long increment;

    private m(Long increment) {
        this.increment = increment;
    }

    /** increment */
    public static m a(long n) {
        return new m(n);
    }

    /** serverTimestamp */
    public static m b() {
        return new m(null);
    }

    /** The stored value this gives in place of current. */
    Object apply(Object current, Date now) {
        if (increment == null) return new Timestamp(now);
        if (current instanceof Double) return (Double) current + increment;
        return current instanceof Long ? (Long) current + increment : increment;
    }
}
