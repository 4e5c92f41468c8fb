package com.brabefen;

import e.b0;

/**
 * Builds the searchPlaylists request. SearchPlaylistsResponse reads query, id and retried from
 * this object.
 */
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
        e.v.a_2 urlBuilder = new e.v.a_2();
        urlBuilder.f("https");
        urlBuilder.d("music-api.example");
        urlBuilder.a("ytapi");
        urlBuilder.a("method", "searchPlaylists");
        urlBuilder.a("query", query);
        urlBuilder.a("token", token);

        e.v url = urlBuilder.a();

        b0.a_2 builder = new b0.a_2();
        builder.a(url);

        b0 request = builder.a();

        YoutubeAdapter.CLIENT.a(request).a(new SearchPlaylistsResponse(this));
    }

    @Override
    public void onFailure() {
        // Token failure reports null with the caller's id.
        callback.onResult(null, null, id);
    }

}
