package com.google.firebase;

import java.util.Date;

/**
 * Stand-in for Firebase's Timestamp: a point in time as the cloud store keeps it.
 */
public class Timestamp {
    private final Date date;

    public Timestamp(Date date) {
        this.date = new Date(date.getTime());
    }

    public Date toDate() {
        return new Date(date.getTime());
    }

    @Override
    public String toString() {
        // Prints epoch milliseconds, whereas Firebase's Timestamp prints seconds and nanoseconds.
        return "Timestamp(" + date.getTime() + ")";
    }
}
