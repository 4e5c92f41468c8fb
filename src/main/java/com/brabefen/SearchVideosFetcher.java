package com.brabefen;

import e.b0;

/**
 * Builds the search request. SearchVideosResponse reads query, pageToken, id and retried back from
 * this object.
 */
final class SearchVideosFetcher implements FirebaseAuthHelper.TokenCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String query;
    final int id;
    final boolean retried;
    final String pageToken;

    SearchVideosFetcher(final String query, final YoutubeAdapter.ResultCallback callback,
                        final int id, final boolean retried, final String pageToken){
        this.query = query;
        this.callback = callback;
        this.id = id;
        this.retried = retried;
        this.pageToken = pageToken;
    }

    @Override
    public void onSuccess(String token) {
        e.v.a_2 urlBuilder = new e.v.a_2();
        urlBuilder.f("https");
        urlBuilder.d("music-api.example");
        urlBuilder.a("ytapi");
        urlBuilder.a("method", "search");
        urlBuilder.a("query", query);
        // The query is sent with its original case. Only the cache lowercases it.
        urlBuilder.a("token", token);
        // The first page is requested without pageToken.
        if (pageToken != null) {
            urlBuilder.a("pageToken", pageToken);
        }

        e.v url = urlBuilder.a();

        b0.a_2 builder = new b0.a_2();
        builder.a(url);

        b0 request = builder.a();

        YoutubeAdapter.CLIENT.a(request).a(new SearchVideosResponse(this));
    }

    @Override
    public void onFailure() {
        // Token failure reports null with the caller's id.
        callback.onResult(null, null, id);
    }

}
