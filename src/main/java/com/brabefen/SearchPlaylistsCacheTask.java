package com.brabefen;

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
        // The lowercased query matches SearchPlaylistsCacheWrite. Limit 1 means at most one cached
        // entry is read.
        com.google.firebase.firestore.n.f()
                .a("search_playlists_data")
                .a("query", query.toLowerCase())
                .a(1L)
                .a()
                .a(new SearchPlaylistsListener(this));
    }

}
