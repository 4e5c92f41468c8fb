package com.brabefen;

import com.google.firebase.Timestamp;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads "timestamp" from tools/server_time, caches it as the activity's serverTime, then continues
 * the chart update for the same user id.
 */
class TimestampListener implements b.c.a.a.h.c_2<com.google.firebase.firestore.i> {
    final UserIdCallback userIdCallback;
    final String userId;

    TimestampListener(UserIdCallback userIdCallback, String userId) {
        this.userIdCallback = userIdCallback;
        this.userId = userId;
    }

    @Override
    public void a(b.c.a.a.h.h<com.google.firebase.firestore.i> task) {
        if (task.e() && task.b().a()) {
            Timestamp timestamp = task.b().a("timestamp", com.google.firebase.firestore.i.c_2.PREVIOUS);
            if (timestamp != null) {
                Date date = timestamp.l();
                // Locale.US fixes the week-of-year rules no matter what the device locale is.
                userIdCallback.task.activity.serverTime = Calendar.getInstance(Locale.US);
                userIdCallback.task.activity.serverTime.setTime(date);

                userIdCallback.task.activity.updateChannelChart(userId, userIdCallback.task.channel);
            }
        }
    }
}
