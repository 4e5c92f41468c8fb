package com.brabefen;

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
        com.google.firebase.firestore.n.f()
                .a("search_videos_data")
                .a(results);
    }

}
