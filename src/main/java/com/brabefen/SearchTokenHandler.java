package com.brabefen;

import e.b0;

/**
 * Builds the search request once a token is available. retry records whether this is already the
 * repeat attempt.
 */
final class SearchTokenHandler implements FirebaseAuthHelper.TokenCallback {

    final String query, contentFilters, nextPage;
    final YoutubeApi.ResultCallback callback;
    final int requestId;
    final boolean retry;

    SearchTokenHandler(String query, String contentFilters, String nextPage,
                       YoutubeApi.ResultCallback callback, int requestId, boolean retry) {
        this.query = query;
        this.contentFilters = contentFilters;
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
        e.v.a_2 url = new e.v.a_2()
                .f("https")
                .d("yapi-2.appspot.com")
                .b("api/v1")
                .a("search", null)
                .a("query", query)
                .a("contentFilters", contentFilters)
                .a("token", token);
        // nextPage is left out when null or empty, so the first page is requested without it.
        if (nextPage != null && !nextPage.isEmpty()) {
            url.a("nextPage", nextPage);
        }
        b0.a_2 request = new b0.a_2().a(url.a());
        YoutubeApi.httpClient.a(request.a()).a(new SearchResponseCallback(this));
    }
}
