/*
 * Receives the auth token and enqueues the search request for the query as typed.
 * SearchVideosResponse handles the reply and reads this object's fields, including pageToken for
 * the cache write. retried marks the second attempt after a 401.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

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
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host("music-api.example");
        urlBuilder.addPathSegment("ytapi");
        urlBuilder.addQueryParameter("method", "search");
        urlBuilder.addQueryParameter("query", query);
        urlBuilder.addQueryParameter("token", token);
        // A null pageToken requests the first page. It is also the value the cache write stores
        // for that page and the value SearchVideosCacheTask matches on, so lookups and writes stay
        // aligned.
        if (pageToken != null) {
            urlBuilder.addQueryParameter("pageToken", pageToken);
        }

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder().url(url).build();

        YoutubeAdapter.CLIENT.newCall(request).enqueue(new SearchVideosResponse(this));
    }

    @Override
    public void onFailure() {
        // Without a token the search is not sent, and the caller gets null results with its id.
        callback.onResult(null, null, id);
    }

}
