package com.brabefen;

import e.b0;

/**
 * Builds the listPlaylistVideos request for one playlist page. PlaylistItemsResponse reads these
 * fields, including shouldCache.
 */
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
        e.v.a_2 urlBuilder = new e.v.a_2();
        urlBuilder.f("https");
        urlBuilder.d("music-api.example");
        urlBuilder.a("ytapi");
        urlBuilder.a("method", "listPlaylistVideos");
        urlBuilder.a("playlistId", this.playlistId);
        urlBuilder.a("token", token);
        // The first page is requested without pageToken.
        if (this.pageToken != null) {
            urlBuilder.a("pageToken", this.pageToken);
        }

        e.v url = urlBuilder.a();

        b0.a_2 builder = new b0.a_2();
        builder.a(url);

        b0 request = builder.a();

        YoutubeAdapter.CLIENT.a(request).a(new PlaylistItemsResponse(this));
    }

    @Override
    public void onFailure() {
        // Token failure reports null with the caller's id.
        callback.onResult(null, null, id);
    }

}
