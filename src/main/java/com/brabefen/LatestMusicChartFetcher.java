package com.brabefen;

import e.b0;

/**
 * Builds the listPopularVideos request for one region and page. LatestMusicChartResponse reads
 * these fields back.
 */
final class LatestMusicChartFetcher implements FirebaseAuthHelper.TokenCallback {

    final String regionCode;
    final String pageToken;
    final YoutubeAdapter.ResultCallback callback;
    final int id;
    final boolean retried;

    LatestMusicChartFetcher(final String regionCode, final String pageToken,
                            final YoutubeAdapter.ResultCallback callback, final int id,
                            final boolean retried){
        this.regionCode = regionCode;
        this.pageToken = pageToken;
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
        urlBuilder.a("method", "listPopularVideos");
        urlBuilder.a("regionCode", this.regionCode);
        urlBuilder.a("token", token);
        // The first page is requested without pageToken. The null token is also how cached first
        // pages are matched.
        if (this.pageToken != null) {
            urlBuilder.a("pageToken", this.pageToken);
        }

        e.v url = urlBuilder.a();

        b0.a_2 builder = new b0.a_2();
        builder.a(url);

        b0 request = builder.a();

        YoutubeAdapter.CLIENT.a(request).a(new LatestMusicChartResponse(this));
    }

    @Override
    public void onFailure() {
        // Token failure reports null with the caller's id.
        callback.onResult(null, null, id);
    }

}
