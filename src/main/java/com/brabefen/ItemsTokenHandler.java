package com.brabefen;

import e.b0;

/**
 * Builds the request for the given endpoint path once a token is available. retry marks the repeat
 * attempt.
 */
final class ItemsTokenHandler implements FirebaseAuthHelper.TokenCallback {

    final String endpoint, nextPage;
    final YoutubeApi.ResultCallback callback;
    final int requestId;
    final boolean retry;

    ItemsTokenHandler(String endpoint, String nextPage, YoutubeApi.ResultCallback callback,
                      int requestId, boolean retry) {
        this.endpoint = endpoint;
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
                .a(endpoint, null)
                .a("token", token);
        // nextPage is sent only when it is non-null and non-empty.
        if (nextPage != null && !nextPage.isEmpty()) {
            url.a("nextPage", nextPage);
        }
        b0.a_2 request = new b0.a_2().a(url.a());
        YoutubeApi.httpClient.a(request.a()).a(new ItemsResponseCallback(this));
    }
}
