/*
 * After sign-in, adds a PlaylistSearchCache document with the lowercased query and the playlists
 * to search_playlists_data. The lowercasing must match SearchPlaylistsCacheTask, or lookups would
 * not find the entry. Each call adds a new document rather than replacing one.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.PlaylistSearchCache;

import java.util.ArrayList;

class SearchPlaylistsCacheWrite implements FirebaseAuthHelper.SignInCallback {

    final SearchPlaylistsResponse response;
    final ArrayList playlists;

    SearchPlaylistsCacheWrite(final SearchPlaylistsResponse response, final ArrayList playlists){
        this.response = response;
        this.playlists = playlists;
    }

    @Override
    public void onComplete() {
        PlaylistSearchCache results = new PlaylistSearchCache(response.fetcher.query.toLowerCase(),
                playlists);
        FirebaseFirestore.getInstance()
                .collection("search_playlists_data")
                .add(results);
    }

}
