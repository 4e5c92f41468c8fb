/*
 * Holds one channel request's parameters until FirebaseAuthHelper supplies a token, then builds
 * the request URL and enqueues it with ChannelResponseCallback, which reads these fields back to
 * report the result or to retry.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class ChannelTokenHandler implements FirebaseAuthHelper.TokenCallback {

    final String chart, url, nextPage;
    final YoutubeApi.ResultCallback callback;
    final int requestId;
    /**
     * True when the token was fetched fresh; ChannelResponseCallback then treats a 401 as final
     * instead of retrying.
     */
    final boolean retry;

    ChannelTokenHandler(String chart, String url, String nextPage, YoutubeApi.ResultCallback callback,
                        int requestId, boolean retry) {
        this.chart = chart;
        this.url = url;
        this.nextPage = nextPage;
        this.callback = callback;
        this.requestId = requestId;
        this.retry = retry;
    }

    @Override
    public void onFailure() {
        callback.onResult(null, null, requestId);
    }

    @Override
    public void onSuccess(String token) {
        // The null value adds channel as a bare query name with no equals sign; chart, url and
        // token are encoded as values.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host("yapi-2.appspot.com")
                .addPathSegments("api/v1")
                .addQueryParameter("channel", null)
                .addQueryParameter("chart", chart)
                .addQueryParameter("url", this.url)
                .addQueryParameter("token", token);
        // A null or empty nextPage requests the first page.
        if (nextPage != null && !nextPage.isEmpty()) {
            urlBuilder.addQueryParameter("nextPage", nextPage);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        YoutubeApi.httpClient.newCall(request).enqueue(new ChannelResponseCallback(this));
    }
}
