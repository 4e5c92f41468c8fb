package com.brabefen;

import e.b0;

/**
 * Builds the channel request for url and chart once a token is available. retry marks the repeat
 * attempt.
 */
final class ChannelTokenHandler implements FirebaseAuthHelper.TokenCallback {

    final String chart, url, nextPage;
    final YoutubeApi.ResultCallback callback;
    final int requestId;
    final boolean retry;

    /**
     * Takes chart before url, the reverse of YoutubeApi.fetchChannel.
     */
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
        // No request is sent, and the caller gets null results.
        callback.onResult(null, null, requestId);
    }

    @Override
    public void onSuccess(String token) {
        e.v.a_2 url = new e.v.a_2()
                .f("https")
                .d("yapi-2.appspot.com")
                .b("api/v1")
                .a("channel", null)
                .a("chart", chart)
                .a("url", this.url)
                .a("token", token);
        // nextPage is sent only when it is non-null and non-empty.
        if (nextPage != null && !nextPage.isEmpty()) {
            url.a("nextPage", nextPage);
        }
        b0.a_2 request = new b0.a_2().a(url.a());
        YoutubeApi.httpClient.a(request.a()).a(new ChannelResponseCallback(this));
    }
}
