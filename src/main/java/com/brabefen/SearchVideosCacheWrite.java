package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.SongSearchCache;

import java.util.List;

/**
 * Stores the results in search_videos_data with the lowercased query and the page token, which
 * SearchVideosCacheTask matches on.
 */
class SearchVideosCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final SearchVideosResponse response;
    final List songs;

    SearchVideosCacheWrite(final SearchVideosResponse response, final List songs){
        this.response = response;
        this.songs = songs;
    }

    @Override
    public void onComplete() {
        SongSearchCache results = new SongSearchCache(response.fetcher.query.toLowerCase(), response.fetcher.pageToken, songs);
        FirebaseFirestore.getInstance()
                .collection("search_videos_data")
                .add(results);
    }

}
