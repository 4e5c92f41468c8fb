/*
 * Receives the auth token and enqueues the listPlaylistVideos request for one playlist page,
 * leaving the reply to PlaylistItemsResponse. Its fields are read again by that response, by the
 * retry after a 401 and by PlaylistItemsCacheWrite, so together they hold the whole request state.
 * shouldCache decides whether a successful page is written to top_playlists.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class PlaylistItemsFetcher implements FirebaseAuthHelper.TokenCallback {

    final String playlistId;
    final String pageToken;
    final YoutubeAdapter.ResultCallback callback;
    final int id;
    final boolean retried;
    final boolean shouldCache;

    PlaylistItemsFetcher(final String playlistId, final String pageToken,
                         final YoutubeAdapter.ResultCallback callback, final int id,
                         final boolean retried, final boolean shouldCache){
        this.playlistId = playlistId;
        this.pageToken = pageToken;
        this.callback = callback;
        this.id = id;
        this.retried = retried;
        this.shouldCache = shouldCache;
    }

    @Override
    public void onSuccess(String token) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host("music-api.example");
        urlBuilder.addPathSegment("ytapi");
        urlBuilder.addQueryParameter("method", "listPlaylistVideos");
        urlBuilder.addQueryParameter("playlistId", this.playlistId);
        urlBuilder.addQueryParameter("token", token);
        // A null pageToken requests the first page. Callers ask for each following page with the
        // next token returned alongside the previous one.
        if (this.pageToken != null) {
            urlBuilder.addQueryParameter("pageToken", this.pageToken);
        }

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder().url(url).build();

        YoutubeAdapter.CLIENT.newCall(request).enqueue(new PlaylistItemsResponse(this));
    }

    @Override
    public void onFailure() {
        // Without a token the request is never sent, and the caller receives null results with its
        // id.
        callback.onResult(null, null, id);
    }

}
