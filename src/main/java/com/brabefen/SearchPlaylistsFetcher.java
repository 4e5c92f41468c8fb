/*
 * Receives the auth token and enqueues the searchPlaylists request with the query as typed, not
 * lowercased. SearchPlaylistsResponse handles the reply and reads this object's fields, including
 * the query for the cache key. retried marks a second attempt after a 401, so that no further
 * retry follows.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class SearchPlaylistsFetcher implements FirebaseAuthHelper.TokenCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String query;
    final int id;
    final boolean retried;

    SearchPlaylistsFetcher(final String query, final YoutubeAdapter.ResultCallback callback,
                           final int id, final boolean retried){
        this.query = query;
        this.callback = callback;
        this.id = id;
        this.retried = retried;
    }

    @Override
    public void onSuccess(String token) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host("music-api.example");
        urlBuilder.addPathSegment("ytapi");
        urlBuilder.addQueryParameter("method", "searchPlaylists");
        urlBuilder.addQueryParameter("query", query);
        urlBuilder.addQueryParameter("token", token);

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder().url(url).build();

        YoutubeAdapter.CLIENT.newCall(request).enqueue(new SearchPlaylistsResponse(this));
    }

    @Override
    public void onFailure() {
        // Without a token no request is sent; the caller is told with null results and its id.
        callback.onResult(null, null, id);
    }

}
