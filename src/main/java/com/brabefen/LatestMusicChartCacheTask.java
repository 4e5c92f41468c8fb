package com.brabefen;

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
        // Chart pages stay fresh for 12 hours.
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.HOUR_OF_DAY, -12);

        com.google.firebase.firestore.c_2 chartQuery = com.google.firebase.firestore.n.f().a("latest_music_chart");
        // The filter is on region, page token (null for the first page) and createTimestamp
        // against the cutoff. chartQuery itself is kept unfiltered so the listener can reuse it
        // for cleanup.
        chartQuery.a("regionCode", this.regionCode)
                .a("pageToken", pageToken)
                .b("createTimestamp", cutoff.getTime())
                .a(1L)
                .a().a(new LatestMusicChartListener(this, chartQuery));
    }

}
