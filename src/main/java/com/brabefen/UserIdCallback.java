package com.brabefen;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * A null country stops the chart update. Server time is fetched only if the activity has none cached.
 */
class UserIdCallback implements CountryDetector.CountryCallback {
    final ChannelChartTask task;

    UserIdCallback(ChannelChartTask task) {
        this.task = task;
    }

    @Override
    public void onCountryDetected(String countryCode) {
        if (countryCode != null) {
            if (task.activity.serverTime == null) {
                DocumentReference ref = FirebaseFirestore.getInstance().document("tools/server_time");
                ref.get().addOnCompleteListener(new TimestampListener(this, countryCode));
            } else
                task.activity.updateChannelChart(countryCode, task.channel);
        }
    }
}
