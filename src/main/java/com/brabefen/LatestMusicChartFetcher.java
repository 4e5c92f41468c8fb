/*
 * Receives the auth token and enqueues the listPopularVideos request for one region and page, with
 * LatestMusicChartResponse handling the reply. Its fields are read again by that response and by
 * LatestMusicChartCacheWrite. retried records whether this is already the second attempt after a
 * 401.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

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
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host("music-api.example");
        urlBuilder.addPathSegment("ytapi");
        urlBuilder.addQueryParameter("method", "listPopularVideos");
        urlBuilder.addQueryParameter("regionCode", this.regionCode);
        urlBuilder.addQueryParameter("token", token);
        // The first page is requested without a pageToken parameter. Later pages pass the next
        // page token that was returned with the previous page.
        if (this.pageToken != null) {
            urlBuilder.addQueryParameter("pageToken", this.pageToken);
        }

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder().url(url).build();

        YoutubeAdapter.CLIENT.newCall(request).enqueue(new LatestMusicChartResponse(this));
    }

    @Override
    public void onFailure() {
        // Without a token no request is sent, and the caller gets null results with its id.
        callback.onResult(null, null, id);
    }

}
