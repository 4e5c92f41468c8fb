/*
 * The last asynchronous step before a channel chart write. The read of tools/server_time completes
 * here, and the chain continues only when the read succeeded, the document exists and its
 * timestamp is non-null. Any other outcome ends it quietly and leaves serverTime null, so the next
 * played song tries the read again.
 */
package com.brabefen;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads "timestamp" from tools/server_time, caches it as the activity's serverTime, then continues
 * the chart update for the same country.
 */
class TimestampListener implements OnCompleteListener<DocumentSnapshot> {
    final UserIdCallback userIdCallback;
    final String countryCode;

    TimestampListener(UserIdCallback userIdCallback, String countryCode) {
        this.userIdCallback = userIdCallback;
        this.countryCode = countryCode;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful() && task.getResult().exists()) {
            // PREVIOUS makes a still-pending server timestamp read as the last committed value
            // instead of null.
            Timestamp timestamp = task.getResult().getTimestamp("timestamp", DocumentSnapshot.ServerTimestampBehavior.PREVIOUS);
            if (timestamp != null) {
                Date date = timestamp.toDate();
                // Locale.US fixes the week rules that WEEK_OF_YEAR in the chart's period key
                // relies on.
                userIdCallback.task.activity.serverTime = Calendar.getInstance(Locale.US);
                userIdCallback.task.activity.serverTime.setTime(date);

                userIdCallback.task.activity.updateChannelChart(countryCode, userIdCallback.task.channel);
            }
        }
    }
}
