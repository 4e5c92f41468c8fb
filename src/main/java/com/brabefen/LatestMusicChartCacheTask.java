/*
 * After sign-in, queries latest_music_chart for a page cached within the last 12 hours that
 * matches both the region and the page token. It passes the result, together with the collection
 * reference, to LatestMusicChartListener, which serves it or cleans up and refetches.
 */
package com.brabefen;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;

final class LatestMusicChartCacheTask implements FirebaseAuthHelper.SignInCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String regionCode;
    final String pageToken;
    final int id;

    LatestMusicChartCacheTask(final String regionCode, final String pageToken,
                              final YoutubeAdapter.ResultCallback callback, final int id){
        this.regionCode = regionCode;
        this.pageToken = pageToken;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onComplete(){
        Calendar cutoff = Calendar.getInstance();
        // Only entries created strictly after this cutoff match. At 20:00 the cutoff is 08:00, so
        // an entry written at exactly 08:00 is ignored.
        cutoff.add(Calendar.HOUR_OF_DAY, -12);

        CollectionReference chartQuery = FirebaseFirestore.getInstance().collection("latest_music_chart");
        chartQuery.whereEqualTo("regionCode", this.regionCode)
                .whereEqualTo("pageToken", pageToken)
                .whereGreaterThan("createTimestamp", cutoff.getTime())
                .limit(1L)
                .get().addOnCompleteListener(new LatestMusicChartListener(this, chartQuery));
    }

}
