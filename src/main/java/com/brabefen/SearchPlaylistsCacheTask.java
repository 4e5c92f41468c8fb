/*
 * After sign-in, looks up search_playlists_data for a cached result of the lowercased query, so
 * Rock and rock share one entry. It hands at most one document to SearchPlaylistsListener. Age is
 * not filtered here; the listener checks it.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;

final class SearchPlaylistsCacheTask implements FirebaseAuthHelper.SignInCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String query;
    final int id;

    SearchPlaylistsCacheTask(final String query, final YoutubeAdapter.ResultCallback callback,
                             final int id){
        this.query = query;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void onComplete(){
        FirebaseFirestore.getInstance()
                .collection("search_playlists_data")
                .whereEqualTo("query", query.toLowerCase())
                .limit(1L)
                .get()
                .addOnCompleteListener(new SearchPlaylistsListener(this));
    }

}
