package com.brabefen;

final class SearchVideosCacheTask implements FirebaseAuthHelper.SignInCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String query;
    final int id;
    final String pageToken;

    SearchVideosCacheTask(final String query, final YoutubeAdapter.ResultCallback callback,
                          final int id, final String pageToken){
        this.query = query;
        this.callback = callback;
        this.id = id;
        this.pageToken = pageToken;
    }

    @Override
    public void onComplete(){
        // The query is lowercased to match SearchVideosCacheWrite, so lookups ignore case; the page
        // token (null for the first page) must match too. Limit 1 means only one match is ever
        // considered.
        com.google.firebase.firestore.n.f().a("search_videos_data").a("query", query.toLowerCase()).a("pageToken", pageToken).a(1L).a()
                .a(new SearchVideosCacheListener(this));
    }

}
