package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;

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
        FirebaseFirestore.getInstance().collection("search_videos_data").whereEqualTo("query", query.toLowerCase()).whereEqualTo("pageToken", pageToken).limit(1L).get()
                .addOnCompleteListener(new SearchVideosCacheListener(this));
    }

}
