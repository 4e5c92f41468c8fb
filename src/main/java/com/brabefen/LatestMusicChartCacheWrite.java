/*
 * After sign-in, adds a RegionSongsCache document to latest_music_chart holding the region, the
 * request's page token, the next page token and the songs. add() creates a new document on each
 * call, so cached pages for a region accumulate until LatestMusicChartListener's cleanup deletes
 * them.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.RegionSongsCache;

import java.util.List;

class LatestMusicChartCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final LatestMusicChartResponse response;
    final String nextPageToken;
    final List songs;

    LatestMusicChartCacheWrite(final LatestMusicChartResponse response,
                               final String nextPageToken, final List songs){
        this.response = response;
        this.nextPageToken = nextPageToken;
        this.songs = songs;
    }

    @Override
    public void onComplete(){
        RegionSongsCache regionSongs = new RegionSongsCache(response.fetcher.regionCode,
                response.fetcher.pageToken, nextPageToken, songs);
        FirebaseFirestore.getInstance()
                .collection("latest_music_chart")
                .add(regionSongs);
    }

}
